package com.garteren.android.map.remote.io;

import com.garteren.android.asynchttp.AsyncHttpClient;
import com.garteren.android.asynchttp.AsyncHttpRequest;
import com.garteren.android.asynchttp.AsyncResponseHandler;
import com.garteren.android.asynchttp.AsyncResponseProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * An HTTP request for JSON data. The parsed JSONObject or JSONArray is passed to the
 * {@link JSONRequestDelegate} on the thread that called start(). After cancel() the delegate is
 * not called any more.
 */
public class JSONRequest implements AsyncResponseHandler, AsyncResponseProcessor
{
    public static interface JSONRequestDelegate
    {
        /**
         * @param result a JSONObject or a JSONArray
         */
        public void processResult(JSONRequest request, Object result);
        
        /**
         * Called on transport errors, a status other than 200 and responses that are no JSON.
         */
        public void processError(JSONRequest request, Exception e);
    }
    
    private JSONRequestDelegate mRequestDelegate;
    private URI mURI;
    private AsyncHttpClient mHttpClient;
    private AsyncHttpRequest mRequest;
    private boolean mSendReferrer = false;
    private boolean mUsePost = false;
    private JSONObject mRequestBody;
    private int mTimeout = 0;
    private boolean mUseEncodingFromResponseHeader = false;
    private boolean mRemovePaddingFromResponse = false;
    
    public JSONRequest(URI uri, AsyncHttpClient httpClient)
    {
        mURI = uri;
        mHttpClient = httpClient;
    }
    
    public JSONRequestDelegate getDelegate() {
        return mRequestDelegate;
    }
    
    public void setDelegate(JSONRequestDelegate requestDelegate)
    {
        mRequestDelegate = requestDelegate;
    }
    
    public void setSendReferrer(boolean sendReferrer) {
        mSendReferrer = sendReferrer;
    }
    
    public void setUsePost(boolean usePost) {
        mUsePost = usePost;
    }
    
    /**
     * The body of a POST request, sent as JSON text.
     */
    public void setRequestBody(JSONObject requestBody) {
        mRequestBody = requestBody;
    }
    
    /**
     * Connect and read timeout in ms; 0 keeps the client's timeouts.
     */
    public void setTimeout(int timeout) {
        mTimeout = timeout;
    }
    
    /**
     * Decodes the response with the charset of its Content-Type header instead of UTF-8.
     */
    public void setUseEncodingFromResponseHeader(boolean useEncodingFromResponseHeader) {
        mUseEncodingFromResponseHeader = useEncodingFromResponseHeader;
    }
    
    /**
     * Cuts script padding like "callback(..., {...});" down to the outermost JSON object or array.
     */
    public void setRemovePaddingFromResponse(boolean removePaddingFromResponse) {
        mRemovePaddingFromResponse = removePaddingFromResponse;
    }
    
    /**
     * Hook for subclasses: gets the response text before parsing and returns the text to parse.
     * Runs on a loading thread.
     */
    protected String processResponseString(String responseString)
    {
        return responseString;
    }
    
    protected HttpUriRequest createUriRequest() throws IOException
    {
        HttpUriRequest request;
        if(mUsePost) {
            HttpPost post = new HttpPost(mURI);
            if(mRequestBody != null) {
                StringEntity entity = new StringEntity(mRequestBody.toString(), "UTF-8");
                entity.setContentType("application/json; charset=utf-8");
                post.setEntity(entity);
            }
            request = post;
        } else {
            request = new HttpGet(mURI);
        }
        if(mSendReferrer) {
            request.addHeader("Referer", mURI.toString());
        }
        if(mTimeout > 0) {
            HttpConnectionParams.setConnectionTimeout(request.getParams(), mTimeout);
            HttpConnectionParams.setSoTimeout(request.getParams(), mTimeout);
        }
        return request;
    }
    
    /**
     * Queues the request on the client. Throws if a request is running; after it finished or
     * after cancel() it can be started again.
     */
    public void start()
    {
        if(mRequest != null) {
            throw new IllegalStateException("Request already started");
        }
        try {
            mRequest = new AsyncHttpRequest(createUriRequest(), this, this);
        } catch(IOException e) {
            throw new IllegalStateException("Invalid request body", e);
        }
        mRequest.setPriority(AsyncHttpRequest.PRIO_HIGH);
        mHttpClient.execute(mRequest);
    }
    
    public void cancel()
    {
        // Clearing mRequest makes late callbacks of the aborted request fail the identity check.
        if(mRequest != null) {
            mRequest.obsolete = true;
            mRequest.abort();
            mRequest = null;
        }
    }
    
    public void handleResponse(AsyncHttpRequest request, HttpResponse response, Object data) throws Exception
    {
        if(request == mRequest) {
            mRequest = null;
            if(mRequestDelegate != null) {
                mRequestDelegate.processResult(this, data);
            }
        }
    }
    
    public void handleError(AsyncHttpRequest request, Exception e) throws Exception
    {
        if(request == mRequest) {
            mRequest = null;
            if(mRequestDelegate != null) {
                mRequestDelegate.processError(this, e);
            }
        }
    }
    
    /**
     * Runs on a loading thread; anything thrown here reaches processError.
     */
    public Object processResponse(AsyncHttpRequest request, HttpResponse response, InputStream inputStream, byte[] buffer) throws Exception
    {
        String charset = "UTF-8";
        if(response != null) {
            int statusCode = response.getStatusLine().getStatusCode();
            if(statusCode != 200) {
                throw new IOException("HTTP error: " + statusCode);
            }
            HttpEntity entity = response.getEntity();
            if(mUseEncodingFromResponseHeader && entity != null && EntityUtils.getContentCharSet(entity) != null) {
                charset = EntityUtils.getContentCharSet(entity);
            }
        }
        if(request.obsolete) {
            return null;
        }
        
        byte[] data = buffer != null ? buffer : inputStream != null ? IOUtils.toByteArray(inputStream) : new byte[0];
        String text = processResponseString(new String(data, charset));
        if(mRemovePaddingFromResponse) {
            text = removePadding(text);
        }
        Object result = new JSONTokener(text).nextValue();
        if(!(result instanceof JSONObject) && !(result instanceof JSONArray)) {
            throw new JSONException("Response is no JSON object or array");
        }
        return result;
    }
    
    private static String removePadding(String text)
    {
        int objStart = text.indexOf('{');
        int arrStart = text.indexOf('[');
        boolean isObject = objStart >= 0 && (arrStart < 0 || objStart < arrStart);
        int start = isObject ? objStart : arrStart;
        int end = text.lastIndexOf(isObject ? '}' : ']');
        if(start < 0 || end < start) {
            return text;
        }
        return text.substring(start, end + 1);
    }
}
