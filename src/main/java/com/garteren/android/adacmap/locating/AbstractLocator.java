package com.garteren.android.adacmap.locating;

import android.content.Context;

import com.garteren.android.adacmap.data.AddressSupport;
import com.garteren.android.map.remote.io.JSONRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Search with ForwardLocator / ReverseLocator. To be implemented by subclasses.
 *
 */
public abstract class AbstractLocator implements
		JSONRequest.JSONRequestDelegate {

	/**
	 * Use this to react to search results.
	 */
	public static interface LocatorDelegate {

		/**
		 * Called when locator request has succeeded.
		 *
		 * @param locator
		 *            Locator
		 * @param results
		 *            Search results
		 */
		public void processResult(AbstractLocator locator, JSONObject[] results);

		/**
		 * Called when locator request has failed.
		 *
		 * @param locator
		 *            Locator
		 * @param e
		 *            Exception with error details
		 */
		public void processError(AbstractLocator locator, Exception e);
	}

	/**
	 * Locator exception.
	 */
	public class LocatorException extends Exception {
		private static final long serialVersionUID = 1L;

		public LocatorException() {
			super();
		}

		public LocatorException(String message, Throwable cause) {
			super(message, cause);
		}

		public LocatorException(String message) {
			super(message);
		}

		public LocatorException(Throwable cause) {
			super(cause);
		}
	}

	// Context
	protected Context mContext = null;

	// JSON request
	protected JSONRequest mRequest = null;

	// Search running?
	public boolean isRunning() {
		// True from start() until a result, an error or cancel() clears mRequest.
		return this.mRequest != null;
	}

	// Locator delegate
	protected LocatorDelegate mLocatorDelegate = null;

	public LocatorDelegate getDelegate() {
		return this.mLocatorDelegate;
	}

	public void setDelegate(LocatorDelegate locatorDelegate) {
		this.mLocatorDelegate = locatorDelegate;
	}

	// Don't send Statistics requests for this search?
	private boolean mDontSendStatisticsRequests = false;

	public void setDontSendStatisticsRequests(
			boolean dontSendStatisticsRequests) {
		this.mDontSendStatisticsRequests = dontSendStatisticsRequests;
	}

	public boolean getDontSendStatisticsRequests() {
		return this.mDontSendStatisticsRequests;
	}
	
	// Constructor
	public AbstractLocator(Context context) {
		mContext = context;
	}

    // To be implemented by subclass: create request
    protected abstract void createRequest();

	// To be implemented by subclass: send statistics request
	protected abstract void sendStatisticsRequest();

	// Start search
	public void start() {
		// A running locator cannot be started twice, but once it has finished or been cancelled
		// mRequest is null and start() may be called again.
		if (this.mRequest != null)
			throw new IllegalStateException("Locator already started");

		// Subclasses must assign mRequest here, otherwise the next line throws a
		// NullPointerException.
		this.createRequest();
		// The delegate is set before start() so that every callback reaches this locator.
		this.mRequest.setDelegate(this);
		this.mRequest.start();
	}

	// Cancel search
	public void cancel() {
		// Calling cancel() on a locator that is not running does nothing. No delegate callback
		// follows a cancel.
		if (this.mRequest != null) {
			this.mRequest.cancel();
			this.mRequest = null;
		}
	}

	// Process JSON request result
	@Override
	public void processResult(JSONRequest request, Object result) {

		// Statistics request
		if (!this.mDontSendStatisticsRequests) {
			// The statistics request goes out before the response is checked, so it is also sent
			// for responses that end in processError.
			this.sendStatisticsRequest();
		}

		// Process JSON response
		if (result instanceof JSONArray) {
			JSONArray jsonArray = (JSONArray) result;
			int size = jsonArray.length();
			// Only the first 20 entries are kept. For example, 35 entries give an array of 20.
			if (size > 20)
				size = 20;
			JSONObject[] retArray = new JSONObject[size];
			for (int i = 0; i < size; i++) {
				JSONObject jsonObj = jsonArray.optJSONObject(i);
				// A single invalid entry fails the whole response, and no partial results are
				// delivered.
				if (!AddressSupport.isAddressValid(jsonObj)) {
					this.processError(
							request,
							new AbstractLocator.LocatorException(
									"Server response array has invalid contents"));
					return;
				}
				retArray[i] = jsonObj;
			}

			// mRequest is cleared before the delegate is called, so the delegate may start a new
			// search without start() throwing.
			this.mRequest = null;
			if (this.mLocatorDelegate != null) {
				this.mLocatorDelegate.processResult(this, retArray);
			}
		} else {
			this.processError(request, new AbstractLocator.LocatorException(
					"Server response is not an array"));
		}

	}

	// Process JSON request error
	@Override
	public void processError(JSONRequest request, Exception e) {
		// Cleared first for the same reason as in processResult.
		this.mRequest = null;
		if (this.mLocatorDelegate != null) {
			this.mLocatorDelegate.processError(this, e);
		}
	}

}
