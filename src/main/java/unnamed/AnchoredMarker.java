package unnamed;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;

/**
 * <b>Anchored Marker</b>
 * Marker which can be rotated
 */
public class AnchoredMarker extends RotatableMarker {
    private Poi waypoint;

    /**
     * <b>Constructor</b>
     * Constructor for creating an anchored marker
     *
     * @param latLong the lat-lon position of the marker
     * @param pinIcon the marker icon
     * @param anchorX whether the icon is centered horizontally
     * @param anchorY whether the icon is centered vertically
     */
    public AnchoredMarker(LatLong latLong, Bitmap pinIcon, boolean anchorX, boolean anchorY) {
        // Centering on an axis shifts by minus half the icon size. Example: a 48-pixel-wide icon
        // gives offsetX = -24.
        super(latLong, pinIcon, (anchorX ? -pinIcon.getWidth() / 2 : 0), (anchorY ? -pinIcon.getHeight() / 2 : 0));
    }

    public Poi getWaypoint() {
        return waypoint;
    }

    public void setWaypoint(Poi waypoint) {
        this.waypoint = waypoint;
    }

    @Override
    public boolean contains(Point origin, Point point) {
        // The hit area is a fixed 80-pixel radius; it ignores the icon size and the anchoring.
        return origin.distance(point) < 80;
    }

    /**
     * <b>On Waypoint Tap</b>
     * Does nothing by default
     *
     * @param waypoint is the waypoint object
     */
    public void onWaypointTap(Poi waypoint) {

    }

    @Override
    public boolean onTap(LatLong tapPoint, Point layerXY, Point tapXY) {
        // onWaypointTap receives whatever waypoint was set, which may be null.
        if (this.contains(layerXY, tapXY)) {
            onWaypointTap(this.waypoint);
            requestRedraw();
            return true;
        } else {
            return false;
        }
    }
}
