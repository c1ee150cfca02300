/*
 * Sends one HTTP POST to a fixed URI through an AsyncHttpClient and reports the outcome to a
 * delegate. The object serves as both response processor and handler for its own request. mRequest
 * holds the outstanding request, and both callbacks compare against it, so answers to an aborted
 * request are dropped.
 */
package com.garteren.android.adacmap.service;

import com.garteren.android.asynchttp.AsyncHttpClient;
import com.garteren.android.asynchttp.AsyncHttpRequest;
import com.garteren.android.asynchttp.AsyncResponseHandler;
import com.garteren.android.asynchttp.AsyncResponseProcessor;

import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;

/**
 * FCD request implementation, sending the data as an HTTP POST request.
 */
public class FCDRequest implements AsyncResponseHandler, AsyncResponseProcessor {

	public interface FCDRequestDelegate {

		public abstract void processResult(FCDRequest request, Object result);

		public abstract void processError(FCDRequest request, Exception error);
	}


	private URI mURI;
	private AsyncHttpClient mHttpClient;
	private FCDRequestDelegate mRequestDelegate;

	/**
	 * Non-null only while a request is outstanding; start refuses to run while it is set.
	 */
	private AsyncHttpRequest mRequest;

	public FCDRequest(URI uri, AsyncHttpClient client) {
		mURI = uri;
		mHttpClient = client;
	}

	public URI getURI() {
		return mURI;
	}

	public FCDRequestDelegate getDelegate() {
		return mRequestDelegate;
	}

	public void setDelegate(FCDRequestDelegate delegate) {
		mRequestDelegate = delegate;
	}

	/**
	 * Each object sends at most one request at a time; after cancel or an answer, start may run again.
	 */
	public void start() {
		if (mRequest != null)
			throw new IllegalStateException("Request already started");

		// The POST carries no body, so any data must already be in the URI's query string.
		mRequest = new AsyncHttpRequest(new HttpPost(mURI), this, this);
		mHttpClient.execute(mRequest);
	}

	public void cancel() {
		if (mRequest != null) {
			mRequest.abort();
			mRequest = null;
		}
	}

	@Override
	public void handleResponse(AsyncHttpRequest request, HttpResponse response, Object result) throws Exception {
		// Cancel clears mRequest, so a late answer to an aborted request fails this check and
		// reaches no delegate.
		if (request == mRequest) {
			mRequest = null;
			if (mRequestDelegate != null)
				mRequestDelegate.processResult(this, result);
		}
	}

	@Override
	public void handleError(AsyncHttpRequest request, Exception error) throws Exception {
		if (request == mRequest) {
			mRequest = null;
			if (mRequestDelegate != null)
				mRequestDelegate.processError(this, error);
		}
	}

	@Override
	public Object processResponse(AsyncHttpRequest request,
								  HttpResponse r,
								  InputStream is,
								  byte[] buffer) throws Exception {

		final int sc = r.getStatusLine().getStatusCode();
		switch (sc) {
			case HttpStatus.SC_OK:
				break;
			default:
				// Any status other than 200 is raised as ClientProtocolException naming the status
				// line; a 200 answer yields a null result.
				throw new ClientProtocolException("Server returned " + r.getStatusLine());
		}

		return null;
	}

}
