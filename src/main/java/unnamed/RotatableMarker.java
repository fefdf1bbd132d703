/*
 * Mapsforge marker that draws its bitmap rotated by the rotation field around the marker's
 * projected map point. It keeps its own copies of the bitmap and offsets, which contains() uses
 * for hit testing. setRotation, draw and contains are synchronized on the marker, so a rotation
 * change is never seen half applied during a draw.
 */
package unnamed;

import android.graphics.Canvas;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rectangle;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.overlay.Marker;

/**
 * <b>Rotatable marker</b>
 * Marker class which can be rotated
 */
public class RotatableMarker extends Marker {
    // the base marker icon
    private Bitmap bitmap;

    // the offset in x-direction
    private int offsetX;

    // the offset in y-direction
    private int offsetY;

    // the current rotation in degrees for this marker
    public float rotation = 0;

    public RotatableMarker(LatLong latLong, Bitmap markerIcon, int offsetX, int offsetY) {
        super(latLong, markerIcon, offsetX, offsetY);

        this.bitmap = markerIcon;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /**
     * <b>Set Rotation</b>
     * Rotates the current marker by given degree value
     *
     * @param degrees the angle in degrees
     */
    public synchronized void setRotation(float degrees) {
        // The public field can also be written directly, but only this method asks for a redraw.
        this.rotation = degrees;
        requestRedraw();
    }

    @Override
    public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, org.mapsforge.core.graphics.Canvas canvas, Point topLeftPoint) {
        if (getPosition() != null && getBitmap() != null) {
            // World size in pixels at this zoom; for example a tile size of 256 at zoom 2 gives
            // 1024.
            final long mapSize = MercatorProjection.getMapSize(zoomLevel, displayModel.getTileSize());

            final double pixelX = MercatorProjection.longitudeToPixelX(getPosition().longitude, mapSize);
            final double pixelY = MercatorProjection.latitudeToPixelY(getPosition().latitude, mapSize);
            final int halfWidth = getBitmap().getWidth() / 2;
            final int halfHeight = getBitmap().getHeight() / 2;

            // The icon is centred on the projected point and then shifted by the offsets.
            final int left = (int) (pixelX - topLeftPoint.x - halfWidth + getHorizontalOffset());
            final int top = (int) (pixelY - topLeftPoint.y - halfHeight + getVerticalOffset());
            final int right = left + getBitmap().getWidth();
            final int bottom = top + getBitmap().getHeight();

            Rectangle drawingRect = new Rectangle(left, top, right, bottom);

            Rectangle canvasRect = new Rectangle(0, 0, canvas.getWidth(), canvas.getHeight());

            // The visibility test uses the unrotated rectangle, so a rotated corner may still be
            // clipped near an edge.
            if (canvasRect.intersects(drawingRect)) {

                // Rotation is applied to the native Android canvas behind the Mapsforge canvas, so
                // the wrapped drawBitmap call is rotated too. save and restore keep that rotation
                // from reaching later layers.
                Canvas nativeCanvas = AndroidGraphicFactory.getCanvas(canvas);

                // apply rotation here using canvas
                nativeCanvas.save();
                // The pivot is the projected point without offsets, so an offset icon swings
                // around that point.
                nativeCanvas.rotate(this.rotation,
                        (float) (pixelX - topLeftPoint.x), (float) (pixelY - topLeftPoint.y));
                canvas.drawBitmap(getBitmap(), left, top);
                nativeCanvas.restore();
            }
        }
    }

    @Override
    public synchronized boolean contains(Point origin, Point point) {
        // Unrotated box of bitmap size around origin, shifted by the offsets; width 40 at origin x
        // 100 with offset 0 gives x 80 to 120.
        Rectangle bounds = new Rectangle(
                origin.x - this.bitmap.getWidth() / 2f + this.offsetX,
                origin.y - this.bitmap.getHeight() / 2f + this.offsetY,
                origin.x + this.bitmap.getWidth() / 2f + this.offsetX,
                origin.y + this.bitmap.getHeight() / 2f + this.offsetY
        );
        return bounds.contains(point);
    }
}
