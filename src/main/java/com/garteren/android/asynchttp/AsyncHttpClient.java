package com.garteren.android.asynchttp;

import android.util.Log;

import com.garteren.android.asynchttp.AsyncHttpRequest.State;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Client for asynchronous HTTP requests. This class uses a thread-pool to
 * asynchronously process HTTP requests. To process an HTTP request
 * a new {@link AsyncHttpRequest} must be queued to the client instance using
 * the execute(AsyncHttpRequest) method. Each request must provide a
 * {@link org.apache.http.client.methods.HttpUriRequest HttpUriRequest}, an
 * {@link AsyncResponseHandler AsyncResponseHandler} that is called when an
 * error occurs or the the response has completely been downloaded and optional
 * a {@link AsyncResponseProcessor AsyncResponseProcessor} that transforms the
 * downloaded reponse to an easier to use type like a String or a
 * {@link org.json.JSONObject JSONObject}.
 * The AsyncResponseHandler is called back on the thread of the request's
 * response thread handler, the AsyncResponseProcessor on a loading thread.
 * Only one instance of the AsyncHttpClient is required for each application.
 */
public class AsyncHttpClient {
	
	
	/**
	 * Worker that takes requests from the shared queue. It only accepts a request whose priority
	 * is at least minRequestPrio. It runs at Thread.MIN_PRIORITY, so downloads and response
	 * processing yield to other threads.
	 */
	private class LoadingThread extends Thread {
		
		private volatile boolean shouldStop = false;
		private int minRequestPrio;
		
		public LoadingThread(String threadName, int minRequestPrio) {
			super(threadName);
			setPriority(Thread.MIN_PRIORITY);
			this.minRequestPrio = minRequestPrio;
		}
		
		@Override
		public void run() {
			AsyncHttpRequest currentRequest = null;
			try {
				while (!shouldStop) {
					AsyncHttpRequest nextRequest;
					synchronized (queue) {
						nextRequest = queue.isEmpty() ? null : queue.getFirst();
						if (nextRequest != null) {
							// Sorting is deferred to the moment a request is taken.
							// Collections.sort is stable, so requests of equal priority keep their
							// queueing order.
							if (queueNeedsSorting) {
								Collections.sort(queue, prioComparator);
								queueNeedsSorting = false;
								nextRequest = queue.getFirst();
							}
							// When queueNeedsSorting is false the queue is in descending priority
							// order. If the head is below this thread's minimum, no queued request
							// fits this thread. The thread leaves the head for threads with a
							// lower minimum.
							if (nextRequest.getPriority() < minRequestPrio) {
								/*
								 * this ensures that every loading-thread is
								 * notified when a request is available
								 */
								queue.notifyAll();
								nextRequest = null;
							}
						}
						if (nextRequest != null) {
							queue.remove(nextRequest);
						} else {
							try {
								// The timed wait lets the thread recheck shouldStop even if no
								// notify arrives. The continue re-enters the loop at the
								// shouldStop test.
								queue.wait(100 * 1000); // wait 100 sec
							} catch (Exception e) {
							}
							continue;
						}
					}
					// shutDown may have been called while this thread waited. A request removed
					// here after shutdown is not executed.
					if (!shouldStop) {
						currentRequest = nextRequest;
						executeRequest(nextRequest);
					}
					/*
					 * stop the thread if it was shut down meanwhile
					 */
					if (shouldStop) {
						return;
					}
				}
			} catch (Throwable t) {
				if (currentRequest == null
						|| currentRequest.isFailureLoggingEnabled()) {
					Log.e(LOGTAG, "Error in loading thread", t);
				}
			}
		}
		
		public void shutDown() {
			shouldStop = true;
		}
		
		private void executeRequest(AsyncHttpRequest request) {
			/*
			 * cancel request if aborted
			 */
			synchronized (request) {
				// Checking and changing the state under the request's lock pairs with the
				// synchronized dequeue() and abort(). A cancel is therefore seen either before
				// SENDING or after it. A request canceled while queued is dropped here without any
				// handler call.
				if (request.getState() == AsyncHttpRequest.State.CANCELED) {
					return;
				}
				request.setState(AsyncHttpRequest.State.SENDING);
			}
			byte[] cachedData;
			/*
			 * get answer from Cache if possible
			 */
			boolean intern = "internal".equals(request.getHttpRequest()
					.getURI().getScheme());
			if (request.getUseCache() && mCache != null && !intern) {
				try {
					cachedData = mCache.get(request.getHttpRequest()
							.getRequestLine().getUri(), request.getMaxAge());
				} catch (Exception e) {
					/*
					 * error while reading cache data
					 */
					request.setState(AsyncHttpRequest.State.ERROR);
					request.getRespThreadHandler().post(
							new ProcessErrorCaller(request, e));
					return;
				}
			} else {
				// no Cache
				cachedData = null;
			}
			if (cachedData == null) {
				/*
				 * download answer
				 */
				HttpResponse httpResp = null;
				InputStream respContentStream = null;
				InputStream respContentDecompStream = null;
				byte[] respContentData = null;
				try {
					HttpUriRequest httpRequest = request.getHttpRequest();
					if (!intern) {
						httpResp = AsyncHttpClient.this.httpClient
								.execute(httpRequest);
					}
					boolean isCompressed = false;
					if (httpResp != null) {
						Header contentEnc = httpResp
								.getFirstHeader("Content-Encoding");
						// The body is gunzipped by hand when Content-Encoding is gzip. The cached
						// bytes are therefore always uncompressed.
						isCompressed = contentEnc != null
								&& contentEnc.getValue().equalsIgnoreCase(
										"gzip");
					}
					/*
					 * if Cache is used, the whole data is cached. otherwise,
					 * data is served as a stream.
					 */
					if (!intern && request.getUseCache() && mCache != null) {
						if (isCompressed) {
							ByteArrayOutputStream dataOut = new ByteArrayOutputStream();
							InputStream rawStream = httpResp.getEntity()
									.getContent();
							InputStream decompStream = new GZIPInputStream(
									rawStream);
							try {
								IOUtils.copy(decompStream, dataOut);
							} finally {
								IOUtils.closeQuietly(decompStream);
								IOUtils.closeQuietly(rawStream);
							}
							respContentData = dataOut.toByteArray();
						} else {
							long rawContentLength = httpResp.getEntity()
									.getContentLength();
							ByteArrayOutputStream dataOut;
							/*
							 * I expect that a single response is never larger
							 * than 2 gigabytes
							 */
							if (rawContentLength < 0
									|| rawContentLength > Integer.MAX_VALUE) {
								dataOut = new ByteArrayOutputStream();
							} else {
								dataOut = new ByteArrayOutputStream(
										(int) rawContentLength);
							}
							httpResp.getEntity().writeTo(dataOut);
							respContentData = dataOut.toByteArray();
						}
					} else {
						// In the streaming case the processor must read the stream inside
						// processResponse. The stream is closed right after that call returns.
						if (isCompressed) {
							respContentStream = httpResp.getEntity()
									.getContent();
							respContentDecompStream = new GZIPInputStream(
									respContentStream);
						} else if (!intern) {
							respContentStream = httpResp.getEntity()
									.getContent();
						}
					}
					Object processedResp;
					/*
					 * handle response
					 */
					request.setState(AsyncHttpRequest.State.PROCESSING);
					try {
						processedResp = request.getRespProcessor() == null ? null
								: request.getRespProcessor().processResponse(
										request, httpResp,
										respContentDecompStream != null ? respContentDecompStream
												: respContentStream,
										respContentData);
					} finally {
						/*
						 * there should not be any open streams left
						 */
						IOUtils.closeQuietly(respContentStream);
						IOUtils.closeQuietly(respContentDecompStream);
					}
					// The bytes are cached only after processResponse returned without throwing,
					// so data the processor rejects is not stored.
					if (request.getUseCache() && mCache != null && !intern) {
						mCache.put(request.getHttpRequest().getRequestLine()
								.getUri(), respContentData);
					}
					// Consuming the rest of the entity lets the pooled connection be reused by
					// ThreadSafeClientConnManager.
					releaseResources(httpResp);
					request.setState(AsyncHttpRequest.State.FINISHED);
					request.getRespThreadHandler().post(
							new ProcessResponseCaller(request, httpResp,
									processedResp));
				} catch (Throwable t) {
					/*
					 * do not throw, otherwise the download thread would die
					 */
					Exception e;
					if (t instanceof Exception) {
						e = (Exception) t;
					} else if (t instanceof OutOfMemoryError) {
						/*
						 * return OutOfMemoryError as an exception
						 */
						e = new RuntimeException("OutOfMemoryError", t);
					} else if (t instanceof RuntimeException) {
						throw (RuntimeException) t;
					} else {
						throw new RuntimeException(t);
					}
					releaseResources(httpResp);
					/*
					 * request was aborted if the state was set to CANCELED.
					 * don't retry in this case
					 */
					boolean retry;
					// The retry decision is made under the request's lock, so an abort() arriving
					// now is not lost. A canceled request gets an error callback but keeps the
					// state CANCELED. Each retry uses one from the counter: retries = 3 allows up
					// to four attempts.
					synchronized (request) {
						if (request.getState() == AsyncHttpRequest.State.CANCELED) {
							retry = false;
							request.getRespThreadHandler().post(
									new ProcessErrorCaller(request, e));
						} else {
							retry = true;
							int retries = request.getRetries();
							if (retries > 0) {
								request.setRetries(retries - 1);
							} else {
								retry = false;
								request.setState(AsyncHttpRequest.State.ERROR);
								request.getRespThreadHandler().post(
										new ProcessErrorCaller(request, e));
							}
						}
					}
					if (retry) {
						if (!(e instanceof SilentRetryException)) {
							Log.w(LOGTAG, "Request failed and will be retried",
									e);
						}
						// The request is re-queued at the tail and skips the NEW-state check. It
						// keeps its priority and queues behind requests of equal priority.
						execute(request, false);
					}
				}
			} else {
				/*
				 * data was cached, process data and send back to caller but
				 * does not requeue
				 */
				request.setState(AsyncHttpRequest.State.PROCESSING);
				Object processedResp;
				try {
					processedResp = request.getRespProcessor() == null ? null
							: request.getRespProcessor().processResponse(
									request, null, null, cachedData);
				} catch (Exception e) {
					/*
					 * error while processing cache data
					 */
					if (mCache != null) {
						try {
							mCache.delete(request.getHttpRequest()
									.getRequestLine().getUri());
						} catch (Exception e2) {
							// ignore delete error
						}
					}
					request.setState(AsyncHttpRequest.State.ERROR);
					request.getRespThreadHandler().post(
							new ProcessErrorCaller(request, e));
					return;
				}
				request.setState(AsyncHttpRequest.State.FINISHED);
				request.getRespThreadHandler().post(
						new ProcessResponseCaller(request, null, processedResp));
			}
		}
	}
	
	private class ProcessResponseCaller implements Runnable {
		
		private AsyncHttpRequest request;
		private HttpResponse httpResp;
		private Object processedResp;
		
		public ProcessResponseCaller(AsyncHttpRequest request,
				HttpResponse httpResp, Object processedResp) {
			this.request = request;
			this.httpResp = httpResp;
			this.processedResp = processedResp;
		}
		
		@Override
		public void run() {
			// Callbacks posted before shutDown() are dropped if they run after it.
			if (!AsyncHttpClient.this.shutdown) {
				try {
					request.getAsyncRespHandler().handleResponse(request,
							httpResp, processedResp);
				} catch (Exception e) {
					if (request == null || request.isFailureLoggingEnabled()) {
						Log.e(LOGTAG, "Processing response failed", e);
					}
				}
			}
		}
		
	}
	
	private class ProcessErrorCaller implements Runnable {
		
		private AsyncHttpRequest request;
		private Exception exc;
		
		public ProcessErrorCaller(AsyncHttpRequest request, Exception exc) {
			this.request = request;
			this.exc = exc;
		}
		
		@Override
		public void run() {
			if (!AsyncHttpClient.this.shutdown) {
				try {
					request.getAsyncRespHandler().handleError(this.request, exc);
				} catch (Exception e) {
					if (request == null || request.isFailureLoggingEnabled()) {
						Log.e(LOGTAG, "Processing error failed", e);
					}
				}
			}
		}
		
	}
	
	/**
	 * Exception that indicates a "silent" retry. If a failed request is
	 * retried because of this exception, the retry is not logged.
	 */
	public static class SilentRetryException extends Exception {
		
		private static final long serialVersionUID = 1L;
		
	}
	
	private final static String LOGTAG = "map";
	private LinkedList<AsyncHttpRequest> queue;
	private boolean queueNeedsSorting = false;
	private HttpClient httpClient;
	private Cache mCache;
	private Comparator<AsyncHttpRequest> prioComparator;
	private LoadingThread[] loadingThreadArr;
	private boolean shutdown;
	
	/**
	 * Creates a new instance. This client uses four downloading threads, two
	 * of them for high priority requests only.
	 * 
	 * @param userAgent
	 *            User-Agent that is sent as HTTP header to the server
	 */
	public AsyncHttpClient(String userAgent) {
		this(userAgent, 4, 2);
	}
	
	/**
	 * Creates a new instance.
	 * 
	 * @param userAgent
	 *            User-Agent that is sent as HTTP header to the server
	 * @param threadCount
	 *            maximum concurrent downloads
	 * @param nrOfHighprioThreads
	 *            threads that never download PRIO_LOW requests. This should be
	 *            lower than the totalThreadCount and greater than zero to avoid
	 *            deadlocks for most use cases.
	 */
	public AsyncHttpClient(String userAgent, int threadCount,
			int nrOfHighprioThreads) {
		// At least one thread must accept every priority, otherwise PRIO_LOW requests would never
		// run. A value of zero is allowed.
		if (nrOfHighprioThreads >= threadCount) {
			throw new IllegalArgumentException("highPrioThreadCount (is "
					+ nrOfHighprioThreads
					+ ") must be less than totalThreadCount (is " + threadCount
					+ ")");
		}
		queue = new LinkedList<AsyncHttpRequest>();
		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setUserAgent(httpParams, userAgent);
		HttpProtocolParams.setContentCharset(httpParams, "utf-8");
		HttpConnectionParams.setConnectionTimeout(httpParams, 20 * 1000); // 20 sec
		HttpConnectionParams.setSoTimeout(httpParams, 20 * 1000); // 20 sec
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		registry.register(new Scheme("https", new SNIEnabledSocketFactory(), 443));
		// Only with more than two threads is the per-route connection limit raised to the thread
		// count. Otherwise the library's default per-route limit applies.
		if (threadCount > 2) {
			final int threads = threadCount;
			ConnManagerParams.setMaxConnectionsPerRoute(httpParams,
					new ConnPerRoute() {
						@Override
						public int getMaxForRoute(HttpRoute route) {
							return threads;
						}
					});
		}
		ClientConnectionManager conManager = new ThreadSafeClientConnManager(
				httpParams, registry);
		httpClient = new DefaultHttpClient(conManager, httpParams);
		prioComparator = new Comparator<AsyncHttpRequest>() {
			@Override
			public int compare(AsyncHttpRequest lhs, AsyncHttpRequest rhs) {
				// Higher priority sorts first.
				return rhs.getPriority() - lhs.getPriority();
			}
		};
		loadingThreadArr = new LoadingThread[threadCount];
		for (int i = 0; i < threadCount; i++) {
			// With the defaults (4, 2), loading-1 and loading-2 take only requests with priority
			// >= PRIO_NORMAL. loading-3 and loading-4 take any priority.
			int minPrio = i < nrOfHighprioThreads ? AsyncHttpRequest.PRIO_NORMAL
					: Integer.MIN_VALUE;
			LoadingThread loadingThread = new LoadingThread("loading-"
					+ (i + 1), minPrio);
			loadingThread.start();
			loadingThreadArr[i] = loadingThread;
		}
	}
	
	/**
	 * @return the current number of download-threads
	 */
	public int getTotalThreadCount() {
		return loadingThreadArr.length;
	}
	
	/*
	 * asks the loading threads to stop
	 */
	public void shutDown() {
		// Threads finish the request they are running and then stop. Requests still queued are not
		// executed.
		shutdown = true;
		for (int i = 0; i < loadingThreadArr.length; i++) {
			loadingThreadArr[i].shutDown();
		}
		// Wakes the waiting threads so they see shouldStop without waiting out the 100 s timeout.
		synchronized (queue) {
			queue.notifyAll();
		}
		if (mCache != null) {
			mCache.shutDown();
		}
	}
	
	/**
	 * Gets the Cache for this client.
	 * 
	 * @return the client's Cache. May be null.
	 */
	public Cache getCache() {
		return mCache;
	}
	
	/**
	 * Sets the Cache for this client.
	 * 
	 * @param cache
	 *            the cache, may be null
	 */
	public void setCache(Cache cache) {
		this.mCache = cache;
	}
	
	/**
	 * Asynchronously processes the request and sends the result to the provided
	 * listeners. The AsyncResponseHandler is always called, even if an error
	 * occurs.
	 * 
	 * @param request
	 *            the HTTP request to be queued
	 * @throws IllegalArgumentException
	 *             if request is already queued or finished
	 */
	public void execute(AsyncHttpRequest request) {
		execute(request, true);
	}
	
	/*
	 * If needsNewState is false, the request may be in any state while queueing.
	 * this is done to allow retries of failed requests.
	 */
	private void execute(AsyncHttpRequest request, boolean needsNewState) {
		if (needsNewState && request.getState() != State.NEW) {
			throw new IllegalArgumentException("request is already in use");
		}
		synchronized (queue) {
			queue.add(request);
			request.setState(State.QUEUED);
			// The sort flag is set only when the new tail's priority differs from the previous
			// tail. Appending an equal priority keeps the order sorted. Example: adding 0 to [100,
			// 0] needs no sort, but adding 100 does.
			if (!queueNeedsSorting
					&& queue.size() > 1
					&& request.getPriority() != queue.get(queue.size() - 2)
							.getPriority()) {
				queueNeedsSorting = true;
			}
			// notifyAll rather than notify: a single woken thread might be one that rejects the
			// head request.
			queue.notifyAll();
		}
	}
	
	private void releaseResources(HttpResponse httpResp) {
		if (httpResp != null) {
			HttpEntity entity = httpResp.getEntity();
			if (entity != null) {
				try {
					entity.consumeContent();
				} catch (IOException e) {
				}
			}
		}
	}
}
