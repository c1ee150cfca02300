/*
 * Loads map symbol bitmaps for a requested screen density. It reads them from a symbols folder
 * under a data directory or, when that directory is null, from the app's assets. getSymbol keeps
 * one name-to-bitmap cache per requested density and holds the instance lock for the whole lookup,
 * so concurrent callers decode each symbol at most once per density.
 */
package com.garteren.android.vectormap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

class LocalSymbolProvider implements VectorRenderer.SymbolProvider
{
	private int[] mmFileDensities = new int[] { 160, 320 };

	private String[] mmFileSuffixes = new String[] { null, "@2x" };

	private Context            mContext;
	private File               mDataPath;
	private HashMap<Integer, HashMap<String, Bitmap>> mDrawablesCache;

	LocalSymbolProvider(Context context, final File dataPath)
	{
		mDrawablesCache= new HashMap<Integer, HashMap<String, Bitmap>>();
		mContext = context;
		mDataPath = dataPath;
	}

	public Bitmap getSymbol(final int density, final String name)
	{
		synchronized(this)
		{
			Bitmap drawable = null;

			HashMap<String, Bitmap> densityCache = mDrawablesCache.get(density);

			if ( densityCache == null )
			{
				densityCache = new HashMap<String, Bitmap>();

				mDrawablesCache.put(density, densityCache);
			}

			if ( !densityCache.containsKey(name) )
			{
				// Picks the smallest symbol density that is >= view density (or the largest available one),
				// then falls back to lower densities if loading fails

				int index = mmFileDensities.length - 1;

				// Densities must be ascending. Example: density 240 stops at once since 160 < 240,
				// keeping index 1 so the @2x file is tried first; density 160 moves to index 0 and
				// tries only the plain file.
				for (int i = index - 1; i >= 0 && mmFileDensities[i] >= density; i--)
				{
					index = i;
				}

				for ( int i = index; i >= 0; i-- )
				{
					try
					{
						final String currentName;

						if ( mmFileSuffixes[i] != null )
						{
							final int lastDotIndex = name.lastIndexOf('.');

							if ( lastDotIndex != -1 )
							{
								currentName = name.substring(0, lastDotIndex)+mmFileSuffixes[i]+name.substring(lastDotIndex);
							}
							else
							{
								continue;
							}
						}
						else
						{
							currentName = name;
						}

						if ( mDataPath != null )
						{
							drawable = BitmapFactory.decodeFile(mDataPath + "/symbols/" + currentName);
						}
						else
						{
							InputStream stream = mContext.getAssets().open("symbols/" + currentName);
							try
							{
								drawable = BitmapFactory.decodeStream(stream);
							}
							finally
							{
								try { stream.close(); } catch (Exception ignore) { }
							}
						}

						// If decoding returns null, this call throws and the empty catch moves on
						// to the next lower density. Tagging the density lets Android scale the
						// bitmap from the density of its file.
						drawable.setDensity(mmFileDensities[i]);

						break;
					}
					catch (Exception e) { }
				}

				// Stored even when null, so a name that failed to load is not retried.
				densityCache.put(name, drawable);
			}
			else
			{
				drawable = densityCache.get(name);
			}

			return drawable;
		}
	}
}
