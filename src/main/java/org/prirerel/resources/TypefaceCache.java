package org.prirerel.resources;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.Log;
import android.util.SparseArray;

import org.prirerel.smartmapsoffline.R;

public class TypefaceCache {
	// SparseArray to remember loaded typefaces
	private static final SparseArray<Typeface> typefaces = new SparseArray<Typeface>(2);

	public static Typeface loadTypeface(Resources resources, int resId) {
		synchronized (typefaces) {
			if (typefaces.indexOfKey(resId) < 0) {
				// A failed load is only logged and leaves no entry, so this call returns null and
				// the next call tries again.
				if (resId == R.string.font_icons) {
					try {
						typefaces.put(resId, Typeface.createFromAsset(resources.getAssets(), "icon-fonts.ttf"));
					} catch (Exception e) {
						Log.e("Typefaces", "Could not get typeface  ", e);
					}
				} else {
					// Ids of zero or below load the icon font file; other ids name the asset in a
					// string resource.
					typefaces.put(resId, Typeface.createFromAsset(resources.getAssets(), 
							resId <= 0 ? "icon-fonts.ttf" : resources.getString(resId)));  
				}
			}
			return typefaces.get(resId);
		}
	}

	/**
	 * Return a Typeface for the given resource id.
	 * 
	 * Calling this method for the first time with a given id will cause font to be loaded from assets and 
	 * subsequent calls with same id parameter will return cached Typeface
	 * 
	 * @param context used to lookup string values from resource id and to access AssetManager
	 * @param resId resource id of string that denotes file name to load the font from
	 */
	public static Typeface getTypeface(Context context, int resId) {
		return loadTypeface(context.getResources(), resId);
	}
}
