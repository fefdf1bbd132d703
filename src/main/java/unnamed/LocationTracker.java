package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.jalvetor.mymap.app.AppInstance;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.android.view.MapView;

/**
 * <b>Location Tracker</b>
 * Used for displaying current location on map with
 * accuracy overlay
 */
public class LocationTracker extends Layer implements LocationListener {
    private static final GraphicFactory graphicFactory = AndroidGraphicFactory.INSTANCE;

    private SharedPreferences preferences;

    /**
     * Location overlay which is rotatable
     * and can be moved around on the map
     */
    public final RotatableMarker locationOverlay;

    // the minimum distance used by the location manager for location updates in meters.
    private float minDistance = 0;

    // the minimum time used by the location manager for location updates in milliseconds.
    private long minTime = 0;

    // indicates if the overlay keeps the current location in the center of the map
    public boolean followLocation = true;

    // indicates if current location has been resolved at least for once
    private boolean initialFix = false;

    // android context to use for this class
    private Context context;

    // the bearing (direction in which we are moving) in degrees
    public float bearing;

    // the map-view on which we are displaying current location information
    private final MapView mapView;

    // overlay for displaying accuracy
    private final Circle accuracyOverlay;

    // the android location manager to use for current location
    private final LocationManager locationManager;

    // is location tracker working
    private boolean tracking;

    /**
     * <b>Creates a LocationTracker which uses default paints
     * for the accuracy circle.</b>
     *
     * @param context The android context to use.
     * @param mapView The MapView on which the LocationTracker should draw.
     * @param marker The Bitmap which is used as location overlay.
     */
    public LocationTracker(Context context, MapView mapView, Bitmap marker) {
        this(context, mapView, marker, defaultFillPaint(), defaultStrokePaint());
    }

    /**
     * <b>Creates a LocationTracker which uses custom paints</b>
     * for the accuracy circle.
     *
     * @param context The android context to use.
     * @param mapView The MapView on which the LocationTracker should draw.
     * @param icon The Bitmap which is used as location overlay.
     * @param circleFill The Paint used for filling the accuracy circle.
     * @param circleStroke The Paint used for stroking the accuracy circle.
     */
    public LocationTracker(Context context, MapView mapView, Bitmap icon, Paint circleFill, Paint circleStroke) {
        super();

        this.context = context;
        this.mapView = mapView;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.locationOverlay = new RotatableMarker(null, icon, 0, 0);
        this.accuracyOverlay = new Circle(null, 0.0f, circleFill, circleStroke);

        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * @return A default fill Paint.
     */
    public static Paint defaultFillPaint() {
        return createPaint(graphicFactory.createColor(48, 51, 181, 229), 0, Style.FILL);
    }

    /**
     * Creates a fill Paint from a color.
     *
     * @param alpha the alpha component of the color.
     * @param red the red component of the color.
     * @param green the green component of the color.
     * @param blue the blue component of the color.
     * @return the created Paint.
     */
    public static Paint fillPaint(int alpha, int red, int green, int blue) {
        return createPaint(graphicFactory.createColor(alpha, red, green, blue), 0, Style.FILL);
    }

    private static Paint createPaint(int color, int strokeWidth, Style style) {
        Paint paint = graphicFactory.createPaint();
        paint.setColor(color);
        paint.setStrokeWidth((float) strokeWidth);
        paint.setStyle(style);
        return paint;
    }

    public static LatLong toLatLong(Location location) {
        return new LatLong(location.getLatitude(), location.getLongitude());
    }

    /**
     * @return A default stroke Paint.
     */
    public static Paint defaultStrokePaint() { return createPaint(graphicFactory.createColor(48, 51, 181, 229), 0, Style.STROKE); }

    /**
     * Creates a stroke Paint from a color.
     *
     * @param alpha the alpha component of the color.
     * @param red the red component of the color.
     * @param green the green component of the color.
     * @param blue the blue component of the color.
     * @return the created Paint.
     */
    public static Paint strokePaint(int alpha, int red, int green, int blue) {
        return createPaint(graphicFactory.createColor(alpha, red, green, blue), 0, Style.STROKE);
    }

    private synchronized boolean startUpdates() {
        // Listeners already registered are removed first, so that calling this again from the
        // provider callbacks does not register them twice.
        stopUpdates();
        boolean success = false;

        // With "location_requests" off (the default), updates are requested as often as possible.
        // With it on, they come at most every 10 s and 10 m.
        if (!this.preferences.getBoolean("location_requests", false)) {
            minTime = 0;
            minDistance = 0;
        } else {
            minTime = 10000;
            minDistance = 10;
        }

        try {
            Location lastKnownLocation = null;

            // With "network_gps" on (the default), both the GPS and network providers are used.
            // Otherwise only GPS is used. When more than one provider qualifies, the last one
            // listed supplies lastKnownLocation.
            if (this.preferences.getBoolean("network_gps", true)) {

                for (String provider : locationManager.getProviders(true)) {
                    if (LocationManager.GPS_PROVIDER.equals(provider)
                            || LocationManager.NETWORK_PROVIDER.equals(provider)) {
                        locationManager.requestLocationUpdates(provider, minTime, minDistance, this);
                        lastKnownLocation = locationManager.getLastKnownLocation(provider);
                        success = true;
                    }
                }

            } else {
                for (String provider : locationManager.getProviders(true)) {
                    if (LocationManager.GPS_PROVIDER.equals(provider)) {
                        locationManager.requestLocationUpdates(provider, minTime, minDistance, this);
                        lastKnownLocation = locationManager.getLastKnownLocation(provider);
                        success = true;
                    }
                }
            }

            if (lastKnownLocation != null) {
                final LatLong currentPos = toLatLong(lastKnownLocation);

                // update information
                AppInstance.saveLocation(lastKnownLocation);

                this.locationOverlay.setLatLong(currentPos);
                this.accuracyOverlay.setLatLong(currentPos);

                // An accuracy of 0 means none is reported, and the circle then falls back to a 100
                // m radius.
                if (lastKnownLocation.getAccuracy() != 0) {
                    accuracyOverlay.setRadius(lastKnownLocation.getAccuracy());
                } else {
                    accuracyOverlay.setRadius(100);
                }

                if (this.followLocation) {
                    this.mapView.getModel().mapViewPosition.setCenter(currentPos);
                }

                requestRedraw();
            }

        } catch (SecurityException exc) {
            UiHelper.showDialog(this.context,
                    "Permission Denied!",
                    "Oops! Can't work with location updates. Permission " +
                            "to access location/gps has not been granted to the application. " +
                            "Please make sure proper permissions are granted.");
        }
        // The tracking flag drives both draw and stopUpdates. It stays false when no provider
        // matched or permission was refused.
        this.tracking = success;
        return success;
    }

    private void broadcastGpsLoader() {
        Intent intent = new Intent();
        intent.setAction("com.jalvetor.mymap.library.map.GPS_LOADER");
        context.sendBroadcast(intent);
    }

    @Override
    public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
        // Nothing is drawn until startUpdates has registered at least one provider.
        if (this.tracking) {
            this.accuracyOverlay.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
            this.locationOverlay.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
        }
    }

    /* Starts location updates and binds the overlays to the display model. */
    public synchronized boolean enable(boolean follow) {
        // The follow argument is not used; following depends on the followLocation field.
        boolean success = startUpdates();
        if (!success) {
            return false;
        }

        accuracyOverlay.setDisplayModel(this.displayModel);
        locationOverlay.setDisplayModel(this.displayModel);

        return true;
    }

    /* Removes all location listeners. */
    public synchronized void stopUpdates() {

        try {
            if (this.tracking) {
                this.tracking = false;
                this.locationManager.removeUpdates(this);
            }

        } catch (SecurityException exc) {
            UiHelper.showDialog(this.context,
                    "Permission Denied!",
                    "Oops! Can't work with location updates. Permission " +
                            "to access location/gps has not been granted to the application. " +
                            "Please make sure the proper permissions are granted.");
        }
    }

    @Override
    public void onDestroy() {
        stopUpdates();
        this.locationOverlay.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        // The broadcast is sent on every fix, outside the lock.
        broadcastGpsLoader();

        synchronized (this) {
            final LatLong currentPos = toLatLong(location);

            // update information
            AppInstance.saveLocation(location);

            this.locationOverlay.setLatLong(currentPos);
            this.accuracyOverlay.setLatLong(currentPos);

            if (location.getAccuracy() != 0) {
                this.accuracyOverlay.setRadius(location.getAccuracy());
            } else {
                this.accuracyOverlay.setRadius(100);
            }

            // This centres and zooms to 18 only on the first fix after followLocation was set, and
            // then clears the flag. Later fixes do not move the map.
            if (this.followLocation) {
                this.followLocation = false;
                this.initialFix = false;
                this.mapView.getModel().mapViewPosition.setCenter(currentPos);
                this.mapView.getModel().mapViewPosition.setZoomLevel((byte) 18, true);
            }

            requestRedraw();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Any change in providers re-runs the whole registration, so the set of providers is
        // chosen again.
        startUpdates();
    }

    @Override
    public void onProviderEnabled(String provider) {
        startUpdates();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // do nothing
    }
}
