package unnamed;

import android.location.Location;

/**
 * RouteStep class
 * For holding a single route step information
 */
public class RouteStep {
    // the name of road on which this step is located
    private String name = "";

    // sign id from graphhopper
    private int sign;

    // location
    private Location location;

    // brief textual representation of this step
    private String text = "";

    // time taken in milliseconds to navigate through this step
    private long timeMillis = 0;

    // the distance traversed through this step
    private double distance = 0;

    /**
     * Time and distance start at zero until they are set; the text field is never set by any shown
     * code.
     */
    public RouteStep(String name, int sign) {
        this.name = name;
        this.sign = sign;
    }

    public String getName() {
        return name;
    }

    /**
     * The route task overwrites this on the final step with the end point's distance.
     */
    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setTime(long timeInMillis) {
        this.timeMillis = timeInMillis;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getTime() {
        return timeMillis;
    }

    public double getDistance() {
        return distance;
    }

    public int getSign() {
        return sign;
    }

    public Location getLocation() {
        return location;
    }
}
