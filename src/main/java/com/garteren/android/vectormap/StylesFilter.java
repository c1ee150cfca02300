/*
 * Single-method callback handed a styles JSONObject to inspect or change.
 */
package com.garteren.android.vectormap;

import org.json.JSONObject;

public interface StylesFilter
{
	void filterStyles(JSONObject styles);
}
