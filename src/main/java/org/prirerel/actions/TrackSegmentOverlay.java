/*
 * Loads a segment's waypoints from the tracks provider into an in-memory point list and draws them
 * as a polyline on the first layer list. The line is tagged with its segment URI and each marker
 * with its kind, so later calls can find and remove their own earlier layers. addMarker reads the
 * start or end point from the list that load fills, and it draws nothing while that list is empty.
 * For a stored track, the start marker also centres the map on itself and stops location
 * following.
 */
package org.prirerel.actions;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;

import java.util.ArrayList;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.LayerManager;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.prirerel.c.SegmentsContract.Waypoints;
import org.prirerel.smartmapsoffline.R;
import org.prirerel.smartmapsoffline.database.SettingsStore;
import org.prirerel.smartmapsoffline.location.LocationOverlay;

/**
 * Draws one track segment (URI tracks/<id>/segments/<sid>) on the first layer manager: violet
 * while it is recorded (trackState 1), black when a stored track is shown (trackState 2). A new
 * load replaces the line drawn earlier for the same segment, a new marker the earlier one of its
 * kind (1 start, 2 end).
 */
public class TrackSegmentOverlay {

    /**
     * A polyline that remembers which segment it draws, so load can find the line for the same URI
     * among all layers.
     */
    private static class SegmentLine extends Polyline {
        final Uri segmentUri;

        SegmentLine(Paint paint, Uri segmentUri) {
            super(paint, AndroidGraphicFactory.INSTANCE);
            this.segmentUri = segmentUri;
        }
    }

    /**
     * A marker tagged with its kind, so addMarker can find the earlier marker of that kind.
     */
    private static class TrackMarker extends Marker {
        final int kind;

        TrackMarker(LatLong latLong, Bitmap bitmap, int kind) {
            super(latLong, bitmap, 0, 0);
            this.kind = kind;
        }
    }

    private final Context context;
    private final Uri segmentUri;
    private final ArrayList<LayerManager> layerManagers;
    private final float density;
    private final int trackState;
    private final MapView mapView;
    private final LocationOverlay locationOverlay;
    /**
     * Filled by load and read by addMarker; both methods share it for the object's lifetime.
     */
    private final ArrayList<LatLong> points = new ArrayList<>();

    public TrackSegmentOverlay(Context context, Uri segmentUri, SettingsStore dataStore,
                         ArrayList<LayerManager> layerManagers, float density, Handler handler,
                         int trackState, MapView mapView, LocationOverlay locationOverlay) {
        this.context = context;
        this.segmentUri = segmentUri;
        this.layerManagers = layerManagers;
        this.density = density;
        this.trackState = trackState;
        this.mapView = mapView;
        this.locationOverlay = locationOverlay;
    }

    public void load() {
        // The waypoints URI is the segment URI plus "/waypoints". The provider orders rows by _id
        // by default, so the points follow recording order.
        Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(segmentUri, "waypoints"),
                new String[]{Waypoints.LATITUDE, Waypoints.LONGITUDE}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                points.add(new LatLong(cursor.getDouble(0), cursor.getDouble(1)));
            }
            cursor.close();
        }

        // Only the first layer manager in the list is drawn on.
        Layers layers = layerManagers.get(0).getLayers();
        for (Layer layer : layers) {
            // Layers are matched by URI equality, so a reload replaces this segment's line instead
            // of stacking a second one.
            if (layer instanceof SegmentLine && ((SegmentLine) layer).segmentUri.equals(segmentUri)) {
                layers.remove(layer);
            }
        }

        Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
        paint.setStyle(Style.STROKE);
        // An alpha of 210 out of 255 leaves the live line slightly see-through. Any trackState
        // other than 1 draws black.
        paint.setColor(trackState == 1 ? Color.argb(210, 113, 105, 252) : Color.BLACK);
        // The width is 8 scaled by screen density; for example, it is 24 pixels at density 3.
        paint.setStrokeWidth(8 * density);
        Polyline line = new SegmentLine(paint, segmentUri);
        line.getLatLongs().addAll(points);
        layers.add(line);
    }

    public void addMarker(int kind) {
        if (points.isEmpty()) {
            return;
        }
        // Kind 1 takes the first point; any other kind takes the last one.
        LatLong latLong = kind == 1 ? points.get(0) : points.get(points.size() - 1);

        Layers layers = layerManagers.get(0).getLayers();
        for (Layer layer : layers) {
            // Markers are matched by kind alone, whatever their segment, so at most one marker of
            // each kind stays in the list.
            if (layer instanceof TrackMarker && ((TrackMarker) layer).kind == kind) {
                layers.remove(layer);
            }
        }
        Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(context.getResources()
                .getDrawable(kind == 1 ? R.drawable.track_start : R.drawable.track_end));
        layers.add(new TrackMarker(latLong, bitmap, kind));

        // A stored track is brought into view; following the own position would move it away.
        if (kind == 1 && trackState == 2) {
            if (locationOverlay != null) {
                locationOverlay.setFollowLocation(false);
            }
            // Only the centre moves; the zoom level is left as it is.
            mapView.getModel().mapViewPosition.setCenter(latLong);
        }
    }
}
