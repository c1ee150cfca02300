/*
 * Fetches one image by HTTP GET through the shared async client and passes the decoded Bitmap, or
 * the failure, to a delegate. start() builds the request with this object as both response
 * processor and response handler. processResponse checks the status and decodes the body first.
 * Then handleResponse or handleError forwards the outcome, but only while the finished request is
 * still the current one. cancel() marks the request obsolete and drops the reference, so late
 * results are discarded and their bitmaps recycled; after cancel, start may be called again.
 */
package com.garteren.android.map.remote.io;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garteren.android.asynchttp.AsyncHttpClient;
import com.garteren.android.asynchttp.AsyncHttpRequest;
import com.garteren.android.asynchttp.AsyncResponseHandler;
import com.garteren.android.asynchttp.AsyncResponseProcessor;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * An HTTP request for images. The result is passed to the
 * {@link ImageRequestDelegate}.
 */
public class ImageRequest implements AsyncResponseHandler, AsyncResponseProcessor
{
    /**
     * Receives the outcome, but only for the request started last and not cancelled.
     */
    public static interface ImageRequestDelegate
    {
        public void processResult(ImageRequest request, Bitmap bitmap);
        
        public void processError(ImageRequest request, Exception e);
    }
    
    /**
     * {@link FilterInputStream} whose {@link #skip(long)} reads a single byte whenever
     * the underlying stream skips nothing, so skipping only stops at EOF.
     */
    public static class FlushedInputStream extends FilterInputStream {
        public FlushedInputStream(final InputStream inputStream) {
            super(inputStream);
        }
    
        /**
         * Loops until n bytes are counted or EOF. For example, with n = 10, if the wrapped stream
         * skips 0, one byte is read and counted, and the loop asks again for the remaining 9.
         */
        @Override
        public long skip(final long n) throws IOException {
            long totalBytesSkipped = 0L;
            while (totalBytesSkipped < n) {
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                if (bytesSkipped == 0L) {
                    final int b = read();
                    if (b < 0) {
                        break; // we reached EOF
                    } else {
                        bytesSkipped = 1; // we read one byte
                    }
                }
                totalBytesSkipped += bytesSkipped;
            }
            return totalBytesSkipped;
        }
    }
    
    private ImageRequestDelegate mRequestDelegate;
    private URI mURI;
    private AsyncHttpClient mHttpClient;
    private AsyncHttpRequest mRequest;
    /**
     * These three settings are copied into the AsyncHttpRequest inside start(), so they must be
     * set before start() to take effect.
     */
    private boolean mSendReferrer = false;
    private boolean mUseCache = false;
    private long mMaxAge = 0L;
    
    public ImageRequest(URI uri, AsyncHttpClient httpClient)
    {
        mURI = uri;
        mHttpClient = httpClient;
    }
    
    public URI getURI() {
    	return mURI;
    }
    
    public boolean getSendReferrer() {
    	return mSendReferrer;
    }
    
    public void setSendReferrer(boolean sendReferrer) {
    	mSendReferrer = sendReferrer;
    }
    
    public boolean getUseCache() {
    	return mUseCache;
    }
    
    public void setUseCache(boolean useCache) {
    	mUseCache = useCache;
    }
    
    public long getMaxAge() {
    	return mMaxAge;
    }
    
    public void setMaxAge(long maxAge) {
    	mMaxAge = maxAge;
    }
    
    public ImageRequestDelegate getDelegate() {
        return mRequestDelegate;
    }
    
    public void setDelegate(ImageRequestDelegate requestDelegate)
    {
        mRequestDelegate = requestDelegate;
    }
    
    /**
     * When mSendReferrer is set, the Referer header carries the image's own URI. Subclasses can
     * override this to build a different request.
     */
    protected HttpUriRequest createUriRequest()
    {
        HttpGet request = new HttpGet(mURI);
        if(mSendReferrer) {
        	request.addHeader("Referer", mURI.toString());
        }
        return request;
    }
    
    public void start()
    {
        // A second start() without cancel() in between throws, because cancel() is what clears
        // mRequest.
        if(mRequest != null) {
            throw new IllegalStateException("Request already started");
        }
        
        mRequest = new AsyncHttpRequest(createUriRequest(), this, this);
        mRequest.setPriority(AsyncHttpRequest.PRIO_HIGH);
        mRequest.setUseCache(mUseCache);
        mRequest.setMaxAge(mMaxAge);
        mHttpClient.execute(mRequest);
    }
    
    public void cancel()
    {
        if(mRequest != null) {
            // The obsolete flag lets processResponse skip decoding. Nulling mRequest makes both
            // handlers treat any later callback as stale.
            mRequest.obsolete = true;
            mRequest.abort();
            mRequest = null;
        }
    }

    public void handleResponse(AsyncHttpRequest request, HttpResponse response, Object data) throws Exception
    {
        // The check is by identity, so a callback from a cancelled or replaced request goes to the
        // else branch.
        if(request == mRequest && mRequestDelegate != null) {
            mRequestDelegate.processResult(this, (Bitmap)data);
        } else {
            // No delegate will receive this bitmap, so its pixel memory is released here; data is
            // null for requests that were obsolete when processed.
            if(data != null) {
                ((Bitmap)data).recycle();
            }
        }
    }

    public void handleError(AsyncHttpRequest request, Exception e) throws Exception
    {        
        // Errors of stale requests, or those arriving with no delegate set, are dropped silently.
        if(request == mRequest && mRequestDelegate != null) {
            mRequestDelegate.processError(this, e);
        }        
    }

    public Object processResponse(AsyncHttpRequest request, HttpResponse response, InputStream inputStream, byte[] buffer) throws Exception
    {
        // The status is checked only when a response object is present. Any code other than 200
        // throws instead of decoding.
        if(response != null) {
            int statusCode = response.getStatusLine().getStatusCode();
            if(statusCode != 200) {
                throw new Exception("HTTP error: " + statusCode);
            }
        }
        
        // A cancelled request returns null, which handleResponse ignores without recycling.
        if(request.obsolete) {
            return null;
        }
        
        Bitmap result;
        // A buffered body is decoded from memory; otherwise the stream is wrapped so the decoder's
        // skip calls do not stop early.
        if(buffer != null) {
            result = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
        } else {
            FlushedInputStream flushedInputStream = new FlushedInputStream(inputStream);
            try {
                result = BitmapFactory.decodeStream(flushedInputStream);
            } finally {
                // The stream is closed whether or not decoding throws.
                IOUtils.closeQuietly(flushedInputStream);
            }
        }
        
        // The decoder returns null for content it cannot parse, and this turns that into an error.
        if(result == null) {
            throw new IOException("content is no image");
        }     
        
        return result;
    }
}
