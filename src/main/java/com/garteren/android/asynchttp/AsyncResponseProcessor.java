package com.garteren.android.asynchttp;

import java.io.InputStream;

import org.apache.http.HttpResponse;

/**
 * Processes the http response entity on a loading thread. The processed
 * response is given to the {@link AsyncResponseHandler}.
 */
public interface AsyncResponseProcessor {
	
	/**
	 * Processes the http response entity.
	 * 
	 * @param req
	 *            the request that was sent to the server
	 * @param resp
	 *            HTTP response. Null if the response was read from the cache
	 *            or the request is internal.
	 * @param respStream
	 *            the (decompressed) input stream of the HttpResponse, null if
	 *            the response is given as respData
	 * @param respData
	 *            the whole response if the cache is used, null otherwise
	 * @return an object that will be passed as "processedResp" parameter to
	 *         AsyncResponseHandler, e.g. a String or a JSONObject.
	 * @throws Exception
	 *             if an error occurred in processing the response
	 */
	public Object processResponse(AsyncHttpRequest req, HttpResponse resp,
			InputStream respStream, byte[] respData) throws Exception;
}
