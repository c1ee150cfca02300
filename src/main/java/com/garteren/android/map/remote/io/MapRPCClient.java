/*
 * Issues JSON-RPC calls to the map server and keeps a session alive by periodically sending a GET
 * to the ".qxrpc" path of the dynamic server URL. callMethod builds the JSON call, queues it in
 * mRunningRequests, and sends it at once if isSessionReady() reports a ready session; otherwise
 * processQueue sends it after the next successful refresh. Each sent call is a JSONRPCRequest with
 * this client as delegate, and its completion is matched back to its queue entry by identity,
 * removed, and reported to that call's RPCDelegate. Session listeners hear each refresh success or
 * failure. The request id counter is static and shared by all instances.
 */
package com.garteren.android.map.remote.io;

import android.util.Log;

import com.garteren.android.asynchttp.AsyncHttpClient;
import com.garteren.android.asynchttp.AsyncHttpRequest;
import com.garteren.android.asynchttp.AsyncResponseHandler;
import com.garteren.android.asynchttp.AsyncResponseProcessor;
import com.garteren.android.asynchttp.HttpUtils;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class for asynchronous access to the remote procedures of a map server.
 */
public class MapRPCClient implements SessionHandler, JSONRPCRequest.JSONRPCRequestDelegate
{
	/**
	 * userData is the token that callMethod returned for the call.
	 */
	public interface RPCDelegate 
	{
		public void							processResult(Object userData, Object result);
		
		public void							processError(Object userData, Exception e);
	}
	
	public class RPCException extends Exception 
	{
		private static final long	serialVersionUID	= 1L;

		public RPCException() {
			super();
		}
		
		public RPCException(String s) {
			super(s);
		}
		
		public RPCException(Throwable t) {
			super(t);
		}
		
		public RPCException(String s, Throwable t) {
			super(s, t);
		}
	}

	/**
	 * Queue entry and call token in one. A null jsonRequest means the call has not yet been sent.
	 */
	private static class RPCRequestInfo 
	{
		public String 						requestData;
		public int							requestId;
		public RPCDelegate					rpcDelegate;
		public JSONRequest 					jsonRequest = null;
		public RPCRequestInfo(String requestData, int requestId, RPCDelegate rpcDelegate) {
			this.requestData				= requestData;
			this.requestId					= requestId;
			this.rpcDelegate				= rpcDelegate;
		}
	}
	
	/**
	 * Wraps after exceeding 2000000000: the call that would get 2000000001 gets id 0 instead.
	 */
	private static int							mmRequestId						= 0;
	/**
	 * Used only for session refreshes. A non-200 status throws ClientProtocolException; otherwise
	 * the whole body is read as a UTF-8 string and the stream is closed.
	 */
	private static AsyncResponseProcessor		mmSessionResponseProcessor		= new AsyncResponseProcessor() {
																					public Object processResponse(AsyncHttpRequest request, HttpResponse response, InputStream responseStream, byte[] responseBuffer) throws Exception {
																						Object result;
																						int statusCode = response.getStatusLine().getStatusCode();
																						if(statusCode != 200) {
																							throw new ClientProtocolException("Server returned " + response.getStatusLine());
																						} else {
																							try {
																								result = IOUtils.toString(responseStream, "UTF-8");
																							} finally {
																								IOUtils.closeQuietly(responseStream);

																							}
																							return result;
																						}
																					}
																				};
	
	private MapServerSettings					mServerSettings					= null;
	private AsyncHttpClient						mHttpClient						= null;
	private AsyncHttpRequest					mSessionRefreshRequest			= null;
	/**
	 * Holds -1 until a response supplies a value; parsed values are raised to at least 45.
	 */
	private long								mSessionTimeoutInSeconds		= -1;
	/**
	 * Start time of the last refresh in milliseconds. 0 forces a refresh on the next check, which
	 * is how requestSessionRefresh and refresh errors force one.
	 */
	private long								mLastSessionAccess				= 0;
	private boolean								mSessionReady					= false;
	/**
	 * Appended to ".qxrpc" in every RPC and refresh URL.
	 */
	private String								mServerPathSuffix				= null;
	private ArrayList<SessionListener>			mSessionListeners				= new ArrayList<SessionListener>();
	private ArrayList<RPCRequestInfo>			mRunningRequests				= new ArrayList<RPCRequestInfo>();
	
	public MapRPCClient(MapServerSettings serverSettings, AsyncHttpClient httpClient) {
		mServerSettings	= serverSettings;
		mHttpClient		= httpClient;
	}
	
	public void addSessionListener(SessionListener listener) {
		mSessionListeners.add(listener);
	}
	
	public void removeSessionListener(SessionListener listener) {
		mSessionListeners.remove(listener);
	}
	
	/**
	 * Checking readiness can start a refresh as a side effect. The flag returned can stay true
	 * while that refresh is still running.
	 */
	public boolean isSessionReady() {
		refreshSession();
		return mSessionReady;
	}
	
	public void requestSessionRefresh() {
		mLastSessionAccess = 0;
	}
	
	private void refreshSession() {
		// At most one refresh is in flight at a time.
		if(mSessionRefreshRequest != null) {
			return;
		}

		long currentTime = System.currentTimeMillis();
		long sessionExpiresInMS = 0;
		if(mLastSessionAccess != 0) {
			sessionExpiresInMS = mSessionTimeoutInSeconds * 1000 - (currentTime - mLastSessionAccess);
			// A refresh is skipped only while the last one is younger than both 5 minutes and half
			// of (timeout − 30 s). With a 600 s timeout the limit is 285 s; with 45 s it is 7.5 s.
			if (currentTime - mLastSessionAccess < 5 * 60 * 1000 &&
				currentTime - mLastSessionAccess < (mSessionTimeoutInSeconds - 30) * 1000 / 2) {
				return;
			}	
		}
		// The next interval is measured from when this refresh starts.
		mLastSessionAccess = currentTime;
		
		// A first refresh leaves sessionExpiresInMS at 0, as does one forced by
		// requestSessionRefresh, so the session counts as not ready, and calls queue until the
		// refresh succeeds.
		if(sessionExpiresInMS < 30000) {
			mSessionReady = false;
		}
		
		Log.d("map", "Refreshing session");
		
		URI requestURI = null;
		StringBuilder requestURLText = new StringBuilder(".qxrpc");
		if(mServerPathSuffix != null) {
			requestURLText.append(mServerPathSuffix);
		}
		try {
			requestURI = new URL(mServerSettings.getDynamicServerUrl(), requestURLText.toString()).toURI();
		} catch(Exception e) {
			throw new RuntimeException("Invalid RPC URL", e);
		}
		
		AsyncResponseHandler responseHandler = new AsyncResponseHandler() {
			public void handleResponse(AsyncHttpRequest request, HttpResponse response, Object data) throws Exception
			{	
				// Cleared first so a later refresh can start even if parsing throws.
				mSessionRefreshRequest = null;
				String oldServerPathSuffix = mServerPathSuffix;
				parseSessionRefreshResponse((String)data);
				//If we didn't get a valid timeout, handle this as an error
				if(mSessionTimeoutInSeconds < 45) {
					handleError(request, null);
					return;
				}
				boolean oldSessionReady = mSessionReady;
				mSessionReady = true;
				// Counts as unchanged only when the old and new suffix are both non-null and
				// equal, so a null suffix always counts as a change.
				boolean sessionChanged = true;
				if(mServerPathSuffix != null && oldServerPathSuffix != null &&
					mServerPathSuffix.equals(oldServerPathSuffix)) {
					sessionChanged = false;
				}
				if(sessionChanged || !oldSessionReady) {
					sessionReady(sessionChanged);
				}
			}
			public void handleError(AsyncHttpRequest request, Exception e) throws Exception
			{
				// wait briefly before reporting the failure
				try {
					// This pause runs on whatever thread delivers the callback.
					Thread.sleep(500);
				} catch (InterruptedException e1) { }
				
				mSessionRefreshRequest = null;
				mSessionReady = false;
				// Resetting the access time makes the next isSessionReady() retry at once.
				mLastSessionAccess = 0;
				sessionFailed();
			}
		};
		
		mSessionRefreshRequest = new AsyncHttpRequest(new HttpGet(requestURI), mmSessionResponseProcessor, responseHandler);
		// Raised priority only when calls may be waiting on the session.
		if(!mSessionReady) {
			mSessionRefreshRequest.setPriority(AsyncHttpRequest.PRIO_HIGH);
		}
		mHttpClient.execute(mSessionRefreshRequest);
	}
	
	private void parseSessionRefreshResponse(String response) {
		// Even parts lie outside double quotes and odd parts inside, so keys are searched only
		// outside quotes. For {serverPathSuffix:"/s1",sessionTimeoutInSeconds:600} the suffix is
		// "/s1" and the timeout is 600.
		String[] splitted = response.split("\"");
		int nParts = splitted.length;
		mServerPathSuffix = null;
		mSessionTimeoutInSeconds  = -1;
		for(int i = 0; i < nParts; i += 2) {
			String part = splitted[i];
			if(mServerPathSuffix == null && i < nParts - 1 && part.indexOf("serverPathSuffix") >= 0) {
				mServerPathSuffix = splitted[i+1];
			}
			if(mSessionTimeoutInSeconds == -1) {
				int n = part.indexOf("sessionTimeoutInSeconds");
				if(n >= 0) {
					int nStart = 0;
					int nEnd = 0;
					int nLen = part.length();
					// Takes the first run of digits after the key, ending at the first non-digit
					// or at the end of the part.
					for(int j = n; j < nLen; j++) {
						char c = part.charAt(j);
						if(nStart == 0) {
							if(c >= '0' && c <= '9') {
								nStart = j;
							}
						} else if(c < '0' || c > '9') {
							nEnd = j;
							break;
						}
					}
					if(nStart != 0) {
						if(nEnd == 0) {
							nEnd = nLen;
						}
						// A digit run too large for an int throws NumberFormatException here.
						mSessionTimeoutInSeconds = new Integer(part.substring(nStart, nEnd)).intValue();
						// Enforce a minimum session timeout
						if(mSessionTimeoutInSeconds < 45) {
							mSessionTimeoutInSeconds = 45;
						}
					}
				}
			}
		}
		Log.d("map", "Server path suffix: " + mServerPathSuffix);
		Log.d("map", "Session timeout in seconds: " + mSessionTimeoutInSeconds);
	}
	
	private void sessionReady(boolean sessionChanged) {
		for(SessionListener listener : mSessionListeners) {
			listener.sessionReady(sessionChanged);
		}
		//Start requests waiting for the session
		processQueue();
	}
	
	private void sessionFailed() {
		for(SessionListener listener : mSessionListeners) {
			listener.sessionFailed();
		}
	}
	
	/**
	 * The call travels in the query string: its id plus the URL-encoded JSON. The JSON answer
	 * comes wrapped in padding that the request removes.
	 */
	private void callMethodInternal(RPCRequestInfo requestInfo) {
		URI requestURI	= null;
		StringBuilder requestURLText = new StringBuilder(".qxrpc");
		if(mServerPathSuffix != null) {
			requestURLText.append(mServerPathSuffix);
		}
		requestURLText.append("?_ScriptTransport_id=");
		requestURLText.append(requestInfo.requestId);
		requestURLText.append("&_ScriptTransport_data=");
		requestURLText.append(HttpUtils.encodeURIComponent(requestInfo.requestData));
		try {
			requestURI = new URL(mServerSettings.getDynamicServerUrl(), requestURLText.toString()).toURI();
		} catch(Exception e) {
			throw new RuntimeException("Invalid RPC URL", e);
		}
		requestInfo.jsonRequest = new JSONRPCRequest(requestURI, mHttpClient);
		requestInfo.jsonRequest.setDelegate(this);
		// Strip padding around the JSON object in the response
		requestInfo.jsonRequest.setRemovePaddingFromResponse(true);
		requestInfo.jsonRequest.start();
	}
	
	public Object callMethod(String method, RPCDelegate rpcDelegate, JSONArray params, String sessionId) 
		throws JSONException
	{
		// Not synchronized; the counter is static and shared with every other client instance.
		if(++mmRequestId > 2000000000) {
			mmRequestId = 0; 
		}
		JSONObject request = new JSONObject();
		// The "service" field is filled from the sessionId argument.
		request.put("service", sessionId);
		request.put("method", method);
		request.put("id", mmRequestId);
		request.put("params", params);
		String requestString = processRequestString(request.toString());

		RPCRequestInfo requestInfo = new RPCRequestInfo(requestString, mmRequestId, rpcDelegate);
		// Queued before any send so that processQueue can send it once the session is ready.
		mRunningRequests.add(requestInfo);
		
		if(isSessionReady()) {
			callMethodInternal(requestInfo);
		}
		
		return requestInfo;
	}
	
	/**
	 * Removes the call from the queue. If it was already sent, the HTTP request is also cancelled,
	 * so the RPCDelegate hears nothing.
	 */
	public void abortCall(Object callToken)
	{
		RPCRequestInfo requestInfo = (RPCRequestInfo)callToken;
		mRunningRequests.remove(requestInfo);
		if(requestInfo.jsonRequest != null) {
			requestInfo.jsonRequest.cancel();
		}
	}
	
	/**
	 * Sends only entries with no request yet. Sent ones stay listed until their result or error
	 * removes them.
	 */
	private void processQueue() {
		for(RPCRequestInfo requestInfo : mRunningRequests) {
			if(requestInfo.jsonRequest == null) {
				callMethodInternal(requestInfo);
			}
		}
	}

	public String getServerPathSuffix()
	{
		return mServerPathSuffix;
	}
	
	/**
	 * Matches by identity and returns null when no entry matches.
	 */
	private RPCRequestInfo getRequestInfoAndRemoveFromList(JSONRequest jsonRequest) {
		RPCRequestInfo result	= null;
		int n = mRunningRequests.size();
		for(int i = 0; i < n; i++) {
			RPCRequestInfo requestInfo = mRunningRequests.get(i);
			if(requestInfo.jsonRequest == jsonRequest) {
				result = requestInfo;
				mRunningRequests.remove(i);
				break;
			}
		}
		return result;
	}
	
	public void processResult(JSONRequest jsonRequest, Object result)
	{
		RPCRequestInfo requestInfo = getRequestInfoAndRemoveFromList(jsonRequest);
		
		// Success needs a JSONObject with a "result" member; opt returns null when that member is
		// missing.
		if(!(result instanceof JSONObject)) {
			requestInfo.rpcDelegate.processError(requestInfo, new RPCException("Invalid server response"));
			return;
		}
		
		Object rpcResult = ((JSONObject)result).opt("result");
		if(rpcResult == null) {
			requestInfo.rpcDelegate.processError(requestInfo, new RPCException("Invalid server response"));
			return;
		}
		
		requestInfo.rpcDelegate.processResult(requestInfo, rpcResult);
	}
	
	public void processError(JSONRequest jsonRequest, Exception e)
	{
		RPCRequestInfo requestInfo = getRequestInfoAndRemoveFromList(jsonRequest);
		requestInfo.rpcDelegate.processError(requestInfo, e);
	}

	/**
	 * Can be overridden to modify the request json string before it's sent to the server.
	 */
	public String processRequestString(String requestJsonString)
	{
		return requestJsonString;
	}
	
	/**
	 * See {@link JSONRPCRequest.JSONRPCRequestDelegate#processResponseString(String)}.
	 */
	public String processResponseString(String responseJsonString)
	{
		return responseJsonString;
	}
}
