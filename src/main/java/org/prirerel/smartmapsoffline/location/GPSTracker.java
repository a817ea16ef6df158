/*
 * A service that listens for location fixes and draws the travelled path as a line on a map.
 * getLocation checks which providers are enabled, registers this object for network and GPS
 * updates using the minTime and minDistance thresholds, and returns the last cached fix.
 * onLocationChanged appends each sufficiently accurate fix to points, rebuilds the polyline on the
 * first entry of layerManagers and then calls getLocation again. layerManagers must hold at least
 * one entry before the second accepted fix arrives. onBind returns null, so clients cannot bind to
 * it.
 */
package org.prirerel.smartmapsoffline.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.LayerManager;
import org.mapsforge.map.layer.overlay.Polyline;

public class GPSTracker extends Service implements LocationListener {

    // The service is its own context; its base context is attached before any call comes in.
    private Context mContext = this;
    /**
     * Set to true once either provider is enabled; no code here sets it back to false.
     */
    boolean providerAvailable = false;
    boolean gpsEnabled;
    boolean networkEnabled;
    Location lastLocation = null;
    Polyline polyline;
    /**
     * Accepted fixes in arrival order; entries are only added, never removed, and all of them are
     * redrawn on each update.
     */
    List<LatLong> points = new ArrayList<>();
    /**
     * Together with minTime, passed straight to requestLocationUpdates; neither is assigned here,
     * so both keep the default 0.
     */
    private float minDistance;
    private long minTime;
    /**
     * Scales the stroke width: with density 2.0 the path is drawn 8 * 2 = 16 wide.
     */
    float density;

    ArrayList<LayerManager> layerManagers;
    // Storing the latitude of the current location
    double latitude;
    double longitude;
    protected LocationManager locationManager;

    /**
     * The network provider is handled first and GPS second, so when both are enabled lastLocation
     * ends up as the cached GPS fix, which can be null even if a network fix existed. latitude and
     * longitude are only updated from the network fix. Any exception, such as a SecurityException
     * when location permission is missing, is printed, and whatever lastLocation already held is
     * returned.
     */
    public Location getLocation() {
        try {
            locationManager = (LocationManager) this.mContext.getSystemService(LOCATION_SERVICE);
            this.gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            this.networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (this.gpsEnabled || this.networkEnabled) {
                this.providerAvailable = true;
                if (this.networkEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                            this.minTime,
                            this.minDistance, this);
                    if (locationManager != null) {
                        lastLocation = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (lastLocation != null) {
                            latitude = lastLocation.getLatitude();
                            longitude = lastLocation.getLongitude();
                        }
                    }
                }
                // Runs after the network block, so it overwrites lastLocation with the cached GPS
                // fix.
                if (this.gpsEnabled) {
                    locationManager
                            .requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                    this.minTime,
                                    this.minDistance, this);
                    if (locationManager != null) {
                        lastLocation = locationManager
                                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return lastLocation;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * I No need to do anything here, but still i need to implement
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    //when location will change do this
    @Override
    public void onLocationChanged(Location location) {
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        // A fix whose accuracy radius is over 50 m is left out of the path: accuracy 30 is kept,
        // 80 is skipped. getLocation still runs either way.
        if(location.getAccuracy()<=50) {
            points.add(new LatLong(lat, lng));
            // A line needs two points, so the first accepted fix is only stored.
            if (points.size() > 1) {
                if (polyline != null) {
                    // The previous line is removed before the rebuilt one is added; otherwise each
                    // update would stack another copy on the map.
                    layerManagers.get(0).getLayers().remove(polyline);
                }
                Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
                paint.setStyle(Style.STROKE);
                // Alpha 210 out of 255 makes the path slightly see-through.
                paint.setColor(Color.argb(210, 113, 105, 252));
                paint.setStrokeWidth(8 * density);
                polyline = new Polyline(paint, AndroidGraphicFactory.INSTANCE);
                List<LatLong> latLongs = polyline.getLatLongs();
                for (int i = 0; i < points.size(); i++) {
                    latLongs.add(points.get(i));
                }
                layerManagers.get(0).getLayers().add(polyline);
            }
        }
        // Each fix, whether kept or dropped, re-registers for updates and refreshes lastLocation.
        getLocation();
    }
}
