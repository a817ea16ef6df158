/*
 * Draws the device's position on a mapsforge map as an accuracy circle with a rotating direction
 * marker, and collects location and satellite data for the rest of the app. Fixes come from the
 * Google fused provider through a GoogleApiClient, from the Android gps and network providers, or
 * from both. Each fix goes through onLocationChanged, which stores per-provider values, optionally
 * keeps the better of the new and current fix, moves the marker and circle, may recentre the map,
 * requests a redraw and passes the fix to the listener. Satellite events update the enabled and
 * fixed flags and the satellite counts that getGpsStatusText reads. Call startTracking after the
 * layer has its display model, and stopUpdates or scheduleDisconnect to stop.
 */
package org.prirerel.smartmapsoffline.location;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.Manifest;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.prirerel.smartmapsoffline.R;
import org.prirerel.smartmapsoffline.RotatableMarker;
import org.prirerel.smartmapsoffline.SmartMapsApplication;
import org.prirerel.smartmapsoffline.developer.DevPrefs;
import org.prirerel.smartmapsoffline.util.AppLog;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.model.MapViewPosition;

/**
 * Acts as its own listener for Android fixes, GPS status, Google client connection events, fused
 * fixes and the result of the fused update request, so every callback lands in this one object and
 * updates its shared fields.
 */
public class LocationOverlay extends Layer implements LocationListener,
	GpsStatus.Listener, GoogleApiClient.ConnectionCallbacks,
	GoogleApiClient.OnConnectionFailedListener,
	com.google.android.gms.location.LocationListener, ResultCallback

{

	private final static GraphicFactory GRAPHIC_FACTORY = AndroidGraphicFactory.INSTANCE;
	private final Circle				circle;

	/**
	 * Accuracy of currentLocation in metres, 0 when that fix has none; returned by getAccuracy.
	 */
	private float							accuracy;
	private double							latitude;
	private double							longitude;
	/**
	 * Time of currentLocation in milliseconds; a satellite-status event counts GPS as fixed only
	 * while this is under 10000 ms before the current clock time.
	 */
	private long							lastFixTime;
	private final RotatableMarker			directionMarker;
	private final byte						zoomLevel				= 10;
	private final MapViewPosition			mapPosition;
	private boolean							currentLocationIsCenter;
	private boolean							gpsEnabled;
	private boolean							gpsFixed;
	/**
	 * The constructor's context, cast; receives fixes, provider changes, fallback changes and
	 * satellite updates.
	 */
	private LocationOverlayListener			listener;
	/**
	 * Passed to requestLocationUpdates, so new values take effect only at the next
	 * requestProviderUpdates.
	 */
	private float							minDistance				= 0;
	private long							minTime					= 0;
	private final LocationManager			locationManager;
	/**
	 * Up to ten most recent accuracy samples, oldest first, averaged into averageAccuracy.
	 */
	private List<Float>						recentAccuracies		= new LinkedList<Float>();
	private boolean							gpsStatusTracking;
	private Location						targetLocation;
	/**
	 * Set by startTracking; the next fix clears it and may recentre the map once.
	 */
	private boolean							recenterPending;
	/**
	 * Latest coordinates and accuracy of each provider, 0 until that provider reports, kept apart
	 * from the chosen fix in latitude and longitude.
	 */
	private double							gpsLatitude					= 0;
	private double							gpsLongitude				= 0;
	private float							gpsAccuracy					= 0;										// in
																												// meters
	private double							networkLatitude				= 0;
	private double							networkLongitude			= 0;
	private float							networkAccuracy				= 0;									// in
																												// meters
	private double							fusedLatitude				= 0;
	private double							fusedLongitude				= 0;
	private float							fusedAccuracy				= 0;									// in
																												// meters
	private int								satelliteCount				= 0;
	private int								usedSatelliteCount			= 0;
	private float							averageAccuracy				= 0;									// in
																												// meters
	private int								speedKmh					= 0;									// in
																												// km
																												// /
																												// h
																												// ,
																												// estimated
																												// speed
	private long							updateInterval				= 500;
	/**
	 * Half of updateInterval, 250 ms, worked out once when the object is built; used as the fused
	 * request's fastest interval.
	 */
	private long							fastestInterval				= updateInterval / 2;
	private FusedLocationProviderApi		fusedApi					= LocationServices.FusedLocationApi;
	private long							staleThreshold				= 120000L;							// in
																												// milliseconds
	private long							timeWindow					= 1000L * 60;						// in
																												// milliseconds,
																												// 1
																												// minute
	Context									mContext;
	// Google
	private LocationRequest					locationRequest;
	/**
	 * Built by setupGoogleApi only when Play services reports SUCCESS; scheduleDisconnect's
	 * delayed task sets it back to null.
	 */
	private GoogleApiClient					apiClient;
	/**
	 * While false, draw shows nothing; set by connectGoogleApi and requestProviderUpdates, cleared
	 * by stopUpdates and disconnectGoogleApi.
	 */
	private boolean							updatesRequested;
	/**
	 * True after the Google connection fails or is suspended; the listener hears each change.
	 */
	private boolean							usingFallback;
	private boolean							useGooglePlay;
	/**
	 * When true, startTracking also registers the Android providers and fails if none can be
	 * registered.
	 */
	private boolean							requireProviders;
	/**
	 * The fix shown on the map and given to the listener; with filtering on it is the winner of
	 * chooseBetterLocation.
	 */
	private Location						currentLocation;
	private Location						lastLocation;
	private boolean							filterLocations;
	/**
	 * While true, each fix under 25 m recentres the map, not only the first.
	 */
	private boolean							followLocation;
	/**
	 * From API 24 satellite data comes from GNSS status callbacks (GpsStatus is refused to apps
	 * targeting API 31 and up); they are turned into the GpsStatus events handled below.
	 */
	private GnssStatus						gnssStatus;
	private GnssStatus.Callback				gnssCallback;

	public LocationOverlay(Context context, 
			MapViewPosition position,
			Bitmap directionMarkerBitmap,
			boolean useGoogleLocation, boolean useAndroidLocation) {
		
		// Uses the default paints: a translucent fill and a 2-pixel outline of the same colour,
		// more opaque.
		this(context, 
			position, 
			directionMarkerBitmap, 
			createFillPaint(),
			createStrokePaint(),
			useGoogleLocation,
			useAndroidLocation);
		
		
	
	}
	
	/**
	 * The context must implement LocationOverlayListener. The Google client is only built when
	 * useGoogleLocation is true. The GPS status listener is registered here, before any tracking starts.
	 */
	public LocationOverlay(Context context, 
							MapViewPosition position,
							Bitmap directionMarkerBitmap,
							Paint circleFillPaint,
							Paint circleStrokePaint,
							boolean useGoogleLocation,
							boolean useAndroidLocation) {
		super();

		useGooglePlay = useGoogleLocation;
		requireProviders = useAndroidLocation;
		mContext = context;

		// Read once here, so a later change of the developer setting needs a new overlay.
		filterLocations = DevPrefs.isSmartLocation(context);

		try {
			// A context without the interface fails here, with its name in the message, instead of
			// at the first callback.
			listener = (LocationOverlayListener) context;
		} catch (final ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement LocationOverlayListener");
		}

		mapPosition = position;

		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		// Marker and circle start with no position and a radius of 0; the first fix places them.
		directionMarker = new RotatableMarker(null, directionMarkerBitmap, 0, 0);

		circle = new Circle(null, 0, circleFillPaint, circleStrokePaint);

		if (useGoogleLocation) {
			setupGoogleApi();
		}

		// Satellite status needs fine location; with coarse only there is none.
		if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		// GNSS callbacks are turned into GpsStatus event codes so one handler serves both API
		// paths; the satellite callback keeps the latest GnssStatus for counting, and all run on
		// the main looper.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			gnssCallback = new GnssStatus.Callback() {
				@Override
				public void onStarted() {
					onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
				}

				@Override
				public void onStopped() {
					onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
				}

				@Override
				public void onFirstFix(int ttffMillis) {
					onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
				}

				@Override
				public void onSatelliteStatusChanged(GnssStatus status) {
					gnssStatus = status;
					onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
				}
			};
			locationManager.registerGnssStatusCallback(gnssCallback, new Handler(Looper.getMainLooper()));
		} else {
			// Below API 24 this object is the GpsStatus listener itself.
			locationManager.addGpsStatusListener(this);
		}

	}
	
	/**
	 * Keep a history of accuracy readings to create an accuracy average.
	 */
	private void addAccuracySample(float accuracy) {
		recentAccuracies.add(accuracy);
		// The eleventh sample pushes out the oldest, so the window stays at ten.
		if (recentAccuracies.size() > 10)
			recentAccuracies.remove(0);
		float sum = 0;
		for (float a : recentAccuracies)
			sum += a;
		// Plain mean, e.g. samples 5, 10 and 15 give 10; the list is never empty here since a
		// sample was just added.
		averageAccuracy = sum / recentAccuracies.size();
	}
	
	/**
	 * Builds a mapsforge paint through the Android graphic factory.
	 */
	private static Paint createPaint(int color, int strokeWidth, Style style) {
		Paint paint = GRAPHIC_FACTORY.createPaint();
		paint.setColor(color);
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(style);
		return paint;
	}
	
	/**
	 * Keeps only latitude and longitude; accuracy, bearing and time are dropped.
	 */
	public static LatLong toLatLong(Location location) {
		return new LatLong(location.getLatitude(), location.getLongitude());
	}
	
	private static Paint createFillPaint() {
		// createColor takes alpha first, so this fill has alpha 48 against 160 for the stroke.
		return createPaint(GRAPHIC_FACTORY.createColor(48, 0, 0, 255), 0,
				Style.FILL);
	}
	
	private static Paint createStrokePaint() {
		return createPaint(GRAPHIC_FACTORY.createColor(160, 0, 0, 255), 2,
				Style.STROKE);
	}

	/**
	 * Starts with stopUpdates, which drops earlier Android registrations and also disconnects a
	 * connected Google client, then registers this object for each enabled gps or network provider
	 * with minTime and minDistance. Returns false and leaves updatesRequested false when neither
	 * is enabled.
	 */
	private synchronized boolean requestProviderUpdates() {
		stopUpdates();
		boolean anyProviderRegistered = false;
		List<String> providers = locationManager.getProviders(true);
		for (String provider : providers) {
			// Other enabled providers, such as passive, are skipped.
			if ("gps".equals(provider) || "network".equals(provider))
			{
				locationManager.requestLocationUpdates(provider, minTime, minDistance, this);
				anyProviderRegistered = true;
			}
		}
		updatesRequested = anyProviderRegistered;
		return anyProviderRegistered;
	}
	
	private boolean equalStrings(String str1, String str2) {
		// Null-safe: two nulls match, null and non-null do not.
		return (str1 == null ? str2 == null : str1.equals(str2));
	}
	
	public void setMinDistance(float distance) {
		this.minDistance = distance;
	}
	
	public void setMinTime(long time) {
		this.minTime = time;
	}
	
	public synchronized float bearingBetween(Location startLocation,
			Location endLocation) {
		// Location.bearingTo gives degrees east of true north in -180 to 180, rounded to a whole
		// degree, e.g. 44.6 gives 45.
		return Math.round(startLocation.bearingTo(endLocation));
	}
	
	/**
	 * Logs success, canceled or interrupted at verbose level; a status with a resolution, or none
	 * of these, logs nothing.
	 */
	public void logStatus(Status status) {
		String logStr = "";
		if (status.isSuccess()) {
			logStr = "Success!";
		}
		else if (status.hasResolution()) {
			// No automatic resolution is attempted
			return;
		}

		else if (status.isCanceled()) {
			logStr = "Canceled";
		}
		else if (status.isInterrupted()) {
			logStr = "Interrupted";
		}

		if (!logStr.isEmpty())
			Log.v("LocationOverlay", logStr);

	}
	/**
	 * The Google client connects first; when providers are required, requestProviderUpdates then
	 * runs stopUpdates, which disconnects that client if it is already connected but leaves one
	 * still connecting. Returns false if neither gps nor network is enabled, and then
	 * recenterPending and the display models are left unset.
	 */
	public synchronized boolean startTracking(boolean centerOnFirstFix) {
		connectGoogleApi();

		if (requireProviders)
		{
			if (!requestProviderUpdates())
			{
				return false;
			}
		}

		recenterPending = centerOnFirstFix;
		// The circle and marker take the layer's display model here, so the layer needs it before
		// this call.
		circle.setDisplayModel(displayModel);
		directionMarker.setDisplayModel(displayModel);
		return true;
	}
	
	public synchronized void setFollowLocation(boolean follow) {
		followLocation = follow;
	}
	
	public synchronized void setGpsStatusTracking(boolean status) {
		gpsStatusTracking = status;
	}
	
	public synchronized float distanceBetween(Location start, Location end) {
		// Straight-line distance in metres, rounded, e.g. 12.4 gives 12.
		return Math.round(start.distanceTo(end));
	}
	
	/** Determines whether one Location reading is better than the current Location
	 * fix.
	 *
	 * @param location
	 *            The new Location that you want to evaluate
	 * @param currentBestLocation
	 *            The current Location fix, to which you want to compare the new
	 *            one
	 * @return The better Location object based on recency and accuracy.
	 */
	
	protected Location chooseBetterLocation(Location location,
		Location currentBestLocation) {
		// A new location is always better than no location
		if (currentBestLocation == null)
			return location;
		
		// A null new fix keeps the current one.
		if (location == null)
			return currentBestLocation;
		
		try {
			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			// timeWindow is 60000 ms: a fix 90000 ms newer wins whatever its accuracy, and one
			// 90000 ms older loses.
			boolean isSignificantlyNewer = timeDelta > timeWindow;
			boolean isSignificantlyOlder = timeDelta < -timeWindow;
			boolean isNewer = timeDelta > 0;
			
			// If it's been more than timeWindow since the current location, use
			// the new location
			// because the user has likely moved
			if (isSignificantlyNewer) {
				return location;
				// If the new location is more than timeWindow older, it must be
				// worse
			}
			else if (isSignificantlyOlder) {
				return currentBestLocation;
			}
			
			// Check whether the new location fix is more or less accurate
			int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
					.getAccuracy());
			// The difference is cut to whole metres, so 5.9 m against 5.2 m gives 0 and counts as
			// neither more nor less accurate.
			boolean isLessAccurate = accuracyDelta > 0;
			boolean isMoreAccurate = accuracyDelta < 0;
			// Example: current gps fix 20 m, new gps fix 30 s later at 100 m gives 80, under 160,
			// so the newer same-provider fix wins; had it come from network, the current fix
			// stays.
			boolean isSignificantlyLessAccurate = accuracyDelta > 160;
			
			// Check if the old and new location are from the same provider
			boolean isFromSameProvider = equalStrings(location.getProvider(),
				currentBestLocation.getProvider());
			// Determine location quality using a combination of timeliness and
			// accuracy
			if (isMoreAccurate) {
				return location;
			}
			else if (isNewer && !isLessAccurate) {
				return location;
			}
			else if (isNewer && !isSignificantlyLessAccurate
					&& isFromSameProvider) {
				return location;
			}
			
			return currentBestLocation;
		} catch (Exception e) {
			// Any error while comparing keeps the new fix.
			return location;
		}
	}
	
	@Override
	public synchronized void draw(BoundingBox boundingBox, byte zm,
			Canvas canvas, Point topLeftPoint) {
		// Nothing is drawn until updates are requested; the marker is drawn after the circle so it
		// sits on top.
		if (!updatesRequested)
			return;
		circle.draw(boundingBox, zm, canvas, topLeftPoint);
		directionMarker.draw(boundingBox, zm, canvas, topLeftPoint);
	}
	
	public synchronized void setTargetLocation(Location targetLocation) {
		this.targetLocation = targetLocation;
	}
	
	public synchronized float getAccuracy() {
		return accuracy;
	}
	
	public float getBearing() {
		// Returns 0 when either location is missing.
		if (currentLocation != null && targetLocation != null)
			return bearingBetween(currentLocation, targetLocation);
		else
			return 0;
	}
	
	@Override
	public void onConnected(Bundle bundle) {
		AppLog.verbose("Google onConnected.");
		
		if (usingFallback)
		{
			usingFallback = false;
			listener.onFallbackChanged(false);
		}
		
		try
		{
			// A failed request is ignored and the last location is still read.
			fusedApi.requestLocationUpdates(apiClient, locationRequest, this).setResultCallback(this);
		} catch (Exception e) {}

		Location lastLoc = fusedApi.getLastLocation(apiClient);
		
		if (lastLoc != null)
		{
			currentLocation = lastLoc;
			latitude = lastLoc.getLatitude();
			longitude = lastLoc.getLongitude();
			lastFixTime = lastLoc.getTime();
			accuracy = lastLoc.getAccuracy();
			
			lastLocation = lastLoc;
			fusedAccuracy = lastLoc.getAccuracy();
			fusedLatitude = lastLoc.getLatitude();
			fusedLongitude = lastLoc.getLongitude();
		}
		
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		AppLog.verbose("Google onConnectionFailed. Fall back provider. ConnResult " + result);
		usingFallback = true;
		listener.onFallbackChanged(true);
		requestProviderUpdates();
		
	}
	
	@Override
	public void onConnectionSuspended(int connCause) {
		
		final String cause = (connCause == CAUSE_NETWORK_LOST) ? "Connection lost.  Cause: Network Lost."
				: (connCause == CAUSE_SERVICE_DISCONNECTED) ? "Connection lost.  Reason: Service Disconnected"
						: "";
		AppLog.verbose("Google onConnectionSuspended. " + cause);
		usingFallback = true;
		listener.onFallbackChanged(true);
	}
	
	@Override
	public void onDestroy() {
		// Each start builds a new overlay, so the old one stops listening here.
		directionMarker.onDestroy();
		// Each start builds a new overlay, so the old one stops listening here.
		if (gnssCallback != null) {
			locationManager.unregisterGnssStatusCallback(gnssCallback);
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			locationManager.removeGpsStatusListener(this);
		}
	}

	@Override
	public void onGpsStatusChanged(int event) {

			if (locationManager != null && (event == GpsStatus.GPS_EVENT_STARTED || event == GpsStatus.GPS_EVENT_STOPPED)) {
				listener.onGpsEnabledChanged();
			}

			if (locationManager == null || !gpsStatusTracking)
				return;


			switch (event) {
			case GpsStatus.GPS_EVENT_STARTED:
				gpsEnabled = true;
				gpsFixed = false;
				break;
			case GpsStatus.GPS_EVENT_STOPPED:
				gpsEnabled = false;
				gpsFixed = false;
				break;
			case GpsStatus.GPS_EVENT_FIRST_FIX:
				gpsEnabled = true;
				gpsFixed = true;
				break;
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				gpsEnabled = true;
				// With the last fix 4000 ms ago GPS counts as fixed; at 12000 ms it does not.
				gpsFixed = ((System.currentTimeMillis() - lastFixTime) < 10000);
				break;

			default:
				// Other codes return before counting, with no listener call.
				return;
			}

		int count = 0, used = 0;

		if (gnssCallback != null) {
			// Until the first GNSS satellite update both counts stay 0.
			if (gnssStatus != null) {
				count = gnssStatus.getSatelliteCount();
				for (int i = 0; i < count; i++) {
					if (gnssStatus.usedInFix(i))
						used++;
				}
			}
		} else {
			// Getting the information about satellites
			final GpsStatus status = locationManager.getGpsStatus(null);
			final Iterable<GpsSatellite> satellites = status.getSatellites();
			final Iterator<GpsSatellite> satI = satellites.iterator();

			while (satI.hasNext()) {
				GpsSatellite satellite = satI.next();
				count++;
				if (satellite.usedInFix())
					used++;
			}
		}

		satelliteCount = count;
		usedSatelliteCount = used;

		// Runs for every handled event, not only satellite status.
		listener.onSatellitesUpdated();
	}


	@Override
	public void onLocationChanged(Location loc) {
		if (loc == null)
			return;

			// fused is matched ignoring case, while gps and network must match exactly; other
			// providers only feed the chosen fix.
			if ("fused".equalsIgnoreCase(loc.getProvider()))
			{
				fusedLatitude = loc.getLatitude();
				fusedLongitude = loc.getLongitude();

				if (loc.hasAccuracy())
					fusedAccuracy = loc.getAccuracy();
				else
					fusedAccuracy = 0;
			}

			else if ("gps".equals(loc.getProvider()))
			{
				gpsLatitude = loc.getLatitude();
				gpsLongitude = loc.getLongitude();

				if (loc.hasAccuracy())
					gpsAccuracy = loc.getAccuracy();
				else
					gpsAccuracy = 0;

			}
			else if ("network".equals(loc.getProvider()))
			{
				networkLatitude = loc.getLatitude();
				networkLongitude = loc.getLongitude();

				if (loc.hasAccuracy())
					networkAccuracy = loc.getAccuracy();
				else
					networkAccuracy = 0;

			}

			// With filtering on, the new fix can lose, and then marker, circle and listener get
			// the older fix again.
			if (filterLocations)
				currentLocation = chooseBetterLocation(loc, currentLocation);
			else
				currentLocation = loc;

			try {
				lastFixTime = currentLocation.getTime();
				latitude = currentLocation.getLatitude();
				longitude = currentLocation.getLongitude();

				if (currentLocation.hasAccuracy())
				{
					// The sample is the incoming fix's accuracy even when filtering kept the older
					// fix.
					if (gpsStatusTracking)
						addAccuracySample(loc.getAccuracy());

					accuracy = currentLocation.getAccuracy();
				}
				else
					accuracy = 0;
			}
			catch (Exception e)
			{
				// On any error the raw incoming fix becomes current.
				currentLocation = loc;

			}

			if (gpsStatusTracking) {
				// Converts metres per second to km/h and truncates, e.g. 10 m/s gives 36.
				speedKmh = 0;

				if (currentLocation.hasSpeed())
					speedKmh = (int) (currentLocation.getSpeed() * 3600 / 1000);
				else
					speedKmh = 0;

				listener.onSatellitesUpdated();
			}

			synchronized (this) {

				LatLong locLatLong = toLatLong(currentLocation);

				directionMarker.setLatLong(locLatLong);
				// Sets the field directly as well as through setLatLong.
				directionMarker.latLong = locLatLong;

				// Rotation is the bearing minus 45 degrees, e.g. bearing 90 gives 45; without a
				// bearing the old rotation stays.
				if (currentLocation.hasBearing())
					directionMarker.rotation = -45 + currentLocation
							.getBearing();
				circle.setLatLong(locLatLong);
				// Radius is the accuracy capped at 40 m: 12 gives 12, 65 gives 40, and 0 (no
				// accuracy) also gives 40.
				if (currentLocation.getAccuracy() != 0) {
					if (currentLocation.getAccuracy() < 40)
						circle.setRadius(currentLocation.getAccuracy());
					else
						circle.setRadius(40);
				}
				else
					circle.setRadius(40);

				// If it's the first fix, center the map
				if (recenterPending || followLocation) {
					// Cleared even when the fix is too poor to recentre, so a first fix at 30 m
					// never recentres unless following is on.
					recenterPending = false;
					// A fix with no accuracy reads 0 here and so passes.
					if (currentLocation.getAccuracy() < 25)
						mapPosition.animateTo(locLatLong);
				}

				requestRedraw();
			} // end synchronized this

			// Called outside the lock.
			listener.onLocationChanged(currentLocation);
		
	}
	
	@Override
	public void onProviderDisabled(String provider) {
		// Registers the providers enabled now, which also disconnects a connected Google client
		// through stopUpdates, then tells the listener.
		requestProviderUpdates();
		listener.onProviderDisabled(provider);
	}
	
	@Override
	public void onProviderEnabled(String provider) {
		requestProviderUpdates();
		listener.onProviderEnabled(provider);
	}
	
	@Override
	public void onResult(Result res) {
		// The only result callback set here is the fused update request in onConnected.
		logStatus((Status)res);
		
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
		String msg = "";
		
		switch (status) {
		case LocationProvider.AVAILABLE:
			msg = "Status Changed: GPS Available";
			break;
		
		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			msg = "Location Status Changed: GPS Temporarily Unavailable";
			break;
		case LocationProvider.OUT_OF_SERVICE:
			msg = "Location Status Changed: GPS Out of Service";
			break;
		default:
			return;
		}
		
		Log.d("LocationOverlay", msg);
		
	}

	public float getDistance() {
		// -1 means the current or target location is missing; otherwise whole metres.
		float dist = -1;
		if (currentLocation != null && targetLocation != null)
			dist = distanceBetween(currentLocation, targetLocation);
		
		return dist;
	}
	
	/**
	 * Also disconnects a connected Google client, after the LocationManager updates are removed:
	 * disconnecting clears updatesRequested.
	 */
	public synchronized void stopUpdates() {
		if (updatesRequested)
		{
			updatesRequested = false;
			locationManager.removeUpdates(this);
		}
		// Runs even when no Android updates were registered.
		disconnectGoogleApi();
	}
	
	/**
	 * Disabled comes first; otherwise the average accuracy decides once GPS is fixed or more than
	 * three satellites are used, else the waiting-for-fix text.
	 */
	public String getGpsStatusText() {
		Resources resources = mContext.getResources();
		
		if (!gpsEnabled)
		{
			return resources.getString(R.string.gpsinfo_Status_Disabled);
		}

		if (gpsFixed || usedSatelliteCount > 3)
		{
			// Example: 8 m gives Good, 25 Fair, 60 Bad, 150 Unusable; with no samples yet the
			// average is 0 and gives Good.
			if (averageAccuracy <= 10)
				return resources.getString(R.string.gpsinfo_Status_Good);
			if (averageAccuracy <= 30)
				return resources.getString(R.string.gpsinfo_Status_Fair);
			if (averageAccuracy <= 100)
				return resources.getString(R.string.gpsinfo_Status_Bad);
			else
				return resources.getString(R.string.gpsinfo_Status_Unusable);
		}
		else
			return resources.getString(R.string.gpsinfo_Status_Fix);
	}
	
	public synchronized double getLatitude() {
		return latitude;
	}

	public synchronized double getLongitude() {
		return longitude;
	}

	public synchronized double getGpsLatitude() {
		return gpsLatitude;
	}

	public synchronized double getGpsLongitude() {
		return gpsLongitude;
	}

	public synchronized double getNetworkLatitude() {
		return networkLatitude;
	}

	public synchronized double getNetworkLongitude() {
		return networkLongitude;
	}

	public synchronized double getFusedLatitude() {
		return fusedLatitude;
	}

	public synchronized double getFusedLongitude() {
		return fusedLongitude;
	}

	public synchronized float getGpsAccuracy() {
		return gpsAccuracy;
	}

	public synchronized float getNetworkAccuracy() {
		return networkAccuracy;
	}

	public synchronized float getFusedAccuracy() {
		return fusedAccuracy;
	}

	public synchronized int getSatelliteCount() {
		return satelliteCount;
	}

	public synchronized int getUsedSatelliteCount() {
		return usedSatelliteCount;
	}

	public synchronized int getSpeedKmh() {
		return speedKmh;
	}
	
	/**
	 * Reads system settings rather than LocationManager: before KitKat any allowed-provider text
	 * counts as enabled, from KitKat any mode but OFF; a missing setting gives false.
	 */
	public synchronized boolean isLocationEnabled() {

		ContentResolver cResolver = SmartMapsApplication.getInstance().getContentResolver();

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			// SDK less than KitKat
			String locationProviders = Settings.Secure.getString(cResolver,
					Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

			return !TextUtils.isEmpty(locationProviders);
		} else {
			try {
				return !(Settings.Secure.getInt(cResolver,
					Settings.Secure.LOCATION_MODE) 													== Settings.Secure.LOCATION_MODE_OFF);

			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * Asks for high accuracy every 500 ms and no faster than 250 ms, and reuses an existing
	 * client. When Play services is not available both stay null and connectGoogleApi only sets
	 * updatesRequested.
	 */
	public void setupGoogleApi() {
		int isGoogleAvailable = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(mContext);
		
		if (isGoogleAvailable == ConnectionResult.SUCCESS)
		{
			
			locationRequest = LocationRequest.create();
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			locationRequest.setInterval(updateInterval);
			locationRequest.setFastestInterval(fastestInterval);
			
			if (apiClient == null)
			{
				apiClient = new GoogleApiClient.Builder(mContext)
						.addApi(LocationServices.API)
						.addConnectionCallbacks(this)
						.addOnConnectionFailedListener(this).build();
			}
			
		}
	}
	
	public synchronized boolean isGpsEnabled() {
		if (locationManager != null)
			return locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		else
			return false;
	}
	
	public synchronized boolean isNetworkEnabled() {
		if (locationManager != null)
			return locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		else
			return false;
	
	}
	
	/**
	 * The provider's cached last fix, which may be null.
	 */
	public synchronized Location getLastNetworkLocation() {
		if (locationManager != null)
			return locationManager
				.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		else
			return null;
	}
	
	public synchronized Location getLastGpsLocation() {
		if (locationManager != null)
			return locationManager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		else
			return null;
	}
	
	/**
	 * Removes fused updates now, then two seconds later on a one-thread executor disconnects,
	 * unregisters this object and sets apiClient to null; after that, connectGoogleApi does
	 * nothing until setupGoogleApi builds a new client.
	 */
	public synchronized void scheduleDisconnect()
	{
	
		try {
		
			if (apiClient != null)
			{
				if (apiClient.isConnected() || apiClient.isConnecting()) {
					// Also removes updates while the client is still connecting.
					fusedApi
							.removeLocationUpdates(apiClient, this);
				}
			
				ScheduledExecutorService worker = Executors
						.newScheduledThreadPool(1);
			
				worker.schedule(new Runnable() {

					@Override
					public void run() {
						// Under the overlay's lock, so a synchronized caller never sees the client
						// go null between its check and its use.
						synchronized (LocationOverlay.this) {
							if (apiClient != null) {
								if (apiClient.isConnected()) {
									apiClient.disconnect();
								}
								apiClient
										.unregisterConnectionCallbacks(LocationOverlay.this);
								apiClient
										.unregisterConnectionFailedListener(LocationOverlay.this);
								apiClient = null;
							}
						}
					
					}
				}, 2, TimeUnit.SECONDS);
				// The scheduled disconnect still runs; the pool's thread ends after it.
				worker.shutdown();
			
			}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void connectGoogleApi()
	{
		if (apiClient != null)
		{
			if (!apiClient.isConnected() && !apiClient.isConnecting())
				apiClient.connect();
		}			
		updatesRequested = true;
	}
	
	protected void disconnectGoogleApi()
	{
		if (apiClient != null)
		{
			if (apiClient.isConnected())
			{
				try 
				{
					fusedApi.removeLocationUpdates(apiClient, this);
					apiClient.disconnect();
				}
				catch (Exception e)
				{}
				
			}
			
			updatesRequested = false;
		}
	}

	/**
	 * Implemented by the constructor's context; onSatellitesUpdated fires on satellite events and,
	 * while status tracking is on, on each fix.
	 */
	public interface LocationOverlayListener {
		public void onLocationChanged(Location location);

		public void onProviderEnabled(String p);

		public void onProviderDisabled(String p);

		public void onFallbackChanged(boolean usingFallback);

		public void onSatellitesUpdated();

		public void onGpsEnabledChanged();

	}

}
