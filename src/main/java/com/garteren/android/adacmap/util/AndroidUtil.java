package com.garteren.android.adacmap.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.garteren.android.adacmap.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidUtil {
	
	/**
	 * Look up an Android drawable resource by name.
	 * 
	 * @param name The name of the drawable
	 * @return The found resources' ID or -1, if not found.
	 */
	public static int getDrawableIdByName(String name) {
		// Stays -1 when the name is null, has no matching field or the field can't be read.
		// Callers test for -1 rather than for an exception.
		int resId = -1;
		if (name != null) {
			try {
	            // Looks up a static field on the generated R.drawable class, so the name must
	            // match the field name exactly, including case.
	            Field field = R.drawable.class.getDeclaredField(name);
	            resId = field.getInt(null);
	        } catch (NoSuchFieldException e) {
	        } catch (IllegalAccessException e) {
	        }
		}
		return resId;
	}
	
	/**
	 * Get a android resources drawable by file name of image.
	 * 
	 * @param namePrefix Prefix prepended to the resource name
	 * @param fileName Filename of the image at the server
	 * @param res Resources object of the app
	 * @return Found Drawable (null, if not found)
	 */
	public static Drawable getDrawableByFileName(String namePrefix, String fileName, Resources res) {
		Drawable drawable = null;
		if (fileName != null) {
			// try to determine identifier in android resources:
			String loweredFileName = fileName.toLowerCase(Locale.US);
			// Only the text after the last dot is cut off. With prefix "poi_", "Logo.PNG" becomes
			// "poi_logo".
			int lastIndexOfDot = loweredFileName.lastIndexOf(".");
			if (lastIndexOfDot != -1) {
				loweredFileName = loweredFileName.substring(0, lastIndexOfDot);
			}
			String identifier = namePrefix + loweredFileName;
			int resId = getDrawableIdByName(identifier);
			if (resId != -1) {
				// drawable found, retrieve it:
				drawable = res.getDrawable(resId);
			}
		}
		return drawable;
	}
	
	/**
	 * Returns defaultValue when the key is missing or its content isn't valid JSON. A parse error
	 * is only logged.
	 */
	public static JSONObject getJSONObjectFromPrefs(SharedPreferences preferences, String key, JSONObject defaultValue) {
		JSONObject value = defaultValue;
		String jObjString = preferences.getString(key, null);
		if (jObjString != null) {
			try {
				value = new JSONObject(jObjString);
			} catch (JSONException e) {
				Log.e("map", "Parsing JSONObject from preferences key '"+key+"' failed", e);
			}
		}
		return value;
	}
	
	/**
	 * Persist a JSON object to a file.
	 * 
	 * @param jsonObject The object to save.
	 * @param context Context to use for file operations
	 * @param filename Name of file to create or overwrite
	 * @return True if successful, false otherwise
	 */
	public static boolean saveJSONObjectToFile(JSONObject jsonObject, Context context, String filename) {
		boolean ok = true;
		FileOutputStream stream = null;
		try {
			stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
			IOUtils.write(jsonObject.toString(), stream, "UTF-8");
		} catch (FileNotFoundException e) {
			Log.e("map", "Can't save JSON object to file", e);
			ok = false;
		} catch (IOException e) {
			Log.e("map", "Can't save JSON object to file", e);
			ok = false;
		}
		finally {
			// closeQuietly also accepts the null stream left when openFileOutput threw, and the
			// stream is closed before the file is deleted below.
			IOUtils.closeQuietly(stream);
		}
		
		if (!ok) {
			// Removes a partly written file so that loadJSONObjectFromFile never parses a
			// truncated object.
			context.deleteFile(filename);
		}
		
		return ok;
	}
	
	/**
	 * Read a JSON object from a file.
	 * 
	 * @param context context to use for file operations
	 * @param filename name of file to read
	 * @return the loaded JSONObject or null, if could not be read
	 */
	public static JSONObject loadJSONObjectFromFile(Context context, String filename) {
		JSONObject result = null;
		FileInputStream stream = null;
		try {
			// A missing file is an expected case. It returns null without logging, unlike read or
			// parse errors.
			stream = context.openFileInput(filename);
			String jsonAsString = IOUtils.toString(stream, "UTF-8");
			result = new JSONObject(jsonAsString);
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			Log.e("map", "Can't load JSON object from file", e);
		} catch (JSONException e) {
			Log.e("map", "Can't load JSON object from file", e);
		}
		finally {
			IOUtils.closeQuietly(stream);
		}
		return result;
	}
	
	/**
	 * Compare two numeric values from a JSONObject for equality
	 * 
	 * @param o1 Object 1
	 * @param other Object 2
	 * @param attrName Attribute key in object
	 * @return True if both values are missing or equal
	 */
	public static boolean numbersAreEqual(JSONObject o1, JSONObject other, String attrName) {
		// optDouble gives NaN for a missing or non-numeric value, and NaN never equals itself, so
		// that case is handled apart from the comparison. Two missing values count as equal.
		double v0 = o1.optDouble(attrName);
		if (Double.isNaN(v0)) {
			if (!Double.isNaN(other.optDouble(attrName))) {
				return false;
			}
		} else {
			double v1 = other.optDouble(attrName);
			if (Double.isNaN(v1)) {
				return false;
			} else if (v0 != v1) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Compare two strings values from a JSONObject for equality
	 * 
	 * @param o1 Object 1
	 * @param other Object 2
	 * @param attrName Attribute key in object
	 * @return True if both values are missing or equal
	 */
	public static boolean stringsAreEqual(JSONObject o1, JSONObject other, String attrName) {
		// optString turns non-string values into text, so a number 5 and the string "5" compare as
		// equal.
		String s0 = o1.optString(attrName, null);
		if (s0 == null) {
			if (other.optString(attrName, null) != null) {
				return false;
			}
		} else {
			String s1 = other.optString(attrName, null);
			if (s1 == null) {
				return false;
			} else if (!s0.equals(s1)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Add a JSON attribute from a source object to a target object, iff the source object has the attribute
	 * 
	 * @param source Source to get attribute from
	 * @param target Target to put the attribute into
	 * @param key Attribute key
	 */
	public static void addAttribute(JSONObject source, JSONObject target, String key) {
		Object attribute = source.opt(key);
		// opt gives null for a missing key, so the target's existing value for that key is then
		// left untouched.
		if (attribute != null) {
			try {
				target.put(key, attribute);
			} catch (JSONException e) {
				/* Since the key is guaranteed to be non-null, none of the JSONExceptions which could
				 * be emitted by a put operation occur (only key is null and value non-finite float). */ 
				throw new IllegalStateException("Unexpected JSONException", e);
			}
		}
	}
	
	/**
	 * Helper object to swallow touch events, when the are not forwarded in the view hierarchy.
	 * Is used in {@link #swallowTouchEvents(View)}, but could also be registered by any view at will.
	 */
	private static OnTouchListener mmSwallower = new OnTouchListener() {
		// Holds no state, so one shared instance serves every view.
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// We just swallow everything here, no further processing.
			return true;
		}
	};
	
	/**
	 * Inform a view to swallow touch events.
	 * 
	 * @param view The view to set the swallowing touch listener on.
	 */
	public static void swallowTouchEvents(View view) {
		// Replaces any touch listener the view already had.
		view.setOnTouchListener(mmSwallower);
	}
	
	/**
	 * Fade out a view.
	 * 
	 * @param view The view to hide.
	 * @param visibilityAtTheEnd Visibility to set once the animation has ended.
	 */
	public static void hideViewAnimated(final View view, final int visibilityAtTheEnd) {
		// The visibility changes only in onAnimationEnd, so the view keeps its current visibility
		// for the 300 ms of the fade.
		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
		alphaAnimation.setDuration(300);
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				// Nothing to do here
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				// Nothing to do here
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(visibilityAtTheEnd);
			}
		});
		view.startAnimation(alphaAnimation);
	}
	
	/**
	 * Fades out to GONE, so the view also gives up its layout space.
	 */
	public static void hideViewAnimated(final View view) {
		hideViewAnimated(view, View.GONE);
	}
	
	/**
	 * Fade in a view.
	 * 
	 * @param view The view to show.
	 */
	public static void showViewAnimated(final View view) {
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
		alphaAnimation.setDuration(300);
		view.startAnimation(alphaAnimation);
		// Made visible straight after the animation starts, so the view appears from alpha 0 and
		// not at full opacity.
		view.setVisibility(View.VISIBLE);
	}
	
	public static boolean isTablet(Context context) {
		// The mask keeps only the size bits. The size constants rise in order, so both LARGE and
		// XLARGE screens count as tablets.
		int sizeLayout = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return sizeLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Only the listed entities are replaced and any other entity stays as it is. None of the
	 * patterns or replacements use regex special characters, so replaceAll matches them as literal
	 * text. A null html throws.
	 */
	public static String unescapeHTML(String html) {
		html = html.replaceAll("&amp;", "&");
		html = html.replaceAll("&apos;", "'");
		html = html.replaceAll("&uuml;", "ü");
		html = html.replaceAll("&ouml;", "ö");
		html = html.replaceAll("&auml;", "ä");
		html = html.replaceAll("&Uuml;", "Ü");
		html = html.replaceAll("&Ouml;", "Ö");
		html = html.replaceAll("&Auml;", "Ä");
		html = html.replaceAll("&szlig;", "ß");
		html = html.replaceAll("&quot;", "\"");
		html = html.replaceAll("&lt;", "<");
		html = html.replaceAll("&gt;", ">");
		return html;
	}
	
}
