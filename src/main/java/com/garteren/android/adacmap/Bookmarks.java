/*
 * Keeps the user's bookmarks, each a JSON object with a name, an optional display name and an
 * address, in a list sorted by name and in a lookup index keyed by address. The constructor loads
 * them from the app-private file bookmarks.json, and saveBookmarks writes them back only after a
 * change. Every add, rename or remove updates the list and index together, then calls
 * bookmarksStructureChanged, which bumps a shared-preferences counter and marks the data dirty.
 */
package com.garteren.android.adacmap;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garteren.android.adacmap.data.AddressSupport;
import com.garteren.android.adacmap.util.AndroidUtil;
import com.garteren.android.map.geometry.Point;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Bookmarks {
	private Context mContext;
	/**
	 * Set by any change and cleared by saveBookmarks; while false, saveBookmarks writes nothing.
	 */
	private boolean mDirty;
	/**
	 * Index-based access uses this list, kept sorted by name after each add or rename, so an index
	 * is only valid until the next change.
	 */
	private ArrayList<JSONObject> mBookmarksArray;
	/**
	 * Holds each key used by exactly one bookmark; a key is in this map or in mBookmarksHashExt,
	 * never both.
	 */
	private HashMap<String, JSONObject> mBookmarksHash;
	/**
	 * Holds keys shared by two or more bookmarks, with all of their bookmarks in one list.
	 */
	private HashMap<String, ArrayList<JSONObject>> mBookmarksHashExt;

	public Bookmarks(Context context) {
		mDirty = false;
		mContext = context;
		mBookmarksHashExt = new HashMap<String, ArrayList<JSONObject>>();

		FileInputStream inputStream;
		try {
			inputStream = context.openFileInput("bookmarks.json");
		} catch (FileNotFoundException e) {
			mBookmarksArray = new ArrayList<JSONObject>();
			mBookmarksHash = new HashMap<String, JSONObject>();
			return;
		}
		try {
			String bookmarksJSONString = IOUtils.toString(inputStream, "UTF-8");
			JSONArray array = new JSONArray(bookmarksJSONString);
			int length = array.length();
			mBookmarksArray = new ArrayList<JSONObject>(length);
			mBookmarksHash = new HashMap<String, JSONObject>(length);
			for (int i = 0; i < length; i++) {
				JSONObject JObject = array.getJSONObject(i);
				mBookmarksArray.add(JObject);
				addBookmarkToBookmarksHash(JObject);
			}
		}
		catch (IOException | JSONException e) {
			mBookmarksArray = new ArrayList<JSONObject>();
			mBookmarksHash = new HashMap<String, JSONObject>();
		}
		finally {
			IOUtils.closeQuietly(inputStream);
		}
	}

	/**
	 * Uses the POI id as key when present; otherwise the Mercator point truncated to whole
	 * numbers, e.g. x=1234.7, y=5678.2 gives "1234_5678", so nearby non-POI addresses can share a
	 * key.
	 */
	private static String keyForAddress(JSONObject address) {
		String key = address.optString("POIID", null);
		if (key == null) {
			Point mercPoint = AddressSupport.mercPointOfAddress(address);
			key = ((long)mercPoint.getX()) + "_" + ((long)mercPoint.getY());
		}
		return key;
	}

	/**
	 * Two nulls are equal. Category and POI id must pass their checks first; if addr1 has both,
	 * that already decides equality, otherwise both coordinate pairs and the label must also
	 * match.
	 */
	private static boolean addressesAreEqual(JSONObject addr1, JSONObject addr2) {
		if (addr1 == null) { return (addr2 == null); }
		if (addr2 == null) { return false; }
		if (!AndroidUtil.stringsAreEqual(addr1, addr2, "POICategory")) { return false; }
		if (!AndroidUtil.stringsAreEqual(addr1, addr2, "POIID")) { return false; }
		if ((addr1.optString("POICategory", null) != null) && (addr1.optString("POIID", null) != null)) { return true; }
		if (!AndroidUtil.numbersAreEqual(addr1, addr2, "Point1_X")) { return false; }
		if (!AndroidUtil.numbersAreEqual(addr1, addr2, "Point1_Y")) { return false; }
		if (!AndroidUtil.numbersAreEqual(addr1, addr2, "Point2_X")) { return false; }
		if (!AndroidUtil.numbersAreEqual(addr1, addr2, "Point2_Y")) { return false; }
		if (!AndroidUtil.stringsAreEqual(addr1, addr2, "Label")) { return false; }
		return true;
	}

	private void addBookmarkToBookmarksHash(JSONObject bookmark) {
		if (bookmark == null) { return; }
		JSONObject addr = bookmark.optJSONObject("address");
		if (addr == null) { return; }
		String key = keyForAddress(addr);
		ArrayList<JSONObject> ext = mBookmarksHashExt.get(key);
		// No collision list yet, so the key is either free or held by one bookmark in
		// mBookmarksHash.
		if (ext == null) {
			// Alles ok, null bedeutet dass es so weit eindeutig ist
			JSONObject bookmarkFound = mBookmarksHash.get(key);
			if (bookmarkFound == null) {
				// Das war wirklich der erste Treffer
				mBookmarksHash.put(key, bookmark);
			} else {
				// Wir haben wirklich eine verschachtelte ArrayList einzuziehen
				mBookmarksHash.remove(key);
				// On a second bookmark with the same key, both move from the single map into a new
				// list, keeping the invariant that a key lives in only one map.
				ext = new ArrayList<JSONObject>(2);
				ext.add(bookmarkFound);
				ext.add(bookmark);
				mBookmarksHashExt.put(key, ext);
			}
		} else {
			// Schon eine verschachtelte ArrayList, bookmark normal hinzufügen
			ext.add(bookmark);
		}
	}

	private void removeBookmarkFromBookmarksHash(JSONObject bookmark) {
		if (bookmark == null) { return; }
		JSONObject addr = bookmark.optJSONObject("address");
		if (addr == null) { return; }
		String key = keyForAddress(addr);
		ArrayList<JSONObject> ext = mBookmarksHashExt.get(key);
		if (ext == null) {
			// Alles ok, null bedeutet dass es so weit eindeutig ist
			mBookmarksHash.remove(key);
		} else {
			// Schon eine verschachtelte ArrayList gefunden, bookmark suchen und entfernen
			int extLen = ext.size();
			for (int i = 0; i < extLen; i++) {
				JSONObject ebookmark = ext.get(i);
				if (addressesAreEqual(ebookmark, bookmark)) {
					// With two entries, (i + 1) % 2 picks the other one (0 gives 1, 1 gives 0),
					// which moves back to the single map because the key is unique again.
					if (extLen == 2) {
						JSONObject otherBookmark = ext.get( (i + 1) % 2 );
						mBookmarksHashExt.remove(key);
						mBookmarksHash.put(key, otherBookmark);
					} else if (extLen == 1) {
						mBookmarksHashExt.remove(key);
					} else {
						ext.remove(i);
					}
					break;
				}
			}
		}
	}

	public int size() {
		return mBookmarksArray.size();
	}

	public JSONObject getBookmarkAtIndex(int index) {
		return mBookmarksArray.get(index);
	}

	/**
	 * For a unique key the stored bookmark is returned without comparing addresses; only colliding
	 * keys are checked entry by entry, and no match there yields null.
	 */
	public JSONObject getBookmarkForAddress(JSONObject address) {
		if (address == null) { return null; }
		String key = Bookmarks.keyForAddress(address);
		ArrayList<JSONObject> ext = mBookmarksHashExt.get(key);
		if (ext == null) {
			return mBookmarksHash.get(key);
		} else {
			for (JSONObject bookmark : ext) {
				if (addressesAreEqual(bookmark.optJSONObject("address"), address)) {
					return bookmark;
				}
			}
			return null;
		}
	}

	/**
	 * Sorts by name with case-sensitive String.compareTo; a bookmark without a name compares as ""
	 * and sorts first.
	 */
	private static Comparator<JSONObject> bookmarksComparator = new Comparator<JSONObject>() {
		public int compare(JSONObject obj1, JSONObject obj2) {
			return obj1.optString("name").compareTo(obj2.optString("name"));
		}
	};

	private void bookmarksStructureChanged() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// The counter starts at 0 when absent and rises by one on each change.
		int bookmarkRef = prefs.getInt("bookmarkRef", 0);
		++bookmarkRef;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("bookmarkRef", bookmarkRef);
		editor.apply();
		mDirty = true;
	}

	public void setNameForBookmarkAtIndex(String name, int index, String displayname) {
		JSONObject bookmark = mBookmarksArray.get(index);
		try {
			bookmark.put("name", name);
			if (displayname == null)
				bookmark.remove("displayName");
			else
				bookmark.put("displayName", displayname);
		} catch (JSONException e) {
			throw new IllegalStateException("Unexpected JSONException", e);
		}
		// Renaming can move the bookmark to another index; the index needs no update because its
		// key comes from the address, not the name.
		Collections.sort(mBookmarksArray, bookmarksComparator);
		bookmarksStructureChanged();
	}

	public void setNameForBookmarkAtIndex(String name, int index) {
		// A null display name removes any display name already stored.
		setNameForBookmarkAtIndex(name, index, null);
	}

	public void removeBookmarkAtIndex(int index) {
		// The index entry must be removed first, while the bookmark is still reachable by index.
		removeBookmarkFromBookmarksHash(mBookmarksArray.get(index));
		mBookmarksArray.remove(index);
		bookmarksStructureChanged();
	}

	public void removeBookmarkForAddress(JSONObject address) {
		if (address == null) { return; }
		int length = mBookmarksArray.size();
		for (int i = 0; i < length; i++) {
			JSONObject bookmark = mBookmarksArray.get(i);
			JSONObject jAddress = bookmark.optJSONObject("address");
			if (jAddress == null) { continue; }
			// Only the first matching bookmark is removed; the loop must stop because removal
			// shifts later indices and makes length stale.
			if (addressesAreEqual(address, jAddress)) {
				removeBookmarkAtIndex(i);
				break;
			}
		}
	}

	public void addBookmark(String name, JSONObject address, String displayname) {
		if (address == null) { return; }
		if (name == null) { name = ""; }
		// Only these seven attributes are copied into the stored address, so extra fields of the
		// caller's object are not saved.
		JSONObject cleanAddress = new JSONObject();
		AndroidUtil.addAttribute(address, cleanAddress, "Point1_X");
		AndroidUtil.addAttribute(address, cleanAddress, "Point1_Y");
		AndroidUtil.addAttribute(address, cleanAddress, "Point2_X");
		AndroidUtil.addAttribute(address, cleanAddress, "Point2_Y");
		AndroidUtil.addAttribute(address, cleanAddress, "POIID");
		AndroidUtil.addAttribute(address, cleanAddress, "POICategory");
		AndroidUtil.addAttribute(address, cleanAddress, "Label");
		JSONObject bookmark = new JSONObject();
		try {
			bookmark.put("name", name);
			if (displayname != null) {
				bookmark.put("displayName", displayname);
			}
			bookmark.put("address", cleanAddress);
		} catch (JSONException e) {
			throw new IllegalStateException("Unexpected JSONException", e);
		}
		// Duplicates are not rejected; an equal address adds a second bookmark and creates a
		// collision list in the index.
		mBookmarksArray.add(bookmark);
		addBookmarkToBookmarksHash(bookmark);
		Collections.sort(mBookmarksArray, bookmarksComparator);
		bookmarksStructureChanged();
	}

	public void addBookmark(String name, JSONObject address) {
		addBookmark(name, address, null);
	}

	public void saveBookmarks()
	{
		if (!mDirty) { return; }
		// The flag is cleared before writing, so a failed open is not tried again until
		// another change sets it; a failed write sets it again.
		mDirty = false;
		FileOutputStream outputStream;
		try {
			// Writing goes to a temporary file so an interrupted write never truncates the
			// existing bookmarks.json.
			outputStream = mContext.openFileOutput("bookmarks.json.tmp", Context.MODE_PRIVATE);
		} catch (FileNotFoundException e) {
			return;
		}
		Iterator<JSONObject>it;
		boolean written = false;
		try {
			JSONArray array = new JSONArray();
			it = mBookmarksArray.iterator();
			while(it.hasNext()) {
				array.put(it.next());
			}
			IOUtils.write(array.toString(), outputStream, "UTF-8");
			written = true;
		} catch (IOException e) {
			mDirty = true;
		}
		finally {
			IOUtils.closeQuietly(outputStream);
		}
		// The temp file replaces the real file only after a complete write; if the rename fails
		// the data stays dirty so a later call retries.
		if (written && !mContext.getFileStreamPath("bookmarks.json.tmp").renameTo(mContext.getFileStreamPath("bookmarks.json"))) {
			mDirty = true;
		}

	}
}
