/*
 * Application subclass that sets up process-wide services and offers static helpers for storage
 * checks and emulator detection. The constructor stores the instance for getInstance.
 * attachBaseContext installs multidex before anything else runs. onCreate starts DBFlow and, when
 * the old preferences still hold a download path, migrates them into the database. Analytics
 * trackers are built lazily per TrackerType and cached, while getExternalDirs and isDirWritable
 * let the storage-choosing code probe volumes.
 */
package org.prirerel.smartmapsoffline;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.raizlabs.android.dbflow.config.FlowLog;
import com.raizlabs.android.dbflow.config.FlowManager;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.prirerel.smartmapsoffline.database.LegacyMigration;

public class SmartMapsApplication extends Application {

	public static final String TAG = "SmartMapsApplication";

	public static int launchCount = 0;

	private static Context appContext;

	private static SmartMapsApplication instance;

	public SmartMapsApplication()
	{
		instance = this;
	}

	public static SmartMapsApplication getInstance()
	{
		return instance;
	}

	public enum TrackerType
	{
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER
	}

	/**
	 * Holds one tracker per type, filled on first request and guarded by the synchronized
	 * getTracker.
	 */
	private HashMap<TrackerType, Tracker> trackers = new HashMap<TrackerType, Tracker>();

	public synchronized Tracker getTracker(TrackerType trackerId)
	{
		// A tracker is built only when Play services report SUCCESS. Otherwise nothing is cached
		// and null is returned, so a later call tries again.
		if (!trackers.containsKey(trackerId) && GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS)
		{
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			analytics.setDryRun(false);
			analytics.getLogger().setLogLevel(0);

			Tracker tracker;
			if (trackerId == TrackerType.APP_TRACKER)
			{
				tracker = analytics.newTracker(R.xml.app_tracker);
			}
			else if (trackerId == TrackerType.GLOBAL_TRACKER)
			{
				tracker = analytics.newTracker("UA-XXXXXXXX-X");
			}
			else
			{
				tracker = analytics.newTracker(R.xml.ecommerce_tracker);
			}

			if (tracker != null)
			{
				tracker.enableAutoActivityTracking(true);
				tracker.enableExceptionReporting(true);
				tracker.setSessionTimeout(-1);
			}

			// Whatever newTracker returned is cached, so later calls skip the build.
			trackers.put(trackerId, tracker);
		}
		return trackers.get(trackerId);
	}

	/**
	 * On KITKAT and later, calls Context.getExternalFilesDirs by reflection with an empty type
	 * string. Before KITKAT, or if any reflection step throws, it returns null.
	 */
	public static File[] getExternalDirs(Context ctx)
	{
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				Method method = Context.class.getMethod("getExternalFilesDirs",
						String.class);
				return (File[]) method.invoke(ctx,
						new String());
			}
		}
		catch (NoSuchMethodException e)
		{
		}
		catch (IllegalArgumentException e)
		{
		}
		catch (IllegalAccessException e)
		{
		}
		catch (InvocationTargetException e)
		{
		}
		return null;
	}

	/**
	 * Probes writability by creating a temp file in testDir and deleting it again. Any exception,
	 * such as a missing folder or no permission, gives false.
	 */
	public static boolean isDirWritable(File testDir)
	{
		File tempFile = null;
		try
		{
			tempFile = File.createTempFile("temp", null, testDir);
		}
		catch (Exception e)
		{
		}

		if (tempFile != null && tempFile.exists())
		{
			tempFile.delete();
			return true;
		}

		return false;
	}

	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);
		// MultiDex must be installed here, before onCreate, so classes in secondary dex files can
		// load.
		android.support.multidex.MultiDex.install(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		FlowLog.setMinimumLoggingLevel(FlowLog.Level.V);

		// DBFlow must be initialised before the migration below touches the database.
		FlowManager.init(this);
		// Carries the settings of an older version (SharedPreferences) over into the database.
		if (getSharedPreferences("SMAPS", MODE_PRIVATE).contains("downloadPatch"))
			LegacyMigration.migrateLegacyPreferences(this);

		if (appContext == null) appContext = getApplicationContext();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
        System.out.println("SMART: onLowMemory()");
	}

	@Override
	public void onTerminate()
	{
		super.onTerminate();
		// Android calls onTerminate only in emulated processes, so this cleanup does not run on
		// real devices.
		FlowManager.destroy();
	}

	/**
	 * Heuristic check of Build fields for common emulator markers. It returns true as soon as one
	 * group of checks matches.
	 */
	public static boolean isEmulator()
	{
		boolean isEmulator = Build.FINGERPRINT.startsWith("generic")
				|| Build.FINGERPRINT.startsWith("unknown")
				|| Build.MODEL.contains("google_sdk")
				|| Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for x86")
				|| Build.MANUFACTURER.contains("Genymotion");
		if (isEmulator)
		{
			return true;
		}

		// Counts only when brand and device both start with "generic".
		isEmulator |= (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
		if (isEmulator)
		{
			return true;
		}

		isEmulator |= "google_sdk".equals(Build.PRODUCT);

		return isEmulator;
	}
}
