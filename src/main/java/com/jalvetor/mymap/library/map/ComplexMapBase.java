/*
 * Runs a map screen built on a mapsforge MapView inside a navigation drawer, and adds zoom,
 * compass, rotation-gesture and GPS controls around it. Menu clicks, long presses, tap results and
 * heading changes are left to subclasses. onCreate binds the views and loads preferences, then
 * sets up the compass sensor, the map, the location tracker and the GPS controls in that order. A
 * tap becomes a tag lookup in the map data store, and the resulting key/value map goes to
 * onPointsLoaded. Sensor readings, rotation gestures and resets all turn the compass image, the
 * RotateView and the tracker bearing in the same way, and the map centre and zoom are kept in
 * private preferences between runs.
 */
package com.jalvetor.mymap.library.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.jalvetor.mymap.R;
import com.jalvetor.mymap.library.map.view.RotateView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.mapsforge.map.android.view.MapView;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Tag;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.LatLongUtils;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.datastore.PointOfInterest;
import org.mapsforge.map.datastore.Way;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import android.support.v7.app.ActionBarDrawerToggle;
import unnamed.OrientationListener;
import unnamed.RotationDetector;
import unnamed.LocationTracker;
import unnamed.ScreenSetup;
import unnamed.UiHelper;
import unnamed.CustomDialog;

/**
 * Subclasses must implement the four abstract callbacks below; the class is also the
 * RotationListener handed to the RotationDetector built at the end of onCreate.
 */
public abstract class ComplexMapBase extends MapViewTemplate
        implements NavigationView.OnNavigationItemSelectedListener, RotationDetector.RotationListener {

    /**
     * Looked up in onCreate and returned by createMapView, so it must be assigned before initMap
     * or initLocationOverlay run.
     */
    public MapView mapView;
    public LinearLayout titleBar;
    private ImageView compassImage;
    protected View compassLayout;
    private SharedPreferences defaultPrefs;
    private SharedPreferences locationPrefs;
    private OrientationListener compassListener;
    private RotateView rotateView;
    private ImageButton zoomInButton, zoomOutButton;
    private final String locationPrefsName = "location preferences";
    private final String previousLatitudeKey = "previous latitude";
    private final String previousLongitudeKey = "previous longitude";
    private final String previousZoomKey = "previous zoomlevel";
    private final int gpsRequestCode = 121;
    private final String gpsAlertKey = "gps alert enabled";
    private ImageView gpsLoaderView;
    public BottomSheetLayout bottomSheet;
    private ImageButton gpsButton;
    private boolean gpsActive = false;
    /**
     * Recorded once, when initLocationOverlay adds the tracker; it is not recomputed if the layer
     * list changes later.
     */
    public int overlayIndex = 0;
    private boolean gpsDialogShowing = false;
    /**
     * Angle the compass image was last turned to, which is the negative of the map heading; each
     * new animation starts from it. After a map heading of 30 it holds -30.
     */
    private float currentHeading = 0;
    private Timer gpsTimer;
    public LocationTracker locationOverlay;
    protected DrawerLayout drawerLayout;
    protected NavigationView navigationView;
    protected ImageButton drawerToggleButton;
    protected SensorManager sensorManager;
    /**
     * True while sensor readings drive the rotation; applyCompassRotation ignores readings when it
     * is false.
     */
    protected boolean compassEnabled = false;
    /**
     * Set by a rotation gesture so that the next compass tap only resets the heading instead of
     * toggling compass mode.
     */
    protected boolean rotationGestureActive = false;
    /**
     * Start x of the next drawer translation, used only on the pre-Honeycomb path of
     * onDrawerSlide.
     */
    private float lastDrawerOffset = 0;
    /**
     * While true, taps on the map neither draw the highlight circle nor look up tags, though the
     * tap is still reported as handled.
     */
    public boolean overlaysBusy = false;
    private RotationDetector rotationGesture;

    /**
     * Header view 0 holds all eight items, and they share one listener, so they differ only by the
     * view id passed on to onMenuItemClicked. navigationView must already be set, which onCreate
     * does just before calling this.
     */
    private void setupNavigationClicks() {
        View headerView = navigationView.getHeaderView(0);
        LinearLayout navSearch = (LinearLayout) headerView.findViewById(R.id.nav_search);
        LinearLayout navBookmarks = (LinearLayout) headerView.findViewById(R.id.nav_bookmarks);
        LinearLayout navShareCurrentLocation = (LinearLayout) headerView.findViewById(R.id.nav_share_current);
        LinearLayout navAbout = (LinearLayout) headerView.findViewById(R.id.nav_about);
        LinearLayout navSettings = (LinearLayout) headerView.findViewById(R.id.nav_settings);
        LinearLayout navHelp = (LinearLayout) headerView.findViewById(R.id.nav_help);
        LinearLayout navFeedback = (LinearLayout) headerView.findViewById(R.id.nav_feedback);
        LinearLayout navContribute = (LinearLayout) headerView.findViewById(R.id.nav_contribute);
        navSearch.setOnClickListener(navigationClickListener);
        navBookmarks.setOnClickListener(navigationClickListener);
        navShareCurrentLocation.setOnClickListener(navigationClickListener);
        navAbout.setOnClickListener(navigationClickListener);
        navSettings.setOnClickListener(navigationClickListener);
        navHelp.setOnClickListener(navigationClickListener);
        navFeedback.setOnClickListener(navigationClickListener);
        navContribute.setOnClickListener(navigationClickListener);
    }

    private View.OnClickListener navigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The drawer is closed first, so the subclass handler runs while the drawer is already
            // closing.
            drawerLayout.closeDrawer(Gravity.START);
            onMenuItemClicked(v.getId());
        }
    };

    /**
     * onMenuItemClicked receives a header item's view id, onMapLongPressed the long-pressed point,
     * onPointsLoaded the tapped point with its tags (possibly an empty map), and onHeadingChanged
     * the map heading (0 on reset).
     */
    public abstract boolean onMenuItemClicked(int id);
    public abstract void onMapLongPressed(LatLong geoPoint);
    public abstract void onPointsLoaded(LatLong tapPoint, HashMap<String, String> tapDetails);
    public abstract void onHeadingChanged(float heading);

    /**
     * The "zoom_buttons" preference defaults to true, so the buttons are shown unless it is turned
     * off; onCreate and onResume both call this, so a changed setting shows on return.
     */
    private void updateZoomButtons() {
        if (!defaultPrefs.getBoolean("zoom_buttons", true)) {
            zoomInButton.setVisibility(View.INVISIBLE);
            zoomOutButton.setVisibility(View.INVISIBLE);
        }
        else {
            zoomInButton.setVisibility(View.VISIBLE);
            zoomOutButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The centre is stored as decimal strings and the zoom as an int under the keys that
     * initOverlays reads back; commit writes synchronously, so the values are stored before the
     * lifecycle call continues.
     */
    private void saveMapState() {
        LatLong point = mapView.getModel().mapViewPosition.getCenter();
        SharedPreferences.Editor editor = locationPrefs.edit();
        editor.putString(previousLatitudeKey, String.valueOf(point.latitude));
        editor.putString(previousLongitudeKey, String.valueOf(point.longitude));
        editor.putInt(previousZoomKey, mapView.getModel().mapViewPosition.getZoomLevel());
        editor.commit();
    }

    @Override
    protected void onMapInitialized() {
        super.onMapInitialized();

        // Set zoomIn button actions
        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zooming in stops at 20: the step runs only from levels below 20.
                if (mapView.getModel().mapViewPosition.getZoomLevel() < 20) {
                    mapView.getModel().mapViewPosition.zoomIn();
                }
            }
        });

        // Set zoomOut button actions
        zoomOutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Zooming out stops at 5: the step runs only from levels above 5.
                if (mapView.getModel().mapViewPosition.getZoomLevel() > 5) {
                    mapView.getModel().mapViewPosition.zoomOut();
                }
            }
        });

        // Set compassImage button actions
        compassImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A rotation made by gesture is only reset
                if (rotationGestureActive) {
                    rotationGestureActive = false;
                    resetCompassRotation();
                }
                else {
                    // Reset the map if compassEnabled is true(set by compassImage)
                    if (compassEnabled) {
                        resetCompassRotation();
                    }

                    // Look for a magnetic field sensor
                    if (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) == null) {
                        UiHelper.showLongToast(ComplexMapBase.this, "It seems your device isn't equipped with compass. Sorry about that!");
                    }
                    else {


                        // If compassEnabled is true (set by compassImage) Reset the map
                        if (compassEnabled) {
                            resetCompassRotation();
                        }

                        // Set compassEnabled to its alternative
                        compassEnabled = !compassEnabled;

                        // If compassEnabled is true by compassImage: represents the action of compassImage to start rotating the map with change in device's orientation
                        // else stop the orientationListener
                        if (compassEnabled) {
                            // The listener is normally made in onCreate or onResume; this creates
                            // it if it is still missing before starting.
                            if (compassListener == null)
                                initCompassSensor();
                            compassListener.start();
                        }
                        else {
                            // The heading was reset just above, so stopping leaves the map
                            // pointing north.
                            compassListener.stop();
                        }
                    }

                }
            }
        });

    }

    /**
     * Animates the compass image from currentHeading back to 0 over 210 ms, and fillAfter keeps it
     * at 0 when the animation ends. It then clears the RotateView heading, the tracker bearing and
     * marker rotation, redraws, and reports 0 to the subclass. resetGpsButton calls it too, so it
     * also runs on every pause.
     */
    public void resetCompassRotation() {
        RotateAnimation animation = new RotateAnimation(currentHeading, 0,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(210);
        animation.setFillAfter(true);
        compassImage.startAnimation(animation);
        currentHeading = 0;
        rotateView.setHeading(0);
        locationOverlay.bearing = 0;
        locationOverlay.locationOverlay.rotation = 0;
        locationOverlay.requestRedraw();
        onHeadingChanged(0);
        rotateView.postInvalidate();
    }

    @Override
    public void onRotation(RotationDetector rotationDetector) {
        // Gestures are ignored while compass mode is on, so the sensor is then the only source of
        // rotation.
        if (!compassEnabled) {
            rotationGestureActive = true;
            float azimuth = rotationDetector.getAngle();
            azimuth = azimuth/10;
            azimuth = -azimuth + currentHeading;
            // Net result: azimuth = angle/10 - currentHeading, so each event adds a tenth of the
            // detector angle. For example, with currentHeading -30 and angle 100, azimuth = 10 +
            // 30 = 40, and the compass moves from -30 to -40.
            azimuth = -azimuth;

            // The compass image turns opposite to the map heading, from its last angle to
            // -azimuth, in 100 ms steps that keep up with a running gesture.
            RotateAnimation animation = new RotateAnimation(currentHeading, -azimuth,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                    0.5f);
            animation.setDuration(100);
            animation.setFillAfter(true);
            compassImage.startAnimation(animation);

            currentHeading = -azimuth;
            rotateView.setHeading(azimuth);
            locationOverlay.bearing = azimuth;
            locationOverlay.locationOverlay.rotation = azimuth;
            locationOverlay.requestRedraw();
            onHeadingChanged(azimuth);
            rotateView.postInvalidate();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch reaches the detector before normal dispatch, so a rotation is seen even when
        // a child view consumes the touch.
        rotationGesture.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void initOverlays() {
        // Create the tile renderer layer and load the map theme.
        mapLayer = new TileRendererLayer(tileCaches.get(0), getMapDataStore(), mapView.getModel().mapViewPosition, false, true, false, AndroidGraphicFactory.INSTANCE) {
            @Override
            public boolean onLongPress(LatLong geoPoint, org.mapsforge.core.model.Point pivotPixels, org.mapsforge.core.model.Point tapPixels) {
                onMapLongPressed(geoPoint);
                // Returning true marks the long press as handled by this layer.
                return true;
            }

            @Override
            public boolean onTap(final LatLong tapPoint, org.mapsforge.core.model.Point viewPosition, final org.mapsforge.core.model.Point tapPosition) {

                // Show a short-lived circle at tapPosition and collect the tags around it
                showPointsAround(tapPoint, tapPosition);

                return true;
            }
        };

        // The theme comes from the template's createRenderTheme.
        mapLayer.setXmlRenderTheme(createRenderTheme());

        // Add the layer to the layer manager
        mapView.getLayerManager().getLayers().add(mapLayer);

        // Defaults used when nothing valid is stored or reading fails.
        Double previousLat = 27.7005925;
        Double previousLng = 85.3118682;
        int previousZoom = 12;

        if(locationPrefs != null)
        try {
            // 0 is the missing-key default, so a stored zoom of 0 also counts as unset.
            if (locationPrefs.getInt(previousZoomKey, 0) != 0) {
                previousZoom = locationPrefs.getInt(previousZoomKey, 0);
            }

            // An empty string marks a missing value, and both coordinates must be present before
            // either replaces its default.
            if (!(locationPrefs.getString(previousLatitudeKey, "").equals("")) && !(locationPrefs.getString(previousLongitudeKey, "").equals(""))) {
                previousLat = Double.parseDouble(locationPrefs.getString(previousLatitudeKey, ""));
                previousLng = Double.parseDouble(locationPrefs.getString(previousLongitudeKey, ""));
            }
        }
        catch(NullPointerException e) {
            // All three values go back to their defaults together, so a partly read state is never
            // applied.
            Log.d("==>ComplexMapBase","null pointer exception handled " + e.getMessage());
            previousLat = 27.7005925;
            previousLng = 85.3118682;
            previousZoom = 12;
        }


        LatLong previousPoint = new LatLong(previousLat, previousLng);
        // The stored int is cast to byte, the type mapsforge uses for zoom levels.
        mapView.getModel().mapViewPosition.setZoomLevel((byte)previousZoom);
        mapView.getModel().mapViewPosition.setCenter(previousPoint);
    }

    /**
     * Called for each sensor reading. For example, azimuth 90 with currentHeading 0 turns the
     * compass image from 0 to -90 over 200 ms, sets currentHeading to -90, and gives the map and
     * tracker a heading of 90.
     */
    private void applyCompassRotation(float azimuth) {
        if (compassEnabled) {

            RotateAnimation animation = new RotateAnimation(currentHeading, -azimuth,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                    0.5f);
            animation.setDuration(200);
            animation.setRepeatCount(0);
            animation.setFillAfter(true);
            compassImage.startAnimation(animation);

            currentHeading = -azimuth;

            rotateView.setHeading(azimuth);
            locationOverlay.bearing = azimuth;
            locationOverlay.locationOverlay.rotation = azimuth;
            locationOverlay.requestRedraw();
            rotateView.postInvalidate();
            onHeadingChanged(azimuth);
        }
    }

    /**
     * Handles a tap. It briefly shows a circle, gathers the tags of points of interest within a
     * small pixel radius of the tap, falls back to closed ways containing the point if none are
     * found, and passes the result to onPointsLoaded.
     */
    private void showPointsAround(final LatLong touchPoint, final org.mapsforge.core.model.Point tapPosition) {
        if (!overlaysBusy) {
            final Circle circle = new Circle(touchPoint, 10, LocationTracker.fillPaint(30, 51, 176, 229), LocationTracker.strokePaint(30, 51, 176, 229));
            mapView.getLayerManager().getLayers().add(circle);
            // This Timer thread removes the highlight circle after 500 ms and then ends; a new Timer
            // is made on every tap.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mapView.getLayerManager().getLayers().remove(circle);
                    timer.cancel();
                }
            }, 500);
            HashMap<String, String> tagMaps = new HashMap<String, String>();

            // Search radius in screen pixels, 16 scaled by the display factor; with a scale factor
            // of 1.5 it is 24 px.
            float distance = this.mapView.getModel().displayModel.getScaleFactor() * 16;
            // Width of the whole world in pixels at the current zoom, which the pixel conversions
            // below need.
            long mapSize = MercatorProjection.getMapSize(this.mapView.getModel().mapViewPosition.getZoomLevel(), this.mapView.getModel().displayModel.getTileSize());

            double pixelX = MercatorProjection.longitudeToPixelX(touchPoint.longitude, mapSize);
            double pixelY = MercatorProjection.latitudeToPixelY(touchPoint.latitude, mapSize);

            // The square of ±distance around the tap is turned into a tile range. For example,
            // with 256 px tiles, pixelX 1000 and distance 24, x runs from 976 to 1024, that is
            // tiles 3 to 4.
            int tileLeft = MercatorProjection.pixelXToTileX(pixelX - distance, this.mapView.getModel().mapViewPosition.getZoomLevel(), this.mapView.getModel().displayModel.getTileSize());
            int tileRight = MercatorProjection.pixelXToTileX(pixelX + distance, this.mapView.getModel().mapViewPosition.getZoomLevel(), this.mapView.getModel().displayModel.getTileSize());
            int tileTop = MercatorProjection.pixelYToTileY(pixelY - distance, this.mapView.getModel().mapViewPosition.getZoomLevel(), this.mapView.getModel().displayModel.getTileSize());
            int tileBottom = MercatorProjection.pixelYToTileY(pixelY + distance, this.mapView.getModel().mapViewPosition.getZoomLevel(), this.mapView.getModel().displayModel.getTileSize());

            // One query runs per tile, so points are gathered in a set, where points that are
            // equal are kept once.
            Set<PointOfInterest> pointSet = new HashSet<PointOfInterest>();
            for (int tileX = tileLeft; tileX <= tileRight; tileX++) {
                for (int tileY = tileTop; tileY <= tileBottom; tileY++) {
                    // Create tile id
                    Tile tileId = new Tile(tileX, tileY, this.mapView.getModel().mapViewPosition.getZoomLevel(), this.mapView.getModel().displayModel.getTileSize());
                    for (PointOfInterest point : getMapDataStore().readPoiData(tileId).pointOfInterests) {
                        pointSet.add(point);
                    }
                }
            }
            for (PointOfInterest poi : pointSet) {
                // Both the projected point and tapPosition are view pixels, so the test matches
                // the circular radius, edge included.
                double distanceFromTapPoint = mapView.getMapViewProjection().toPixels(poi.position).distance(tapPosition);
                // skip points that are far from the actual touchdown point
                if (!(distanceFromTapPoint > distance)) {
                    for (Tag st : poi.tags) {
                        // Tags from several nearby points share one map, so a repeated key keeps
                        // whichever value set iteration reaches last.
                        tagMaps.put(st.key, st.value);
                    }
                }
            }
            // Ways are searched only when no point tags were found, and only in the one tile that
            // contains the tap.
            if (tagMaps.isEmpty()) {
                // fall back to closed ways containing the touch point
                int tileX = MercatorProjection.longitudeToTileX(touchPoint.longitude, this.mapView.getModel().mapViewPosition.getZoomLevel());
                int tileY = MercatorProjection.latitudeToTileY(touchPoint.latitude, this.mapView.getModel().mapViewPosition.getZoomLevel());

                // Create tile id
                Tile tileId = new Tile(tileX, tileY, this.mapView.getModel().mapViewPosition.getZoomLevel(), this.mapView.getModel().displayModel.getTileSize());
                for (Way way : getMapDataStore().readMapData(tileId).ways) {
                    // Only the first coordinate list of each way is tested, and only if it closes
                    // on itself.
                    if (LatLongUtils.isClosedWay(way.latLongs[0]))
                    {
                        if (LatLongUtils.contains(way.latLongs[0], touchPoint)) {
                            for (Tag st : way.tags) {
                                tagMaps.put(st.key, st.value);
                            }
                        }
                    }
                }
            }
            // Called on every tap that is not blocked by overlaysBusy, even when no tags were
            // found.
            onPointsLoaded(touchPoint, tagMaps);
        }
    }

    @Override
    protected void initLayers() {
        // Get the default display
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width;
        int height;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point screenSize = new Point();
            display.getSize(screenSize);

            width = screenSize.x;
            height = screenSize.y;
        }
        else {
            width = display.getWidth();
            height = display.getHeight();
        }

        // Calculate the length of the screen diagonal
        int distance = (int) Math.hypot(width, height);
        tileCaches.add(AndroidUtil.createTileCache(this, getPreferenceName(), this.mapView.getModel().displayModel.getTileSize(), distance, distance, this.mapView.getModel().frameBufferModel.getOverdrawFactor(), true));
    }

    @Override
    protected boolean isScaleBarShown() {
        // The map's own scale bar is not shown.
        return false;
    }

    @Override
    protected boolean isBuiltInZoomControls() {
        // The built-in zoom controls are off; this class uses its own zoom buttons instead.
        return false;
    }

    @Override
    protected MapView createMapView() {
        // Returns the view found in onCreate rather than making a new one.
        return mapView;
    }

    /**
     * Starts location updates and waits for a GPS fix. Until gpsReceiver hears the broadcast, a
     * warning repeats every 20 seconds.
     */
    public void startGpsTracking() {

        IntentFilter intentFilter = new IntentFilter();
        // gpsReceiver handles broadcasts with this action; it unregisters itself after the first
        // one.
        intentFilter.addAction("com.jalvetor.mymap.library.map.GPS_LOADER");
        registerReceiver(gpsReceiver, intentFilter);

        // Any earlier timer is cancelled, so only one warning timer runs at a time.
        if(gpsTimer != null) {
            gpsTimer.cancel();
        }
        gpsTimer = new Timer();
        gpsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer thread, so the snackbar is made on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showWeakGpsSnackbar();
                    }
                });
            }
        }, 20000, 20000);

        locationOverlay.enable(locationOverlay.followLocation);
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException; the
     * exception is swallowed, and any call after it in this block is then skipped, so the
     * location updates are stopped first.
     */
    public void stopGpsTracking() {
        try {
            locationOverlay.stopUpdates();

            if(gpsReceiver!=null)
                unregisterReceiver(gpsReceiver);

            if(gpsTimer!=null) {
                gpsTimer.cancel();
                gpsTimer = null;
            }
        }
        catch(IllegalArgumentException e) {
        }
    }

    /**
     * Does nothing if the bottom sheet has not been bound; the text is made white through the
     * Snackbar's own text view.
     */
    public void showWeakGpsSnackbar() {
        if(bottomSheet != null) {
            Snackbar snackBar = Snackbar.make(bottomSheet, "Gps signal weak!", Snackbar.LENGTH_LONG);
            View snackBarView = snackBar.getView();
            TextView content = (TextView)snackBarView.findViewById(R.id.snackbar_text);
            content.setTextColor(Color.WHITE);
            snackBar.show();
        }
    }

    /**
     * Called from onCreate, onResume and onActivityResult. If the GPS provider is on, it starts
     * tracking at once, and on each call it sets the button listeners again, replacing the earlier
     * ones.
     */
    public void setupGpsControls() {

        LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showGpsLoading();
            startGpsTracking();
        }

        gpsButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view){
                // gpsActive becomes true only in onGpsConnected, so this branch stops tracking
                // only after a fix has been reported.
                if(gpsActive) {
                    resetGpsButton();
                    stopGpsTracking();
                }
                else {
                    // Following is switched on before tracking starts, so startGpsTracking passes
                    // true to enable.
                    locationOverlay.followLocation = true;
                    if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        showGpsLoading();
                        startGpsTracking();
                    }
                    else {
                        // If GPS is off, the user is asked to open the location settings instead.
                        showGpsDisabledDialog();
                    }
                }
            }
        });

         // While the loader spins in place of the button, tapping it cancels the pending search.
         gpsLoaderView.setOnClickListener(new View.OnClickListener(){
             @Override
             public void onClick(View v) {
                 resetGpsButton();
                 stopGpsTracking();
             }
         });

    }

    /**
     * Hides the button and spins the loader in its place until onGpsConnected or resetGpsButton
     * swaps them back.
     */
    public void showGpsLoading() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.animation_rotate);
        gpsButton.setVisibility(View.GONE);
        gpsLoaderView.setVisibility(View.VISIBLE);
        gpsLoaderView.startAnimation(animation);
    }

    /**
     * Marks tracking as live and shows the button in its activated state.
     */
    public void onGpsConnected() {
        gpsActive = true;
        gpsLoaderView.setVisibility(View.GONE);
        gpsLoaderView.setAnimation(null);
        gpsButton.setVisibility(View.VISIBLE);
        gpsButton.setActivated(true);
    }

    /**
     * Also turns compass mode off; the sensor listener keeps running, but applyCompassRotation
     * ignores its readings from then on.
     */
    public void resetGpsButton() {
        gpsActive = false;
        gpsLoaderView.setVisibility(View.GONE);
        gpsLoaderView.setAnimation(null);
        gpsButton.setVisibility(View.VISIBLE);
        gpsButton.setActivated(false);
        compassEnabled = false;
        resetCompassRotation();
    }

    /**
     * Handles only the first broadcast: it shows the connected state, unregisters itself and stops
     * the weak-signal warnings.
     */
    public BroadcastReceiver gpsReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            onGpsConnected();

            if(gpsReceiver!=null)
                unregisterReceiver(gpsReceiver);

            if(gpsTimer!=null) {
                gpsTimer.cancel();
                gpsTimer = null;
            }
        }
    };

    /**
     * Makes a new sensor manager and listener only when either is missing, so repeated calls keep
     * the existing listener.
     */
    public void initCompassSensor() {
        if (sensorManager == null || compassListener == null) {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            compassListener = new OrientationListener(sensorManager, compassRotationListener);
        }
    }

    /**
     * Sends every azimuth reading to applyCompassRotation, which acts on it only in compass mode.
     */
    private OrientationListener.AzimuthListener compassRotationListener = new OrientationListener.AzimuthListener() {
        @Override
        public void onAzimuthChanged(float azimuth) {
            applyCompassRotation(azimuth);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // gpsRequestCode is the code showGpsDisabledDialog uses to open location settings;
        // rerunning the setup starts tracking if GPS was turned on there.
        if(requestCode == gpsRequestCode) {
            setupGpsControls();
        }
    }

    @Override
    public void onBackPressed() {
        // Only closes an open drawer; super is not called, so with the drawer closed this method
        // does nothing.
        if(drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScreenSetup.configure(this, true);

        // The graphic factory must exist before the layout with the MapView is inflated, as
        // mapsforge requires.
        AndroidGraphicFactory.createInstance(getApplication());
        setContentView(R.layout.activity_map_with_drawer);

        bottomSheet = (BottomSheetLayout)findViewById(R.id.bottomsheet);

        // Touches pass through the sheet to the map behind it, and the content is not dimmed.
        bottomSheet.setInterceptContentTouch(false);
        bottomSheet.setShouldDimContentView(false);

        titleBar = (LinearLayout)findViewById(R.id.mapTitlebar);

        // Below KitKat, the title bar gets a 10 dp margin on its left, top and right sides.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            params.setMargins(margin, margin, margin, 0);
            titleBar.setLayoutParams(params);
        }
        /* Nav view code */
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);

        final ActionBarDrawerToggle drawerToggleListener = new ActionBarDrawerToggle(this, drawerLayout , null, R.string.app_name, R.string.app_name) {
            /** Moves the bottom sheet along with the sliding drawer. */
            @Override
            public void onDrawerSlide(View view, float slideOffset)
            {
                super.onDrawerSlide(view, slideOffset);

                // The sheet moves by the drawer's width times the slide fraction; a 300 px drawer
                // half open moves it by 150 px.
                float translateX = navigationView.getWidth() * slideOffset;

                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
                    bottomSheet.setTranslationX(translateX);
                }
                else {
                    // With a zero-length animation from the last offset, the sheet jumps to the
                    // new position and fillAfter keeps it there.
                    TranslateAnimation animate = new TranslateAnimation(lastDrawerOffset,translateX,0,0);
                    animate.setDuration(0);
                    animate.setFillAfter(true);
                    bottomSheet.startAnimation(animate);
                    lastDrawerOffset = translateX;
                }
            }
        };

        drawerLayout.setDrawerListener(drawerToggleListener);

        drawerToggleButton = (ImageButton)findViewById(R.id.drawerToggleButton);
        drawerToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                else {
                    drawerLayout.openDrawer(Gravity.START);
                }
            }
        });

        setupNavigationClicks();
        /* Nav view code */

        // Get map view.
        mapView = (MapView)findViewById(R.id.mapView);

        rotateView = (RotateView)findViewById(R.id.rotateView);

        zoomInButton = (ImageButton)findViewById(R.id.map_zoom_in);
        zoomOutButton = (ImageButton)findViewById(R.id.map_zoom_out);
        compassLayout = findViewById(R.id.compassLayout);
        compassImage = (ImageView)findViewById(R.id.map_compass);
        gpsLoaderView = (ImageView)findViewById(R.id.mapview_loader_gps);
        gpsButton = (ImageButton)findViewById(R.id.mapview_btn_gps);

        placeCompassLayout(R.id.mapTitlebar);

        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        locationPrefs = getSharedPreferences(locationPrefsName, Context.MODE_PRIVATE);
        // The GPS alert flag is written as 0 on every creation, so showGpsDisabledDialog may show
        // its dialog.
        locationPrefs.edit().putInt(gpsAlertKey,0).commit();

        initCompassSensor();

        // initMap comes after mapView and the preferences are set, since createMapView and
        // initOverlays use them.
        initMap();

        // The tracker is added after initMap, so it sits above the map layer, and it exists before
        // setupGpsControls starts it.
        initLocationOverlay();

        setupGpsControls();

        updateZoomButtons();

        // Created last; dispatchTouchEvent uses it for every touch after this.
        rotationGesture = new RotationDetector(this);
    }

    /**
     * Places the compass below the given view at the right edge. From Jelly Bean MR1, the end
     * alignment also applies for right-to-left layouts. The margins are raw pixels, not dp.
     */
    public void placeCompassLayout(int idtoplaceon) {
         RelativeLayout.LayoutParams params;
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, idtoplaceon);
            params.addRule(RelativeLayout.ALIGN_PARENT_END);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.setMargins(0, 20, 20, 0);
        }
        else {
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, idtoplaceon);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.setMargins(0, 20, 20, 0);
        }

        compassLayout.setLayoutParams(params);
    }

    @Override
    public void onDestroy() {
        // The map state is saved while the map view is still usable, before super runs.
        saveMapState();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops sensor readings while paused; onResume starts the setup again.
        if (compassListener != null)
            compassListener.stop();

        // Clears the button, compass mode and heading, then stops updates and timers, so nothing
        // runs in the background.
        resetGpsButton();
        stopGpsTracking();
        saveMapState();
        // Only asks the runtime to collect garbage; it may ignore the request.
        System.gc();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Brings back the compass listener and the GPS state that onPause stopped.
        initCompassSensor();
        setupGpsControls();
        updateZoomButtons();
    }

    public void showGpsDisabledDialog() {
        // gpsDialogShowing stops several dialogs from stacking; it is cleared by both buttons and
        // by the dismiss listener.
        if(!gpsDialogShowing && locationPrefs.getInt(gpsAlertKey, 0) == 0) {
            gpsDialogShowing = true;
            LayoutInflater inflater = getLayoutInflater();
            View dialogAuthor = inflater.inflate(R.layout.dialog_current_location, null, false);
            TextView dialogTitle = (TextView) dialogAuthor.findViewById(R.id.dialogTitle);
            TextView dialogMessage = (TextView) dialogAuthor.findViewById(R.id.dialogMessage);
            dialogTitle.setText("Location turned off");
            dialogMessage.setText("We think you have turned off your location. Would you like to turn on the GPS now?");
            final CustomDialog dialog = new CustomDialog(this).setView(dialogAuthor);

            dialog.setCancelable(true).setPositiveButton("Turn On", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    gpsDialogShowing = false;
                    // Opens the system location settings; the result returns to onActivityResult
                    // under gpsRequestCode.
                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), gpsRequestCode);
                }
            }).setNegativeButton("Close", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gpsDialogShowing = false;
                    dialog.dismiss();
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Covers a dismissal by cancel or back, where neither button runs.
                    gpsDialogShowing = false;
                }
            });
            dialog.show();
        }
    }

    /**
     * createMapView returns mapView, so the tracker is added to the same map; its index is kept
     * in overlayIndex.
     */
    public void initLocationOverlay() {
        Drawable d = getResources().getDrawable(R.drawable.ic_location_overlay);
        Bitmap markerIcon = AndroidGraphicFactory.convertToBitmap(d);
        locationOverlay = new LocationTracker(this, this.createMapView(), markerIcon);
        this.createMapView().getLayerManager().getLayers().add(locationOverlay);
        // Index of the tracker right after it is added, so it is the last layer at this point.
        overlayIndex = this.createMapView().getLayerManager().getLayers().indexOf(locationOverlay);
    }

}
