package com.garteren.android.asynchttp;

import android.os.AsyncTask;
import android.os.Handler;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * HTTP requests that are asynchronously queued to the {@link AsyncHttpClient}.
 */
public class AsyncHttpRequest {
	
	/**
	 * Priority of an HTTP request.
	 */
	public static final int PRIO_HIGH = 100;
	/**
	 * Priority of an HTTP request.
	 */
	public static final int PRIO_LOW = -100;
	/**
	 * Priority of an HTTP request.
	 */
	public static final int PRIO_NORMAL = 0;
	/*
	 * One default handler per thread, bound to the looper of that thread.
	 */
	private static ThreadLocal<Handler> mmDefaultHandler = new ThreadLocal<Handler>();
	
	private AsyncResponseHandler asyncRespHandler;
	private AsyncResponseProcessor respProcessor;
	private HttpUriRequest httpRequest;
	private Handler respThreadHandler;
	/**
	 * The state of this request object.
	 */
	public static enum State {
		/**
		 * just created
		 */
		NEW,
		/**
		 * queued
		 */
		QUEUED,
		/**
		 * sending and download
		 */
		SENDING,
		/**
		 * processing data
		 */
		PROCESSING,
		/**
		 * answer was received, but no error occured. However, an exception
		 * might have been thrown by the running AsyncResponseHandler after
		 * switching from PROCESSING to FINISHED.
		 */
		FINISHED,
		/**
		 * an error has occured while sending and waiting for a response
		 */
		ERROR,
		/**
		 * was aborted
		 */
		CANCELED
	}
	
	private State state = State.NEW;
	private int prio = PRIO_NORMAL;
	public volatile boolean obsolete = false;
	private Object userData;
	/**
	 * The default 0 allows a single attempt with no retry.
	 */
	private int retries = 0;
	private boolean mUseCache = false;
	/**
	 * With the default 0, an enabled cache must delete the entry and return null. The response is
	 * then always downloaded and stored again.
	 */
	private long mMaxAge = 0;
	private boolean mFailureLoggingEnabled = true;
	
	/**
	 * Creates a new object.
	 * 
	 * @param httpRequest
	 *            the request that will be executed. Must not be null.
	 * @param respProcessor
	 *            Processes the http response entity. May be null if the request
	 *            is only send to the server, for example if data is uploaded.
	 * @param asyncRespHandler
	 *            the callback where the response is sent to. Must not be null.
	 * @throws NullPointerException
	 *             if httpRequest or asyncRespHandler is null
	 */
	public AsyncHttpRequest(HttpUriRequest httpRequest,
			AsyncResponseProcessor respProcessor,
			AsyncResponseHandler asyncRespHandler) {
		init(httpRequest, respProcessor, asyncRespHandler, null);
	}
	
	/**
	 * Creates a new object.
	 * 
	 * @param httpRequest
	 *            the request that will be executed. Must not be null.
	 * @param respProcessor
	 *            Processes the http response entity. May be null if the request
	 *            is only send to the server, for example if data is uploaded.
	 * @param asyncRespHandler
	 *            the callback where the response is sent to. Must not be null.
	 * @param respThreadHandler
	 *            The thread of this handler is used to call the result
	 *            callbacks. If null, the default handler of the current thread
	 *            is used.
	 * @throws NullPointerException
	 *             if httpRequest or asyncRespHandler is null
	 */
	public AsyncHttpRequest(HttpUriRequest httpRequest,
			AsyncResponseProcessor respProcessor,
			AsyncResponseHandler asyncRespHandler, Handler respThreadHandler) {
		init(httpRequest, respProcessor, asyncRespHandler, respThreadHandler);
	}
	
	/**
	 * @return the handler of the calling thread, created on first use.
	 */
	public static Handler getDefaultHandler() {
		// new Handler() binds to the Looper of the calling thread. The cached handler is therefore
		// only valid for that thread, which is why it is kept per thread.
		Handler def = mmDefaultHandler.get();
		if (def == null) {
			def = new Handler();
			mmDefaultHandler.set(def);
		}
		return def;
	}
	
	/*
	 * Has the same params as the constructor
	 */
	private void init(HttpUriRequest httpRequest,
			AsyncResponseProcessor respProcessor,
			AsyncResponseHandler asyncRespHandler, Handler respThreadHandler) {
		// Checked here so a missing request or handler fails at construction rather than later on
		// a loading thread.
		if (httpRequest == null) { throw new NullPointerException(
				"httpRequest is null"); }
		if (asyncRespHandler == null) { throw new NullPointerException(
				"asyncRespHandler is null"); }
		// The default handler is picked when the request is constructed. Callbacks then run on the
		// constructing thread, not on the thread that calls execute().
		if (respThreadHandler == null) {
			respThreadHandler = getDefaultHandler();
		}
		this.httpRequest = httpRequest;
		this.respProcessor = respProcessor;
		this.asyncRespHandler = asyncRespHandler;
		this.respThreadHandler = respThreadHandler;
	}
	
	/**
	 * Returns the priority of this operation. An operation with a larger
	 * priority is more important and is downloaded first.
	 * 
	 * @return the priority of this operation. May be any int value but you
	 *         should use one of the three predefined priority constants.
	 */
	public int getPriority() {
		return prio;
	}
	
	/**
	 * Sets the priority of this operation. An operation with a larger priority
	 * is more important and is downloaded first.
	 * 
	 * @param prio
	 *            the priority of this operation. May be any int value but you
	 *            should use one of the three predefined priority constants.
	 * @throws IllegalStateException
	 *             if this object was already queued
	 */
	public void setPriority(int prio) {
		// The client's queue order relies on a request's priority staying fixed after execute().
		// Only NEW requests may change it.
		if (getState() != State.NEW) { throw new IllegalStateException(
				"Only new requests can change priority"); }
		this.prio = prio;
	}
	
	/**
	 * Gets the number of retries.
	 * 
	 * @return the number of retries if an error occurs.
	 */
	public int getRetries() {
		return retries;
	}
	
	/**
	 * Sets the number of retries.
	 * 
	 * @param retries
	 *            - the number of retries
	 */
	public void setRetries(int retries) {
		this.retries = retries;
	}
	
	/**
	 * Enables retries and sets the number of retries to 3.
	 */
	public void enableRetries() {
		// Three retries mean up to four attempts in total.
		setRetries(3);
	}
	
	/**
	 * Returns if this request uses the cache. Of course, you need a
	 * {@link Cache} for the AsyncHttpClient to use this.
	 * 
	 * @return true if the cache is used
	 * @see AsyncHttpClient#setCache(Cache)
	 */
	public boolean getUseCache() {
		return mUseCache;
	}
	
	/**
	 * Sets if this request uses the cache. Of course, you need a {@link Cache}
	 * for the AsyncHttpClient to use this.
	 * 
	 * @param useCache
	 *            use the cache
	 * @see AsyncHttpClient#setCache(Cache)
	 */
	public void setUseCache(boolean useCache) {
		this.mUseCache = useCache;
	}
	
	/**
	 * Gets the maximum age of this request.
	 * 
	 * @return maximum cache age in ms
	 */
	public long getMaxAge() {
		return mMaxAge;
	}
	
	/**
	 * Sets the maximum age of this request.
	 * 
	 * @param maxAge
	 *            maximum cache age in ms
	 */
	public void setMaxAge(long maxAge) {
		this.mMaxAge = maxAge;
	}
	
	/**
	 * Returns if a failure should be logged. Exceptions from
	 * {@link AsyncResponseHandler#handleResponse(AsyncHttpRequest, org.apache.http.HttpResponse, Object) handleResponse()}
	 * and
	 * {@link AsyncResponseHandler#handleError(AsyncHttpRequest, Exception)} can
	 * be marked as "silent".
	 * 
	 * @return true if a failure should be logged
	 */
	public boolean isFailureLoggingEnabled() {
		return mFailureLoggingEnabled;
	}
	
	/**
	 * Sets if a failure should be logged. Exceptions from
	 * {@link AsyncResponseHandler#handleResponse(AsyncHttpRequest, org.apache.http.HttpResponse, Object) handleResponse()}
	 * and
	 * {@link AsyncResponseHandler#handleError(AsyncHttpRequest, Exception)} can
	 * be marked as "silent".
	 */
	public void setFailureLoggingEnabled(boolean logFailures) {
		this.mFailureLoggingEnabled = logFailures;
	}
	
	/**
	 * The client sets states; callers read them through getState(), dequeue() and abort().
	 */
	synchronized void setState(State state) {
		this.state = state;
	}
	
	/**
	 * Gets the current state.
	 * 
	 * @return the state of the request
	 */
	public synchronized State getState() {
		return state;
	}
	
	/**
	 * Gets an object that was set before queueing. If this Asynchttprequest is
	 * used by multiple threads, the User Data should only be changed before
	 * calling execute().
	 * 
	 * @return the user data object
	 */
	public Object getUserData() {
		return userData;
	}
	
	/**
	 * Sets an object that was set before queueing. If this Asynchttprequest is
	 * used by multiple threads, the User Data should only be changed before
	 * calling execute().
	 * 
	 * @param userData
	 *            - an object that is given back with the request
	 */
	public void setUserData(Object userData) {
		this.userData = userData;
	}
	
	/**
	 * @return the http request
	 */
	public HttpUriRequest getHttpRequest() {
		return httpRequest;
	}
	
	/**
	 * Sets the the HTTP request. If this Asynchttprequest is used by multiple
	 * threads, the client instance must ensure that this is not called while
	 * this request is used by the AsyncHttpClient.
	 * 
	 * @param httpRequest
	 *            the HTTP request that will be executed. Must not be null.
	 */
	public void setHttpRequest(HttpUriRequest httpRequest) {
		this.httpRequest = httpRequest;
	}
	
	/**
	 * @return a valid Thread Handler
	 */
	public Handler getRespThreadHandler() {
		return respThreadHandler;
	}
	
	/**
	 * @return always a valid Handler object
	 */
	public AsyncResponseHandler getAsyncRespHandler() {
		return asyncRespHandler;
	}
	
	/**
	 * @return a Response Processor object or null if no processing is required
	 */
	public AsyncResponseProcessor getRespProcessor() {
		return respProcessor;
	}
	
	/**
	 * Removes this request from the queue. This operation succeeds only if the
	 * request is queued (or new).
	 * 
	 * @return true if successful, false if the request is already finished or is
	 *         being processed by a loading thread. A request that is being
	 *         sent can be aborted with {@link AsyncHttpRequest#abort()}.
	 */
	public synchronized boolean dequeue() {
		// This only marks the request CANCELED. It stays in the client's queue until a loading
		// thread takes it and drops it without calling the handler. SENDING, PROCESSING, FINISHED,
		// ERROR and CANCELED requests return false.
		if (state == State.NEW || state == State.QUEUED) {
			setState(State.CANCELED);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Aborts the request. This operation succeeds only if the request has not
	 * been finished.
	 * 
	 * @return true if dequeue() was successful or the loading thread was
	 *         aborted.
	 */
	public synchronized boolean abort() {
		// This holds the same lock that the loading thread takes around its state changes. A
		// request in PROCESSING can no longer be aborted and returns false.
		if (dequeue()) {
			return true;
		} else if (state == State.SENDING) {
			// Once the connection is aborted, the loading thread's failure path sees CANCELED. It
			// then posts an error callback and does not retry.
			setState(State.CANCELED);
			/*
			 * abort the running connection off the calling thread
			 */
			new AsyncTask<HttpUriRequest, Void, Void>() {
				
				@Override
				protected Void doInBackground(HttpUriRequest... params) {
					params[0].abort();
					return null;
				}
			}.execute(httpRequest);
			return true;
		}
		return false;
	}
	
}
