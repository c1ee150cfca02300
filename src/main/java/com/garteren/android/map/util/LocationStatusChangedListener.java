package com.garteren.android.map.util;

/**
 * Listener for location status changes
 */
public interface LocationStatusChangedListener {
	/**
	 * Carries no arguments; implementers must read any state they need themselves.
	 */
	void onLocationStatusChanged();
}
