package com.garteren.android.adacmap.routing;

import android.content.Context;

import com.garteren.android.adacmap.GlobalResources;
import com.garteren.android.adacmap.manager.RouteManager;
import com.garteren.android.map.remote.io.JSONRequest;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONObject;

/**
 * Abstract superclass for classes that handle the public transport routing via a servlet, using
 * iTripDirector if necessary to establish the session first.
 */
public abstract class AbstractPTRouter implements JSONRequest.JSONRequestDelegate, Router.RouterDelegate {
	
	/**
	 * The delegate is informed about an error that occurred during routing or about the
	 * successful finish of the routing. Note: there is no indication about the result of the
	 * routing. The result should be requested instead directly from the router instance (e.g. by
	 * using a getter).
	 */
	public static interface PTRouterDelegate {
		public void onError(AbstractPTRouter sender, Exception error);
		/**Called when routing has finished with success. Note that it is possible that no route
		 * was found. That will be reported here too. You should check the result in the routers
		 * respective getter for the result, to find out about that.*/
		public void onSuccess(AbstractPTRouter sender);
	}
	
	protected Context mContext;
	protected RouteManager mRouteManager;
	
	private Router mITRouter;
	private JSONRequest mRequest;
	
	private PTRouterDelegate mDelegate;
	
	/**
	 * Set only while a retry after a session error is pending. A second error in that state is
	 * reported instead of retried, so each request gets at most one session renewal.
	 */
	private Exception mError;
	
	public AbstractPTRouter(Context context, RouteManager routeManager) {
		mContext = context;
		mRouteManager = routeManager;
	}
	
	/**Set the delegate that is automatically informed about any error or about the successful end
	 * of the routing. It will not automatically be thrown away when it's finished, so you should do
	 * that if necessary.*/
	public void setDelegate(PTRouterDelegate delegate) {
		mDelegate = delegate;
	}
	
	/**Cancels a running routing.
	 * After cancelling, no callbacks will be called any longer, so there will be no automatic
	 * cleanup. Make sure to handle that yourself.
	 * Do not use this just to remove the delegate, since it stops the process completely!*/
	public void cancel() {
		if (mITRouter != null) {
			mITRouter.cancel();
		}
		if (mRequest != null) {
			mRequest.cancel();
		}
		mError = null;
	}
	
	/**Start a JSONRequest with the given url. It is your responsibility to make sure that a session
	 * id is in the url, if that is needed.*/
	protected void startRequest(String url) {
		try {
			mRequest = new JSONRequest(
						new URI(url),
						GlobalResources.getGlobalResources().getHttpClient()
					);
			mRequest.setDelegate(this);
			mRequest.start();
			return;
		} catch (URISyntaxException e) {
			// A malformed url is thrown to the caller as an IllegalStateException, not reported to
			// the delegate.
			throw new IllegalStateException("Unexpected URISyntaxException", e);
		}
	}
	
	/**This method has to start the routing (it should finish by calling startRequest() and setting
	 * up a JSONRequest).
	 * It will run either after you started this router or after the session with iTripDirector was
	 * established.*/
	public abstract void startRequest();
	
	// JSONRequestDelegate:
	
	/**Routing is already done at this point.*/
	@Override
	public void processResult(JSONRequest request, Object requestResult) {
		mRequest = null;
		// Clearing mError here lets a later session error trigger a renewal again.
		mError = null;
		
		//tell our delegate about the result
		if (mDelegate != null) {
			mDelegate.onSuccess(this);
		}
	}
	
	@Override
	public void processError(JSONRequest request, Exception error) {
		mRequest = null;
		
		// On the first failure, a PTRouterException whose message starts with "Session" starts a
		// new iTripDirector session and a retry. Any other error, and any error while a retry is
		// pending, goes straight to the delegate.
		if (mError == null) {
			//if this is a Session error, we start a new session and re-try the routing
			if (error instanceof PTRouterException) {
				String message = error.getMessage();
				if (message != null) {
					if (message.startsWith("Session")) {
						mError = error;
						
						//iTrip-Director
						mITRouter = new Router(mContext, false);
						mITRouter.setDelegate(this);
						mITRouter.start();
						
						return;
					}
				}
			}
		} else {
			// Clearing mError here lets the next request use the retry again.
			mError = null;
		}
		
		if (mDelegate != null) {
			mDelegate.onError(this, error);
		}
	}
	
	// RouterDelegate:
	
	@Override
	public void processResult(Router sender, JSONObject result) {
		// optString yields an empty string when "routeID" is missing. That value is still stored
		// as the session id, and startRequest() rebuilds its url with it.
		mRouteManager.setSessionId(result.optString("routeID"));
		mITRouter = null;
		
		// restart the routing itself
		startRequest();
	}

	@Override
	public void processError(Router sender, Exception error) {
		// The cast selects the JSONRequest overload. mError is still set from the session error,
		// so that call clears it and reports this error to the delegate without another retry.
		mITRouter = null;
		
		//tell our delegate about the error
		processError((JSONRequest) null, error);
	}
	
	/**
	 * Inner class, so instances are created from within a router. Only these, with a "Session"
	 * message, cause a retry.
	 */
	public class PTRouterException extends Exception {
		
		PTRouterException() {
			super();
		}
		
		PTRouterException(String string) {
			super(string);
		}
		
	}

}
