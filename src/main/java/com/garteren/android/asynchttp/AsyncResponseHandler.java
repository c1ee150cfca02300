package com.garteren.android.asynchttp;

import org.apache.http.HttpResponse;

/**
 * Handles the result of an asynchronous HTTP request. The methods are called
 * on the thread of the request's response thread handler.
 */
public interface AsyncResponseHandler {
	
	/**
	 * Handles the received response.
	 * 
	 * @param req
	 *            the request that was sent to the server
	 * @param resp
	 *            The received HTTP response. Null if the response was read
	 *            from the cache or the request is internal.
	 * @param processedResp
	 *            The processed HTTP response. This value is the return value of
	 *            AsyncResponseProcessor.processResponse() or null if no
	 *            response processor was set.
	 * @throws Exception
	 *             if an exception occurs while handling the data. The
	 *             exception is logged unless failure logging is disabled for
	 *             the request.
	 */
	void handleResponse(AsyncHttpRequest req, HttpResponse resp,
			Object processedResp) throws Exception;
	
	/**
	 * Handles a connection error. this method is also called, if the cache
	 * could not be accessed, the response could not be processed or the
	 * request was aborted.
	 * 
	 * @param req
	 *            the request that was sent to the server
	 * @param e
	 *            the reason for the error
	 * @throws Exception
	 *             if an exception occurs while handling the error. The new
	 *             exception is logged unless failure logging is disabled for
	 *             the request.
	 */
	void handleError(AsyncHttpRequest req, Exception e) throws Exception;
	
}
