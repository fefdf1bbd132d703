/*
 * Latitude and longitude fixed at construction. Being Serializable, the object can be carried
 * whole from one component to another.
 */
package unnamed;

import java.io.Serializable;

/**
 * A position picked on the map (LocationProviderActivity's "selected_position" extra).
 */
public class SelectedLocation implements Serializable {
    private final double latitude;
    private final double longitude;

    public SelectedLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
