package unnamed;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.overlay.Polyline;

import java.util.ArrayList;
import java.util.List;

/**
 * RouteInfo class for containing route information
 */
public class RouteInfo {
    // the layer for plotting route information on map
    private Polyline layer;

    // the list of points from route
    private List<LatLong> points = new ArrayList<>();

    // route instruction steps
    private List<RouteStep> steps = new ArrayList<>();

    // start poi
    private Poi start;

    // end poi
    private Poi end;

    // time taken in milliseconds
    private long timeMillis;

    // total distance in meters
    private double distanceMeters;

    // the time taken for this route in human readable text
    private String timeText = "";

    // the distance for this route in human readable text
    private String distanceText;

    // the vehicle type for this route e.g. car, bike etc
    private String vehicle;

    // the weighting scheme for this route
    private String weighting;

    // the algorithm to use for this route
    private String algorithm;

    public RouteInfo() {
    }

    public Poi getStart() {
        return start;
    }

    /**
     * Only the whole-metre part is shown in the text; fractions are dropped by the int cast.
     * Example: 1234.7 gives "1km 234m", 999.9 gives "999m".
     */
    public void setDistance(double distanceMeters) {
        this.distanceMeters = distanceMeters;
        final int d = (int) this.distanceMeters;
        if (d > 999) {
            final int km = d / 1000;
            final int m = d % 1000;
            this.distanceText = km + "km " + m + "m";
        } else {
            this.distanceText = d + "m";
        }

    }

    /**
     * The text uses whole units, truncating down: 3,725,000 ms gives 62 minutes and so "1hrs 2
     * mins". Exactly 60 seconds shows as "60 secs" and exactly 60 minutes as "60 mins", because
     * both tests are strictly greater than.
     */
    public void setTime(long timeMillis) {
        this.timeMillis = timeMillis;
        int hr;
        final int seconds = (int) (this.timeMillis / 1000);
        if (seconds > 60) {
            final int minutes = (int) (this.timeMillis / (1000 * 60));
            if (minutes > 60) {
                hr = minutes / 60;
                final int mins = minutes % 60;
                this.timeText = hr + "hrs " + mins + " mins";
            } else {
                this.timeText = minutes + " mins";
            }
        } else if (seconds < 1) {
            this.timeText = "approx. 1sec";
        } else {
            this.timeText = seconds + " secs";
        }
        DebugLog.logDebug("==> ", "setDuration: " + this.timeText + "[" + timeMillis + "]");
    }

    public void setLayer(Polyline layer) {
        this.layer = layer;
    }

    public void setVehicle(String vehicle) {
        // A null vehicle is kept as "car", so getVehicle never returns null once this setter has
        // run.
        if (vehicle == null) {
            vehicle = "car";
        }
        this.vehicle = vehicle;
    }

    public void setPoints(List<LatLong> points) {
        this.points = points;
    }

    public void setStart(Poi start) {
        this.start = start;
    }

    public Poi getEnd() {
        return end;
    }

    public void setWeighting(String weighting) {
        // A null weighting is kept as "fastest".
        if (weighting == null) {
            weighting = "fastest";
        }
        this.weighting = weighting;
    }

    public void setEnd(Poi end) {
        this.end = end;
    }

    public Polyline getLayer() {
        return layer;
    }

    public void setAlgorithm(String algorithm) {
        // A null algorithm is kept as "dijkstrabi".
        if (algorithm == null) {
            algorithm = "dijkstrabi";
        }
        this.algorithm = algorithm;
    }

    public List<RouteStep> getSteps() {
        return steps;
    }

    public long getTime() {
        return timeMillis;
    }

    public double getDistance() {
        return distanceMeters;
    }

    public String getDistanceText() {
        return distanceText;
    }

    public String getTimeText() {
        return timeText;
    }

    /**
     * The time is cut to whole seconds before the division, and that division is in long
     * arithmetic. So a time under 1000 ms divides by zero and throws ArithmeticException. Example:
     * 5000 m in 300000 ms is 16.67 m/s, which is 60.0 km/hr.
     */
    public String getSpeedText() {
        double speedMetPerSec = this.distanceMeters / (this.timeMillis / 1000);
        double speedKmPerHr = speedMetPerSec * (3.6);
        double speedKmHR2 = AppUtils.round(speedKmPerHr, 2);

        return speedKmHR2 + "km/hr";
    }

    public String getVehicle() {
        return vehicle;
    }

    public String getWeighting() {
        return weighting;
    }
}
