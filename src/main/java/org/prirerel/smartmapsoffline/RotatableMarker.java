/*
 * A mapsforge marker that draws its bitmap turned by the rotation field, in degrees, about the
 * marker's map point. draw projects the stored position to pixels at the current zoom and skips
 * bitmaps wholly off the canvas. It rotates the underlying Android canvas only between save and
 * restore, so later drawing is unaffected.
 */
package org.prirerel.smartmapsoffline;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.overlay.Marker;

public class RotatableMarker extends Marker {

    public float rotation = 0;
    protected float pivotX = 0;
    protected float pivotY = 0;

    private Bitmap bitmap;
    private int horizontalOffset;
    private int verticalOffset;
    public LatLong latLong;

    public RotatableMarker(LatLong latLong, Bitmap bitmap, int horizontalOffset, int verticalOffset) {
        super(latLong, bitmap, horizontalOffset, verticalOffset);
        this.latLong = latLong;
        this.bitmap = bitmap;
        this.horizontalOffset = horizontalOffset;
        this.verticalOffset = verticalOffset;
    }

    @Override
    public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, org.mapsforge.core.graphics.Canvas canvas, Point topLeftPoint) {

        if (this.latLong == null || this.bitmap == null) {
            return;
        }

        // Converts the position to absolute pixels in a world map whose size depends on zoom and
        // tile size. Subtracting topLeftPoint then gives canvas coordinates.
        long mapSize = MercatorProjection.getMapSize(zoomLevel, this.displayModel.getTileSize());
        double pixelX = MercatorProjection.longitudeToPixelX(this.latLong.longitude, mapSize);
        double pixelY = MercatorProjection.latitudeToPixelY(this.latLong.latitude, mapSize);

        int halfBitmapWidth = this.bitmap.getWidth() / 2;
        int halfBitmapHeight = this.bitmap.getHeight() / 2;

        // The bitmap is centred on the point, then shifted by the offsets. A 40 by 40 bitmap with
        // zero offsets at canvas point (100, 200) gets left 80 and top 180.
        int left = (int) (pixelX - topLeftPoint.x - halfBitmapWidth + this.horizontalOffset);
        int top = (int) (pixelY - topLeftPoint.y - halfBitmapHeight + this.verticalOffset);
        int right = left + this.bitmap.getWidth();
        int bottom = top + this.bitmap.getHeight();

        org.mapsforge.core.model.Rectangle bitmapRectangle = new org.mapsforge.core.model.Rectangle(left, top, right, bottom);
        org.mapsforge.core.model.Rectangle canvasRectangle = new org.mapsforge.core.model.Rectangle(0.0D, 0.0D, canvas.getWidth(), canvas.getHeight());

        if (!canvasRectangle.intersects(bitmapRectangle)) {
            return;
        }

        android.graphics.Canvas nativeCanvas = AndroidGraphicFactory.getCanvas(canvas);

        nativeCanvas.save();
        pivotX = (canvas.getWidth() / 2.0f);
        pivotY = (canvas.getHeight() / 2.0f);
        // The pivot is the marker's own canvas point, not the bitmap corner, so a positive
        // rotation turns the icon clockwise in place.
        nativeCanvas.rotate(rotation, (float) (pixelX - topLeftPoint.x), (float) (pixelY - topLeftPoint.y));
        canvas.drawBitmap(this.bitmap, left, top);
        nativeCanvas.restore();
    }
}
