/*
 * Robolectric tests of the main map activity, started on the same data the first start prepares.
 * The static helpers are package-visible, so other tests in the package can reuse them. open
 * grants permissions and builds the database, app directory and launch tasks before creating the
 * activity. The tests then drive the activity through clicks, synthetic multi-touch events,
 * simulated sensor readings and simulated GPS locations. Each step is followed by running the main
 * looper so posted work has finished. Assertions read the map view's position model, the rotate
 * view's heading, the listeners registered with the shadow managers, and the toasts, dialogs and
 * intents that the shadows record.
 */
package com.jalvetor.mymap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jalvetor.mymap.app.AppInstance;
import com.jalvetor.mymap.library.map.ComplexMapBase;
import com.jalvetor.mymap.library.map.view.RotateView;
import com.jalvetor.mymap.ui.activity.*;

import java.lang.reflect.Constructor;
import java.time.Duration;

import org.junit.Test;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.model.MapViewPosition;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import unnamed.DbHelper;
import unnamed.LaunchTasks;
import unnamed.StorageUtils;

/** The main map screen (DirectionsActivity) with the data of the first start. */
public class MapScreenTest extends AppTest {

    /** Prepares database and files as the start flow does, then starts the main map. */
    static ActivityController<DirectionsActivity> open(Application app) {
        // Permissions are granted before the activity is built, so it finds them granted when it
        // is created.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The database, the app directory and the launch tasks must exist before building, because
        // setup runs create, start and resume in one call.
        DbHelper.getInstance(app).initDatabase();
        StorageUtils.createAppDirectory();
        LaunchTasks.prepare(app);
        ActivityController<DirectionsActivity> c = Robolectric.buildActivity(DirectionsActivity.class,
                new Intent(app, DirectionsActivity.class)).setup();
        // Work the activity posted to the main looper during setup runs here, before the caller
        // inspects anything.
        idle();
        return c;
    }

    static void idle() {
        // Runs every task queued on the main looper that is already due. Without this, work the
        // activity posts stays pending and the assertions would see the earlier state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SensorManager sensors(Context c) {
        return (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Registers an accelerometer and a magnetic field sensor with the shadow manager so
     * getDefaultSensor finds them. The compass test shows the no-compass toast before calling
     * this.
     */
    static void addCompass(Context c) {
        shadowOf(sensors(c)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors(c)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    }

    /** Readings of a flat device whose top points east: azimuth 90. */
    static void faceEast(Context c) {
        SensorManager sm = sensors(c);
        // Even i sends the accelerometer reading and odd i the magnetic one, so 20 of each reach
        // the registered listeners in alternation. When no listener is registered, the readings
        // change nothing.
        for (int i = 0; i < 40; i++) {
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sm.getDefaultSensor(i % 2 == 0
                    ? Sensor.TYPE_ACCELEROMETER : Sensor.TYPE_MAGNETIC_FIELD), i % 2 == 0 ? new float[]{0, 0, 9.81f}
                    : new float[]{-30, 0, -40}).build());
        }
        idle();
    }

    /**
     * The heading is read from the RotateView that wraps the map, not from the map model.
     */
    static float heading(DirectionsActivity a) {
        return ((RotateView) a.findViewById(R.id.rotateView)).getHeading();
    }

    /**
     * A GPS fix. startGpsTracking runs at create and at resume: Android keeps one registration for
     * equal filters (and drops deliveries once unregistered), Robolectric keeps both.
     */
    static void fix(DirectionsActivity a, double lat, double lon) {
        // Unregistering removes the receiver, and registering it again for the action the activity
        // listens on leaves one registration, so the broadcast is handled once as on a device.
        a.unregisterReceiver(a.gpsReceiver);
        a.registerReceiver(a.gpsReceiver, new IntentFilter("com.jalvetor.mymap.library.map.GPS_LOADER"));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(30);
        // Delivers the location to every listener registered with the shadow location manager,
        // among them the location overlay that tracking looks for.
        shadowOf(locations(a)).simulateLocation(fix);
        idle();
    }

    private static LocationManager locations(Context c) {
        return (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * True while the activity's location overlay is a registered update listener, which is what
     * the GPS test treats as tracking being on.
     */
    private static boolean tracking(DirectionsActivity a) {
        return shadowOf(locations(a)).getLocationUpdateListeners().contains(a.locationOverlay);
    }

    private static MapViewPosition position(DirectionsActivity a) {
        return a.mapView.getModel().mapViewPosition;
    }

    private static void click(DirectionsActivity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static void touch(DirectionsActivity a, int action, float... xy) {
        touch(a, action, null, xy);
    }

    /** A touch event of the fingers with the given ids (0, 1, ... when null) at the given points. */
    private static void touch(DirectionsActivity a, int action, int[] ids, float... xy) {
        // xy holds x,y pairs, so the pointer count is half its length; for example 200, 400, 400,
        // 400 gives two fingers at (200,400) and (400,400).
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[p.length];
        for (int i = 0; i < p.length; i++) {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = ids == null ? i : ids[i];
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = xy[2 * i];
            c[i].y = xy[2 * i + 1];
        }
        // The trailing zeros and ones are meta state, button state, x and y precision, device,
        // edge flags, source and flags. Dispatching through the activity lets the event reach the
        // rotate view through the window.
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p.length, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
        idle();
    }

    /** DrawerLayout moves on while it is drawn. */
    private static void settle(DirectionsActivity a) {
        // Advancing the clock alone leaves the drawer where it was. Drawing the decor view into an
        // off-screen bitmap after each 700 ms lets it move to the state that the elapsed time
        // gives. Two rounds are run.
        View decor = a.getWindow().getDecorView();
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
            decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    @Test
    public void zoomButtonsStayBetween5And20AndFollowTheSetting() throws Exception {
        ActivityController<DirectionsActivity> c = open(app);
        DirectionsActivity a = c.get();
        // Twelve steps out from the start zoom of 12 would pass zero, so this checks that the
        // level is held at the low end; the assertion admits 5 or 6.
        for (int i = 0; i < 12; i++) click(a, R.id.map_zoom_out);
        assertTrue(position(a).getZoomLevel() >= 5 && position(a).getZoomLevel() <= 6);
        // Twenty steps in from there would pass 20, so the level must stop at exactly 20.
        for (int i = 0; i < 20; i++) click(a, R.id.map_zoom_in);
        assertEquals(20, position(a).getZoomLevel());
        assertEquals(View.VISIBLE, a.findViewById(R.id.map_zoom_in).getVisibility());
        // The setting is read again on resume, so a pause and resume is needed for the buttons to
        // hide.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("zoom_buttons", false).commit();
        c.pause().resume();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.map_zoom_in).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.map_zoom_out).getVisibility());
    }

    @Test
    public void positionSavedOnPauseIsWhereTheNextStartBegins() throws Exception {
        ActivityController<DirectionsActivity> c = open(app);
        // Center and zoom of the first start, when nothing has been saved yet.
        assertEquals(new LatLong(27.7005925, 85.3118682), position(c.get()).getCenter());
        assertEquals(12, position(c.get()).getZoomLevel());
        position(c.get()).setMapPosition(new MapPosition(new LatLong(27.7090, 85.3165), (byte) 15));
        c.pause();
        // Pause stores the center latitude as text; the double 27.7090 comes out as "27.709".
        assertEquals("27.709", app.getSharedPreferences("location preferences", 0).getString("previous latitude", ""));
        c.stop().destroy();
        // these values decide, not the map view's own saved state
        app.getSharedPreferences("location preferences", 0).edit().putString("previous latitude", "27.712")
                .putString("previous longitude", "85.3125").putInt("previous zoomlevel", 17).commit();
        // A fresh activity takes the center and zoom 17 from the edited preferences.
        DirectionsActivity a = open(app).get();
        assertEquals(new LatLong(27.712, 85.3125), position(a).getCenter());
        assertEquals(17, position(a).getZoomLevel());
    }

    @Test
    public void compassTapTogglesSensorRotationAndOnlyResetsAGestureRotation() throws Exception {
        ActivityController<DirectionsActivity> c = open(app);
        // No compass sensors are registered yet, so the tap only shows the toast.
        click(c.get(), R.id.map_compass);
        assertEquals("It seems your device isn't equipped with compass. Sorry about that!",
                ShadowToast.getTextOfLatestToast());
        c.pause().stop().destroy();

        addCompass(app);
        DirectionsActivity a = open(app).get();
        // two fingers turning turn the map while the compass is off
        touch(a, MotionEvent.ACTION_DOWN, 200, 400);
        // POINTER_DOWN with pointer index 1 placed above ACTION_POINTER_INDEX_SHIFT: the second
        // finger lands at (400,400).
        touch(a, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 400, 400, 400);
        // The second finger moves to (200,600), so the line between the fingers turns from
        // horizontal to vertical, a quarter turn. The heading must end up more than 1 degree from
        // 0.
        touch(a, MotionEvent.ACTION_MOVE, 200, 400, 200, 600);
        assertNotEquals(0, heading(a), 1);
        // The location marker's rotation equals the map heading exactly.
        assertEquals(heading(a), a.locationOverlay.locationOverlay.rotation, 0);
        // the first finger lifts and another lands beside the one still down
        touch(a, MotionEvent.ACTION_POINTER_UP, 200, 400, 200, 600);
        // The fingers now have ids 1 and 2, so rotation must follow pointers by id after the first
        // finger is gone.
        touch(a, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new int[]{1, 2}, 200, 600, 400, 600);
        float turned = heading(a);
        touch(a, MotionEvent.ACTION_MOVE, new int[]{1, 2}, 200, 600, 200, 800);
        assertNotEquals(turned, heading(a), 1);
        touch(a, MotionEvent.ACTION_POINTER_UP, new int[]{1, 2}, 200, 600, 200, 800);
        touch(a, MotionEvent.ACTION_UP, new int[]{2}, 200, 800);
        // the next tap only resets it; the sensor stays off
        click(a, R.id.map_compass);
        faceEast(a);
        // The readings arrive, but the heading stays 0 because no sensor listener is registered.
        assertEquals(0, heading(a), 0);
        assertTrue(shadowOf(sensors(a)).getListeners().isEmpty());
        // the tap after turns the compass on, and gestures are ignored
        click(a, R.id.map_compass);
        faceEast(a);
        // Sensor mode follows the readings to within half a degree of 90.
        assertEquals(90, heading(a), 0.5);
        touch(a, MotionEvent.ACTION_MOVE, 200, 400, 0, 400);
        assertEquals(90, heading(a), 0.5);
        click(a, R.id.map_compass);
        // The third tap turns the compass off, returns the heading to 0 and unregisters its sensor
        // listeners.
        assertEquals(0, heading(a), 0);
        assertTrue(shadowOf(sensors(a)).getListeners().isEmpty());
    }

    @Test
    public void gpsButtonTracksStopsAndAsksForLocationSettings() throws Exception {
        DirectionsActivity a = open(app).get();
        View loader = a.findViewById(R.id.mapview_loader_gps), gps = a.findViewById(R.id.mapview_btn_gps);
        // Tracking starts at launch, with the loader showing.
        assertEquals(View.VISIBLE, loader.getVisibility());
        assertTrue(tracking(a));

        // what the 20 s timer of startGpsTracking runs, on a thread of its own
        Class<?> task = null;
        // Anonymous classes of ComplexMapBase are named with $1, $2 and so on. Each is checked
        // until one is found whose enclosing method is startGpsTracking. If none matches,
        // Class.forName throws and the test fails.
        for (int i = 1; task == null; i++) {
            Class<?> k = Class.forName(ComplexMapBase.class.getName() + "$" + i);
            if (k.getEnclosingMethod() != null && k.getEnclosingMethod().getName().equals("startGpsTracking")) task = k;
        }
        // The constructor of an anonymous class takes its enclosing instance, so the activity is
        // passed to it.
        Constructor<?> make = task.getDeclaredConstructors()[0];
        make.setAccessible(true);
        Thread timer = new Thread((Runnable) make.newInstance(a));
        timer.start();
        // The join waits for the task to end; the idle that follows runs what it posted to the
        // main looper, such as the snackbar.
        timer.join();
        idle();
        assertEquals("Gps signal weak!", ((TextView) a.findViewById(R.id.snackbar_text)).getText().toString());

        fix(a, 27.7060, 85.3160);
        // The app keeps the delivered location as its last one, and the map centres on it at zoom
        // 18.
        assertEquals(85.3160, AppInstance.getLastLocation().getLongitude(), 1e-9);
        assertEquals(new LatLong(27.7060, 85.3160), position(a).getCenter());
        assertEquals(18, position(a).getZoomLevel());
        assertTrue(loader.getVisibility() == View.GONE && gps.isActivated());
        // A tap on the active button stops tracking and clears the active state.
        click(a, R.id.mapview_btn_gps);
        assertFalse(gps.isActivated() || tracking(a));
        click(a, R.id.mapview_btn_gps);
        assertTrue(loader.getVisibility() == View.VISIBLE && tracking(a));
        // Tapping the loader cancels the search that is under way.
        click(a, R.id.mapview_loader_gps);
        assertFalse(loader.getVisibility() == View.VISIBLE || tracking(a));

        shadowOf(locations(a)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With the provider off, the tap asks for location settings through a dialog instead of
        // tracking.
        click(a, R.id.mapview_btn_gps);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Location turned off", ((TextView) dialog.findViewById(R.id.dialogTitle)).getText().toString());
        dialog.findViewById(R.id.customDialogPositive).performClick();
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        shadowOf(locations(a)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Delivering the settings result with code 0, while the provider is on again, restarts
        // tracking.
        shadowOf(a).receiveResult(settings, 0, null);
        idle();
        assertTrue(loader.getVisibility() == View.VISIBLE && tracking(a));
        a.locationOverlay.onDestroy(); // as the map view destroys its layers
        assertFalse(tracking(a));
    }

    @Test
    public void drawerOpensAndEachEntryStartsItsScreen() throws Exception {
        DirectionsActivity a = open(app).get();
        DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.drawer_layout);
        click(a, R.id.drawerToggleButton);
        settle(a);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // Before search data is loaded, search only shows a toast and starts nothing, and the
        // drawer still closes.
        click(a, R.id.nav_search);
        assertEquals("Map items have not been yet initialized properly.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        settle(a);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        // back with the drawer open only closes it
        click(a, R.id.drawerToggleButton);
        settle(a);
        a.onBackPressed();
        settle(a);
        assertFalse(drawer.isDrawerOpen(Gravity.START) || a.isFinishing());

        AppInstance.setSearchDataLoaded(true);
        // These are parallel arrays: the entry clicked, the activity it must start and its "ilik"
        // extra. A value of -1 means the extra is absent, because -1 is the default given to
        // getIntExtra.
        int[] entries = {R.id.nav_search, R.id.headerSearchTitle, R.id.nav_bookmarks, R.id.nav_about,
                R.id.nav_settings, R.id.nav_help, R.id.nav_feedback, R.id.nav_contribute};
        Class<?>[] screens = {SearchActivity.class, SearchActivity.class, BookmarkActivity.class,
                InformationActivity.class, SettingsActivity.class, InformationActivity.class,
                InformationActivity.class, InformationActivity.class};
        int[] pages = {-1, -1, -1, 3, -1, 0, 1, 2};
        for (int i = 0; i < entries.length; i++) {
            click(a, entries[i]);
            // Each started intent is taken off the queue, so the next entry is checked against its
            // own intent.
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            assertEquals(pages[i], started.getIntExtra("ilik", -1));
        }
    }
}
