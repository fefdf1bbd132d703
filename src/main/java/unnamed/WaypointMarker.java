package unnamed;

/**
 * <b>Waypoint marker</b>
 * For a waypoint marker object
 */
public abstract class WaypointMarker extends RotatableMarker {
    private Poi waypoint;

    public WaypointMarker(GeoPoint geoPoint, MarkerIcon markerIcon, int offsetX, int offsetY) {
        super(geoPoint, markerIcon, offsetX, offsetY);
    }

    public Poi getWaypoint() {
        return waypoint;
    }

    public void setWaypoint(Poi waypoint) {
        this.waypoint = waypoint;
    }

    @Override
    public boolean contains(ScreenPoint origin, ScreenPoint listPoint) {
        // A tap counts as a hit within 80 pixels of the marker origin. This replaces the
        // bitmap-bounds test in RotatableMarker.
        return origin.distance(listPoint) < 80;
    }

    public abstract void onWaypointTap(Poi waypoint);

    @Override
    public boolean onTap(GeoPoint tapPoint, ScreenPoint viewOrigin, ScreenPoint mapPos) {
        if (this.contains(viewOrigin, mapPos)) {
            onWaypointTap(this.waypoint);
            return true;
        } else {
            return false;
        }
    }
}
