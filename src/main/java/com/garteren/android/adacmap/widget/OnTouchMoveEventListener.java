/*
 * A callback that receives a CustomListView and a MotionEvent.
 */
package com.garteren.android.adacmap.widget;

import android.view.MotionEvent;

public interface OnTouchMoveEventListener {

	void onTouchMoveEvent(CustomListView listView, MotionEvent event);

}
