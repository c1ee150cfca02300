/*
 * Common base that keeps the shared context in mContext and requires each manager to implement
 * shutdown(keepLayer).
 */
package com.garteren.android.adacmap.manager;

import com.garteren.android.adacmap.activity.ADACMapsContext;

public abstract class ADACMapsManager {

	protected ADACMapsContext mContext;

	public ADACMapsManager(ADACMapsContext context) {
		mContext = context;
	}
	
	public abstract void shutdown(boolean keepLayer);
}
