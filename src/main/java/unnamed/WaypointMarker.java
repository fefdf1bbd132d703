/*
 * Marker that carries a Poi and hands it to the subclass's onWaypointTap when tapped. A tap counts
 * when it falls within 80 pixels of the marker's screen position, whatever the icon size or
 * rotation.
 */
package unnamed;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;

/**
 * <b>Waypoint marker</b>
 * For a waypoint marker object
 */
public abstract class WaypointMarker extends RotatableMarker {
    private Poi waypoint;

    public WaypointMarker(LatLong geoPoint, Bitmap markerIcon, int offsetX, int offsetY) {
        super(geoPoint, markerIcon, offsetX, offsetY);
    }

    public Poi getWaypoint() {
        return waypoint;
    }

    public void setWaypoint(Poi waypoint) {
        this.waypoint = waypoint;
    }

    @Override
    public boolean contains(Point origin, Point point) {
        return origin.distance(point) < 80;
    }

    public abstract void onWaypointTap(Poi waypoint);

    @Override
    public boolean onTap(LatLong tapPoint, Point layerXY, Point tapXY) {
        if (this.contains(layerXY, tapXY)) {
            onWaypointTap(this.waypoint);
            // Returning true consumes the tap; no redraw is requested here.
            return true;
        } else {
            return false;
        }
    }
}
