package com.garteren.android.adacmap;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class History {
	/**
	 * Writes the whole list as one JSON array to the app-private file history.json, replacing what
	 * was there. It is written to history.json.tmp first and then renamed, so if the file cannot be
	 * opened or written, nothing is saved, the previous list stays and no error reaches the caller.
	 */
	public static void saveHistory(Context context, ArrayList<JSONObject> history) {
		FileOutputStream out = null;

		try {
			out = context.openFileOutput("history.json.tmp", Context.MODE_PRIVATE);
		} catch (FileNotFoundException e) {
			return;
		}

		boolean written = false;
		try {
			JSONArray jsonHistory = new JSONArray();

			for (JSONObject jsonEntry : history) {
				jsonHistory.put(jsonEntry);
			}

			IOUtils.write(jsonHistory.toString(), out, "UTF-8");
			written = true;
		} catch (IOException ex) {
		} finally {
			IOUtils.closeQuietly(out);
		}
		if (written)
			context.getFileStreamPath("history.json.tmp").renameTo(context.getFileStreamPath("history.json"));
	}

	/**
	 * Never returns null. A missing, unreadable or malformed file, or any element that is not a
	 * JSON object, gives an empty list.
	 */
	public static ArrayList<JSONObject> loadHistory(Context context) {
		FileInputStream in = null;

		try {
			in = context.openFileInput("history.json");
		} catch (FileNotFoundException e) {
			return new ArrayList<JSONObject>(0);
		}

		ArrayList<JSONObject> history = null;

		try {
			String historyString = IOUtils.toString(in, "UTF-8");

			JSONArray jsonHistory = new JSONArray(historyString);

			int len = jsonHistory.length();

			history = new ArrayList<JSONObject>(len);

			for (int i = 0; i < len; ++i) {
				history.add(jsonHistory.getJSONObject(i));
			}
		} catch (IOException e) {
			return new ArrayList<JSONObject>(0);
		} catch (JSONException e) {
			return new ArrayList<JSONObject>(0);
		} finally {
			IOUtils.closeQuietly(in);
		}

		return history;
	}
}
