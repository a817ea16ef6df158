package org.prirerel.smartmapsoffline;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.List;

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
 * A layer that shows the current device location on the map.
 */
public class MyLocationLayer extends Layer implements LocationListener {
	/**
	 * Draws an accuracy circle and a rotatable marker at the latest fix from the GPS or network
	 * provider.
	 */
	private static final GraphicFactory GRAPHIC_FACTORY = AndroidGraphicFactory.INSTANCE;

	private final LocationManager locationManager;
	private final RotatableMarker marker;
	private final MapViewPosition position;
	private final Circle circle;
	private Location lastLocation;
	private boolean followLocation;
	private boolean locationEnabled;
	private boolean recenter;

	// minimum distance to notify updates
	private float minDistance = 0.0f;

	// minimum time interval between notifications
	private long minTime = 0;

	/**
	 * Initialize a new layer with the given marker bitmap
	 * and the default accuracy circle paints.
	 *
	 * @param context
	 *            the context whose system service to be retrieved.
	 * @param position
	 *            the map position of the layer.
	 * @param defaultMarker
	 *            the bitmap of the location marker.
	 */
	public MyLocationLayer(Context context, MapViewPosition position, Bitmap defaultMarker) {
		this(context, position, defaultMarker, createFillPaint(), createStrokePaint());
	}

	/**
	 * Initialize a new layer with the given marker bitmap
	 * and accuracy circle paints.
	 *
	 * @param context
	 *            the context whose system service to be retrieved.
	 * @param position
	 *            the map position of the layer.
	 * @param defaultMarker
	 *            the bitmap of the location marker.
	 * @param circleFill the circle fill paint (may be null).
	 * @param circleStroke the circle stroke paint (may be null).
	 */
	public MyLocationLayer(Context context, MapViewPosition position, Bitmap defaultMarker, Paint circleFill, Paint circleStroke) {
		super();

		this.position = position;
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		// Marker and circle start with no position and are shown only after the first fix.
		this.marker = new RotatableMarker(null, defaultMarker, 0, 0);
		this.circle = new Circle(null, 0, circleFill, circleStroke);
	}

	private static Paint createPaint(int color, int strokeWidth, Style style) {
		Paint paint = GRAPHIC_FACTORY.createPaint();
		paint.setColor(color);
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(style);
		return paint;
	}

	public static LatLong toLatLong(Location location) {
		return new LatLong(location.getLatitude(), location.getLongitude());
	}

	private static Paint createFillPaint() {
		// Alpha 48 of 255 gives a mostly transparent blue fill.
		return createPaint(GRAPHIC_FACTORY.createColor(48, 0, 0, 255), 0, Style.FILL);
	}

	private static Paint createStrokePaint() {
		// Alpha 160 blue outline, 2 pixels wide.
		return createPaint(GRAPHIC_FACTORY.createColor(160, 0, 0, 255), 2, Style.STROKE);
	}

	/**
	 * Set the minimum distance to notify updates.
	 * 
	 * @param minDistance
	 *            minimum distance to notify updates
	 *            in meters (defaults to 0 meters).
	 */
	public void setMinDistance(float minDistance) {
		// Takes effect only at the next startUpdates call.
		this.minDistance = minDistance;
	}

	/**
	 * Set the minimum time interval between notifications.
	 * 
	 * @param minTime
	 *            minimum time interval between location updates
	 *            in milliseconds (defaults to 0 milliseconds).
	 */
	public void setMinTime(long minTime) {
		this.minTime = minTime;
	}

	/**
	 * Removes any earlier registration first so the listener is never registered twice. It
	 * registers with every enabled GPS or network provider. locationEnabled becomes true only if
	 * at least one was found.
	 */
	private synchronized boolean startUpdates() {
		stopUpdates();

		boolean success = false;
		List<String> providers = this.locationManager.getProviders(true);
		for (String provider : providers) {
			if (LocationManager.GPS_PROVIDER.equals(provider) || LocationManager.NETWORK_PROVIDER.equals(provider)) {

                this.locationManager.requestLocationUpdates(provider, this.minTime, this.minDistance, this);
				success = true;
			}
		}
		this.locationEnabled = success;

		return success;
	}

	/**
	 * Enables the layer, shows the positioning marker and starts periodic updates.
	 * 
	 * @param center
	 *            if [true] the map will be centered on the first position fix
	 *            when that fix is accurate enough.
	 * 
	 * @return true if a positioning provider (GPS or network)
	 *            was found and the updates were started.
	 */
	public synchronized boolean enableLocation(boolean center) {
		if(!startUpdates()) {
			return false;
		}
		this.followLocation = center;

		// The display model is passed on only after updates start, since draw does nothing until
		// then.
		this.circle.setDisplayModel(displayModel);
		this.marker.setDisplayModel(displayModel);

		return true;
	}

	/**
	 * When set, the map is re-centered on every accurate position fix.
	 */
	public synchronized void setRecenter(boolean recenter) {
		this.recenter = recenter;
	}

	@Override
	public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
		if (!this.locationEnabled) {
			return;
		}

		this.circle.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
		this.marker.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
	}

	/**
	 * Whether location got enabled or not.
	 */
	public synchronized boolean isMyLocationEnabled() {
		return this.locationEnabled;
	}

	@Override
	public void onDestroy() {
		this.marker.onDestroy();
	}

	@Override
	public void onLocationChanged(Location location) {
		// Synchronized with draw so the marker and circle never change in the middle of a frame.
		synchronized (this) {
			this.lastLocation = location;
			LatLong latLong = toLatLong(location);

			this.marker.setLatLong(latLong);
			this.marker.latLong = latLong;
			if (location.hasBearing()) {
				// The marker is drawn 45 degrees behind the bearing, e.g. a bearing of 90 gives a
				// rotation of 45.
				this.marker.rotation = location.getBearing() + -45.0f;
			}

			this.circle.setLatLong(latLong);
			// An accuracy of 0 is treated as unknown and shown as a 40 m circle.
			if(location.getAccuracy() != 0)
	            this.circle.setRadius(location.getAccuracy());
            else
                this.circle.setRadius(40.0f);

			// followLocation is cleared on the first fix even if that fix is not used. A fix
			// counts only under 25 m accuracy, so a first fix at 30 m never centres the map.
			// recenter is never cleared here, so it recentres on every fix under 25 m.
			if (this.followLocation || this.recenter) {
				this.followLocation = false;
				if(location.getAccuracy() < 25)
				    this.position.animateTo(latLong);
			}

			requestRedraw();
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Re-registers against the providers that are currently enabled. If none remain, the layer
		// stops drawing.
		startUpdates();
	}

	@Override
	public void onProviderEnabled(String provider) {
		startUpdates();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// do nothing
	}

	/**
	 * Disables the layer, hides the positioning marker and stops periodic updates.
	 */
	public synchronized void stopUpdates() {
		// The listener is removed only when updates were running. After a startUpdates that found
		// no provider, nothing is registered.
		if (this.locationEnabled) {
			this.locationEnabled = false;
			this.locationManager.removeUpdates(this);
		}

	}
}
