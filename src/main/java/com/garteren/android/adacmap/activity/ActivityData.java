/*
 * Passes one object between callers through a static slot that the first read empties, so a second
 * getAndResetActivityData returns null.
 */
package com.garteren.android.adacmap.activity;

public class ActivityData
{
	private static Object mmActivityData = null;
	
	public static void setActivityData(Object activityData)
	{
		mmActivityData = activityData;
	}
	
	public static Object getAndResetActivityData()
	{
		Object activityData = mmActivityData;
		mmActivityData = null;
		
		return activityData;
	}
}
