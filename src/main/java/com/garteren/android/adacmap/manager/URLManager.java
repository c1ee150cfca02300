/*
 * Keeps the map of service URLs, starting from three built-in defaults and refreshing it from a
 * remote JSON endpoint. Each result is merged with the defaults and compared with the current map.
 * Only the changed keys go to the registered listeners, and then the next reload is scheduled on
 * the handler. sleep defers a reload that falls due until wakeUp, and the first wakeUp always
 * loads.
 */
package com.garteren.android.adacmap.manager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.garteren.android.adacmap.GlobalResources;
import com.garteren.android.adacmap.Globals;
import com.garteren.android.map.remote.io.JSONRequest;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class URLManager {
	
	/**
	 * Retry delay after a failure until the first load succeeds. After that, every reload, failed
	 * or not, waits RELOAD_INTERVAL.
	 */
	private static final long RELOAD_INTERVAL_INITIAL = 10 * 1000;
	private static final long RELOAD_INTERVAL = 600 * 1000;

    private Context mContext;
    private Handler mHandler;

    private Runnable mLoadURLsRunnable = new Runnable() {
		@Override
		public void run() {
			// A reload that falls due while asleep is remembered, and wakeUp runs it instead.
			if (mSleeping) {
				mLoadURLsOnWake = true;
				return;
			}
			
			loadURLs();
		}
	};

    private JSONRequest mCurrentRequest = null;
    
    private boolean mSleeping = false;
    private boolean mLoadURLsOnWake = true;
    private JSONObject mURLs;
    private boolean mURLsLoaded = false;
    
    private ArrayList<URLsChangedListener> mURLsChangedListeners = new ArrayList<URLsChangedListener>();


	public URLManager(Context context) {
		mContext = context;
		mHandler = new Handler();
		mURLs = fillMissingKeys(new JSONObject());
	}
	
	/**
	 * Works on a copy made through toString, so the argument is left unchanged. It adds a built-in
	 * value for each of the three keys when absent, so mURLs always holds them.
	 */
	private JSONObject fillMissingKeys(JSONObject baseURLs) {
		try {
			JSONObject urls = new JSONObject(baseURLs.toString());
			if (urls.optString("typeahead-service", null) == null) {
				urls.put("typeahead-service", "https://maps.example/MVC/TypeAhead/GetLokationen");
			}
			if (urls.optString("mapcategories-service", null) == null) {
				urls.put("mapcategories-service", "http://127.0.0.1:8110/Categories/Categories.aspx");
			}
			if (urls.optString("inrix-los-service", null) == null) {
				urls.put("inrix-los-service", "https://gateway.example/verkehr/tiles");
			}
			return urls;
		} catch (JSONException e) {
			throw new IllegalStateException("Unexpected JSONException", e);
		}
	}
	
	
	public void shutdown() {
		if (mCurrentRequest != null) {
			mCurrentRequest.cancel();
			mCurrentRequest = null;
		}
		mHandler.removeCallbacks(mLoadURLsRunnable);
	}
	
	public void sleep() {
		mSleeping = true;
	}
	
	public void wakeUp() {
		mSleeping = false;
		if (mLoadURLsOnWake) {
			mLoadURLsOnWake = false;
			loadURLs();
		}
	}
	
	/**
	 * Returns null for a key the current map lacks.
	 */
	public String getString(String key) {
		if (mURLs == null) {
			return null;
		}
		return mURLs.optString(key, null);
	}
	
	/**
	 * Requests the URL map for this app variant, the platform and the installed version name. A
	 * result or an error each posts the next load to the handler, which keeps the reload loop
	 * going.
	 */
	private void loadURLs() {
		System.out.println("-- loading urls");
		
		String mapType = Globals.isGasPriceVersion(mContext) ? "gasprices" : "maps";
		String os = "android";
		String version;
		try {
			version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Unexpected NameNotFoundException", e);
		}

		StringBuilder URLBuilder = new StringBuilder();
		URLBuilder.append("https://maps.example/pages/iphone/urls.ashx");
		URLBuilder.append("?type=").append(mapType);
		URLBuilder.append("&os=").append(os);
		URLBuilder.append("&version=").append(version);
		
		URI urlsURL;
		try {
			urlsURL = new URI(URLBuilder.toString());
		} catch (URISyntaxException e) {
			throw new IllegalStateException("Unexpected URISyntaxException", e);
		}

		GlobalResources globalResources = GlobalResources.getGlobalResources();

		JSONRequest currentRequest = new JSONRequest(urlsURL, globalResources.getHttpClient());
		currentRequest.setSendReferrer(true);
		currentRequest.setDelegate(new JSONRequest.JSONRequestDelegate() {
			@Override
			public void processResult(JSONRequest request, Object result) {
				// A response that is not a JSON object is handled as an error and retried.
				if (!(result instanceof JSONObject)) {
					processError(request, null);
					return;
				}
				
				JSONObject rawURLs = (JSONObject) result;
				JSONObject json = fillMissingKeys(rawURLs);
				
				// determine difference relative to mURLs
				JSONObject difference = new JSONObject();
				try {
					// search for additions and updates
					Iterator<String> keys = json.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						Object newValue = json.get(key);
						if (mURLs == null || !mURLs.has(key) || !newValue.equals(mURLs.get(key))) {
							difference.put(key, newValue);
						}
					}
					// search for removals
					if (mURLs != null) {
						keys = mURLs.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							if (!json.has(key)) {
								difference.put(key, JSONObject.NULL);
							}
						}
					}
				} catch (JSONException e) {
					throw new IllegalStateException("Unexpected JSONException", e);
				}
				
				mCurrentRequest = null;
				mURLs = json;
				mURLsLoaded = true;
				
				// Listeners hear nothing when a reload returns exactly the same map.
				if (difference.length() > 0) {
					notifyURLsChanged(difference);
				}

				mHandler.postDelayed(mLoadURLsRunnable, RELOAD_INTERVAL);
				
				System.out.println("-- urls loaded");
			}
			@Override
			public void processError(JSONRequest request, Exception e) {
				mHandler.postDelayed(mLoadURLsRunnable, !mURLsLoaded ? RELOAD_INTERVAL_INITIAL : RELOAD_INTERVAL);
			}
		});
		// keep the running request so that shutdown() can cancel it
		mCurrentRequest = currentRequest;
		mCurrentRequest.start();
	}
	
	
	
	private void notifyURLsChanged(JSONObject difference) {
		for (URLsChangedListener listener : mURLsChangedListeners) {
			listener.onURLsChanged(difference);
		}
	}
	
	public void addURLsChangedListener(URLsChangedListener listener) {
		// The list accepts duplicates. TrafficWarningManager adds itself on resume and removes
		// itself on pause.
		mURLsChangedListeners.add(listener);
	}
	
	public void removeURLsChangedListener(URLsChangedListener listener) {
		mURLsChangedListeners.remove(listener);
	}
	
	
	
	public interface URLsChangedListener {
		
		public void onURLsChanged(JSONObject URLs);
		
	}
	
}
