/*
 * Reads and writes five developer flags in a private SharedPreferences file named devpref, through
 * static methods that take a Context each time. Getters supply defaults when a key is unset, and
 * each setter writes one flag with a synchronous commit, printing rather than throwing any
 * exception.
 */
package org.prirerel.smartmapsoffline.developer;

import android.content.Context;
import android.content.SharedPreferences;

public class DevPrefs {
	
	public static final String ANDROID_LOCATION = "android_location";
	public static final String GOOGLE_LOCATION = "google_location";
	public static final String SMART_LOCATION = "smart_location";
	public static final String WIDGET_DIRECTION = "widget_direction";
	public static final String WIDGET_DISTANCE = "widget_distance";

	
	
	/**
	 * Looked up by name on each call; any other code using the name devpref, such as a preference
	 * screen, sees the same values.
	 */
	public static SharedPreferences getPrefs(Context ctx) {
		 return ctx.getSharedPreferences("devpref", (Context.MODE_PRIVATE ));
	}
	
	public static boolean isAndroidLocation(Context ctx) {
		// Defaults to false, unlike the other four flags, which default to true when never set.
		return getPrefs(ctx).getBoolean(ANDROID_LOCATION, false);
	}


	@SuppressWarnings("unused")
	public static boolean isGoogleLocation(Context ctx) {
		return getPrefs(ctx).getBoolean(GOOGLE_LOCATION, true);
	}


	@SuppressWarnings("unused")
	public static boolean isSmartLocation(Context ctx) {
		return getPrefs(ctx).getBoolean(SMART_LOCATION, true);
	}

	public static boolean isWidgetDirection(Context ctx) {
		return getPrefs(ctx).getBoolean(WIDGET_DIRECTION, true);
	}
	
	public static boolean isWidgetDistance(Context ctx) {
		return getPrefs(ctx).getBoolean(WIDGET_DISTANCE, true);
	}


	public static void setAndroidLocation(Context context, boolean useAndroid) {
		try {

			SharedPreferences.Editor editor = getPrefs(context).edit();
			editor.putBoolean(DevPrefs.ANDROID_LOCATION, useAndroid);
			// commit writes to disk before returning and blocks the calling thread; its boolean
			// result is ignored.
			editor.commit();
		}
		catch(Exception ex) {
			// The exception is only printed, so a caller gets no sign that the flag was not saved.
			ex.printStackTrace();
		}
	}

	public static void setGoogleLocation(Context context, boolean useGoogle) {

		try {

			SharedPreferences.Editor editor = getPrefs(context).edit();
			editor.putBoolean(DevPrefs.GOOGLE_LOCATION, useGoogle);
			editor.commit();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void setSmartLocation(Context context, boolean smartLocation) {
		try {

			SharedPreferences.Editor editor = getPrefs(context).edit();
			editor.putBoolean(DevPrefs.SMART_LOCATION, smartLocation);
			editor.commit();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void setWidgetDirection(Context context, boolean widgetDirection) {
		try {

			SharedPreferences.Editor editor = getPrefs(context).edit();
			editor.putBoolean(DevPrefs.WIDGET_DIRECTION, widgetDirection);
			editor.commit();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static void setWidgetDistance(Context context, boolean widgetDistance) {
		try {

			SharedPreferences.Editor editor = getPrefs(context).edit();
			editor.putBoolean(DevPrefs.WIDGET_DISTANCE, widgetDistance);
			editor.commit();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

}
