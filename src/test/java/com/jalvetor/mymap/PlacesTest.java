/*
 * Robolectric tests of places on the main map: map taps, long-press pins, the place sheet, its
 * actions and the marker layers. Before each test, the database, app directory and launch tasks
 * are prepared, the search-data service runs until its flag is set, and a user place with id 5001
 * is inserted. open must come first in every test, because the other helpers use the controller
 * and activity it sets. touch centres the target point at zoom 18 and waits for the frame buffer
 * to draw it before pressing the middle of the map. Results are read back from the bottom sheet's
 * texts and button visibility, the latest dialog, started intents and the count of RotatableMarker
 * layers.
 */
package com.jalvetor.mymap;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvetor.mymap.app.AppInstance;
import com.jalvetor.mymap.service.SearchDataLoadService;
import com.jalvetor.mymap.ui.activity.DirectionsActivity;
import com.jalvetor.mymap.ui.activity.InformationActivity;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.model.MapViewPosition;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppUtils;
import unnamed.BookmarkDao;
import unnamed.Category;
import unnamed.DbHelper;
import unnamed.LaunchTasks;
import unnamed.Poi;
import unnamed.PoiDb;
import unnamed.RotatableMarker;
import unnamed.StorageUtils;

/** Places on the main map: taps, dropped pins, the place sheet and its actions, markers. */
public class PlacesTest extends AppTest {
    private ActivityController<DirectionsActivity> controller;
    private DirectionsActivity map;
    private PoiDb pois;

    @Before
    public void prepare() throws Exception {
        DbHelper.getInstance(app).initDatabase();
        StorageUtils.createAppDirectory();
        LaunchTasks.prepare(app);
        // Flags 0 and start id 1 start the service. The load is waited for through the app's flag
        // instead of assuming it is finished when the call returns.
        Robolectric.buildService(SearchDataLoadService.class, new Intent(app, SearchDataLoadService.class))
                .create().startCommand(0, 1);
        waitFor(AppInstance::isSearchDataLoaded);
        pois = new PoiDb(app);
        // Id 5001 and these fields are what the sheet, call, mail, web, share and contribute
        // assertions expect.
        pois.insert(new Poi(5001, "My Home", "Jamal Road", "me@example.com", "01-5550101", "example.com",
                AppUtils.toLocation(new LatLong(27.7040, 85.3160)), 1, 0, new Category("Food")));
    }

    private Intent extra(int poiId) {
        return new Intent(app, DirectionsActivity.class).putExtra("user selected poi", poiId);
    }

    private void open(int poiId) {
        // An id of 0 starts the plain map; any other id is passed as the "user selected poi"
        // extra.
        controller = Robolectric.buildActivity(DirectionsActivity.class,
                poiId == 0 ? new Intent(app, DirectionsActivity.class) : extra(poiId)).setup();
        idle();
        map = controller.get();
    }

    private void newIntent(int poiId) {
        // Delivers the extra to the existing activity instead of creating a new one.
        controller.newIntent(extra(poiId));
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger on the map at the point, centred at zoom 18, held for holdMs. */
    private void touch(double lat, double lon, long holdMs) throws Exception {
        MapPosition pos = new MapPosition(new LatLong(lat, lon), (byte) 18);
        MapViewPosition view = map.mapView.getModel().mapViewPosition;
        // Waiting first keeps a running animation from moving the map after the new position is
        // set.
        waitFor(() -> !view.animationInProgress()); // the app's animated zooms run on a thread of their own
        // The position is set without animation, so the frame buffer can match it exactly.
        view.setMapPosition(pos, false);
        // a tap is read against the frame last drawn (mapsforge draws on its own thread)
        waitFor(() -> pos.equals(map.mapView.getModel().frameBufferModel.getMapPosition()));
        float x = map.mapView.getWidth() / 2f, y = map.mapView.getHeight() / 2f; // the point, now centred
        // Down and up at the centre, with holdMs of main-looper time between them. The tests use
        // 50 ms as a tap and 800 ms as a long press. The 400 ms afterwards lets delayed tap
        // handling run.
        long t = SystemClock.uptimeMillis();
        map.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        map.mapView.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private void tap(double lat, double lon) throws Exception {
        touch(lat, lon, 50);
    }

    private String text(int id) {
        return ((TextView) map.bottomSheet.findViewById(id)).getText().toString();
    }

    /** Title|address|category|distance of the sheet shown, null when none. */
    private String sheet() {
        // Returns null when no sheet is showing. Otherwise the four texts are joined with "|", and
        // an empty field leaves two bars side by side.
        if (!map.bottomSheet.isSheetShowing()) return null;
        return text(R.id.poi_info_title) + "|" + text(R.id.poi_info_address) + "|" + text(R.id.poi_info_category)
                + "|" + text(R.id.poi_distance_from_user);
    }

    private int shown(int id) {
        return map.bottomSheet.findViewById(id).getVisibility();
    }

    /** Which bookmark button the sheet shows. */
    private String star() {
        int on = shown(R.id.poi_enable_bookmark_button), off = shown(R.id.poi_disabled_bookmark_button);
        // Anything other than exactly one of the pair visible gives "both/none", so checking "on"
        // or "off" also checks that only one button shows.
        return on == VISIBLE && off == GONE ? "on" : on == GONE && off == VISIBLE ? "off" : "both/none";
    }

    private void click(int id) {
        map.bottomSheet.findViewById(id).performClick();
        idle();
    }

    private Dialog dialogWith(int id) throws Exception {
        // Waits until a showing dialog contains the view, since some dialogs open only after work
        // off the main thread. Waiting for the view also keeps an older dialog from being taken.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private void positive(Dialog d) {
        d.findViewById(R.id.customDialogPositive).performClick();
        idle();
    }

    private int markers() {
        int n = 0;
        // Only RotatableMarker layers are counted; map tiles and other overlays are ignored.
        for (Layer l : map.mapView.getLayerManager().getLayers()) if (l instanceof RotatableMarker) n++;
        return n;
    }

    private String started() throws Exception {
        Intent i = nextStarted();
        // Action and data URI joined by a space, with "null" when either is missing.
        return i.getAction() + " " + i.getData();
    }

    /** The text sent through the system chooser the app started last. */
    private String shared() throws Exception {
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared text is the EXTRA_TEXT of the intent wrapped inside the chooser.
        return chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
    }

    private void fill(Dialog d, int field, String text) {
        ((EditText) d.findViewById(field)).setText(text);
        positive(d);
    }

    private void rename(String label) throws Exception {
        click(R.id.actionPoiEdit);
        fill(dialogWith(R.id.poi_new_label), R.id.poi_new_label, label);
    }

    /** "Share my location" from the drawer with a last fix of that age: its dialog. */
    private Dialog myLocation(long age) throws Exception {
        // The last location's time is set age milliseconds back; a negative age puts it in the
        // future.
        Location fix = AppUtils.toLocation(new LatLong(27.7006, 85.3136));
        fix.setTime(System.currentTimeMillis() - age);
        AppInstance.saveLocation(fix);
        map.findViewById(R.id.drawerToggleButton).performClick();
        map.findViewById(R.id.nav_share_current).performClick();
        return dialogWith(R.id.dialogMessage);
    }

    @Test
    public void tapOnMapFeatureOpensPlaceSheet() throws Exception {
        open(0);
        tap(27.7045, 85.3170); // the map's Himalayan Java POI, a database place by that name
        // A map feature whose name matches a database place shows that place's address, category
        // and distance.
        assertEquals("Himalayan Java|Durbar Marg, Kathmandu|Food|0.67km", sheet());
        assertEquals("01-4422519", text(R.id.actionPoiCall));
        // The place has no email, so only that action is hidden.
        assertEquals(GONE, shown(R.id.actionPoiEmail));
        assertEquals("www.himalayanjava.com", text(R.id.actionPoiWeb));
        assertEquals(1, markers());
        tap(27.7095, 85.3170); // inside the closed building "Narayanhiti Palace", a name not in the database
        // A building name not in the database shows only the title and the distance, with no
        // actions.
        assertEquals("Narayanhiti Palace|||1.11km", sheet());
        for (int id : new int[]{R.id.actionPoiCall, R.id.actionPoiEmail, R.id.actionPoiWeb}) assertEquals(GONE, shown(id));
        assertEquals(1, markers());
        map.onBackPressed();
        assertNull(sheet());
        // Back removes the sheet's views and its marker, not just the sheet.
        assertNull(map.findViewById(R.id.poi_info_title));
        assertEquals(0, markers());
    }

    @Test
    public void longPressDropsUserPin() throws Exception {
        open(0);
        touch(27.7047, 85.3175, 800);
        Dialog d = dialogWith(R.id.mark_name);
        // The pin dialog opens with the default name and the address of the pressed point.
        assertEquals("Dropped Pin|Durbar Marg, Kathmandu", text(d, R.id.mark_name) + "|" + text(d, R.id.mark_position));
        fill(d, R.id.mark_name, "Cafe Corner");
        // A named pin is stored as a place of type 1 and shown in the sheet with its own marker.
        assertEquals(1, pois.findByName("Cafe Corner", null).getType());
        assertEquals("Cafe Corner|Durbar Marg, Kathmandu||0.72km", sheet());
        assertEquals(1, markers());
        touch(27.7060, 85.3150, 800);
        d = dialogWith(R.id.mark_name);
        Thread.sleep(1000); // a pin's id is the time in seconds
        // An empty name stores the pin as "Dropped Pin". The one-second wait keeps its id apart
        // from the first pin's.
        fill(d, R.id.mark_name, "");
        assertEquals(1, pois.findByName("Dropped Pin", null).getType());
        assertEquals("Dropped Pin", text(R.id.poi_info_title));
        assertEquals(2, markers());
        map.overlaysBusy = true; // a route is shown
        touch(27.7070, 85.3150, 800);
        assertEquals("Cannot create additional markers in route preview!!!", ShadowToast.getTextOfLatestToast());
        // In route preview a long press only warns, and no pin dialog is shown.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void bookmarkFromSheetStoresPlaceAndToggles() throws Exception {
        BookmarkDao bookmarks = new BookmarkDao(app);
        open(0);
        tap(27.7097, 85.3165); // the building, not stored yet
        assertEquals("off", star());
        // Bookmarking a map-only place first stores it as a place of type 0, then bookmarks it.
        click(R.id.poi_disabled_bookmark_button);
        Poi stored = pois.findByName("Narayanhiti Palace", null);
        assertEquals(0, stored.getType());
        assertTrue(bookmarks.findBookmark(stored) != null);
        assertEquals("on", star());
        tap(27.7103, 85.3172); // the building again: now the stored place, bookmarked
        assertEquals("on", star());
        click(R.id.poi_enable_bookmark_button);
        assertNull(bookmarks.findBookmark(stored));
        assertEquals("off", star());
        // After the bookmark is removed, a later tap on the same building shows the star off.
        tap(27.7092, 85.3172);
        assertEquals("off", star());
    }

    @Test
    public void sheetActionsCallMailWebShareContributeRename() throws Exception {
        open(5001);
        click(R.id.actionPoiCall);
        // Call and email ask for confirmation first; the web action starts at once.
        positive(dialogWith(R.id.customDialogPositive));
        assertEquals(Intent.ACTION_CALL + " tel:01-5550101", started());
        click(R.id.actionPoiEmail);
        positive(dialogWith(R.id.customDialogPositive));
        Intent i = nextStarted();
        assertEquals(Intent.ACTION_SEND + " [me@example.com]", i.getAction() + " " + Arrays.toString(i.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        click(R.id.actionPoiWeb);
        assertEquals(Intent.ACTION_VIEW + " http://example.com", started());
        click(R.id.actionPoiShare);
        // The link uses the user prefix before the id, coordinates written the way Java prints a
        // double (27.7040 as 27.704), and the name URL-encoded with + for a space.
        assertTrue(shared().contains(" http://maps.example/poi.php?p=u_5001&lat=27.704&long=85.316&n=My+Home "));
        click(R.id.actionPoiContribute);
        i = nextStarted();
        assertEquals(InformationActivity.class.getName(), i.getComponent().getClassName());
        // The contribute screen gets id, name, address, category and the coordinates as
        // "lat,long".
        assertEquals("[5001, My Home, Jamal Road, Food, 27.704,85.316]", Arrays.toString(i.getStringArrayExtra("poiData")));
        assertEquals("My Home", ((TextView) launch(i).findViewById(R.id.contribute_poi)).getText().toString());
        // Renaming updates both the stored place and the title of the open sheet.
        rename("My Office");
        assertEquals("My Office", pois.findById(5001).getName());
        assertEquals("My Office", text(R.id.poi_info_title));
        newIntent(1001); // share link kind by type: a system place gets a p_ link (and no rename)
        assertEquals(GONE, shown(R.id.actionPoiEdit));
        click(R.id.actionPoiShare);
        assertTrue(shared().contains(" http://maps.example/poi.php?p=p_1001&lat=27.7045&long=85.317&n=Himalayan+Java "));
    }

    @Test
    public void shareMyLocationFromDrawer() throws Exception {
        open(0);
        Dialog d = myLocation(120000);
        // The message gives the address of the last location and its age in minutes.
        assertEquals("Your location seems to be Kantipath, Kathmandu based on the latest gps fix 2 min ago!",
                text(d, R.id.dialogMessage));
        positive(d);
        // Any id may follow the user prefix; the coordinates and the fixed name must match.
        assertTrue(shared().matches("(?s).* http://maps\\.example/poi\\.php\\?p=u_\\d+&lat=27\\.7006&long=85\\.3136&n=My\\+Current\\+Location .*"));
    }

    @Test
    public void bookmarkedPlacesGetMarkersOnceWhenPersistOn() throws Exception {
        // With this setting on, bookmarked places get markers at start, including one absent from
        // the map file.
        AppInstance.getPreferences().edit().putBoolean("bookmark_persist", true).commit();
        new BookmarkDao(app).insertBookmark(pois.findById(1003)); // a system place the map file lacks
        new BookmarkDao(app).insertBookmark(pois.findById(5001));
        open(0);
        assertEquals(2, markers());
        tap(27.7062, 85.3193); // the Nanglo Cafe marker
        assertEquals("Nanglo Cafe", text(R.id.poi_info_title));
        tap(27.7040, 85.3160); // the user place's marker
        assertEquals("My Home", text(R.id.poi_info_title));
        tap(27.7045, 85.3170); // Himalayan Java on the map gets a highlighted marker...
        assertEquals(3, markers());
        tap(27.7045, 85.3170); // ...that a second tap removes
        assertEquals(2, markers());
        controller.pause().stop().restart().start().resume(); // marker ids are not duplicated
        idle();
        assertEquals(2, markers());
        // A place that already has a marker opens its sheet without adding a second one.
        newIntent(1003);
        assertEquals("Nanglo Cafe", text(R.id.poi_info_title));
        assertEquals(2, markers());
    }

    @Test
    public void userSelectedPoiExtraCentresOnPlace() throws Exception {
        open(1001);
        // The extra centres the map on the place at zoom 18 and opens its sheet.
        assertEquals(new MapPosition(new LatLong(27.7045, 85.3170), (byte) 18), map.mapView.getModel().mapViewPosition.getMapPosition());
        assertEquals("Himalayan Java", text(R.id.poi_info_title));
        newIntent(5001);
        assertEquals(new LatLong(27.7040, 85.3160), map.mapView.getModel().mapViewPosition.getCenter());
        assertEquals("My Home", text(R.id.poi_info_title));
        assertEquals(2, markers());
        // An unknown id opens no sheet and leaves the markers as they were.
        newIntent(424242);
        assertNull(sheet());
        assertEquals(2, markers());
    }

    @Test
    public void databasePlaceShownOnlyWithinTwoHundredMetres() throws Exception {
        open(0);
        Poi bir = pois.findById(1015);
        // One degree of latitude is about 111 km, so 0.0017 degrees is about 189 m.
        bir.getLocation().setLatitude(27.7005 + 0.0017); // about 189 m north of the map's POI
        pois.update(bir);
        // The tap is on the map's feature; the stored place within range supplies the name and
        // address.
        tap(27.7005, 85.3135);
        assertEquals("Bir Hospital|Kantipath, Kathmandu", text(R.id.poi_info_title) + "|" + text(R.id.poi_info_address));
        map.onBackPressed();
        bir.getLocation().setLatitude(27.7005 + 0.0019); // about 211 m
        pois.update(bir);
        tap(27.7005, 85.3135);
        // Past 200 m there is no match, so the tap opens no sheet and adds no marker.
        assertNull(sheet());
        assertEquals(0, markers());
    }

    @Test
    public void labelNeedsThreeLetters() throws Exception {
        open(5001);
        rename("ab");
        // A two-letter label is refused with a toast and the stored name is kept.
        assertEquals("Label must be more than 3 letters.", ShadowToast.getTextOfLatestToast());
        assertEquals("My Home", pois.findById(5001).getName());
        newIntent(5001); // marked already: this sheet comes without its marker
        rename("abc");
        // Three letters are accepted and shown in the sheet at once.
        assertEquals("abc", pois.findById(5001).getName());
        assertEquals("abc", text(R.id.poi_info_title));
    }

    @Test
    public void locationSharedOnlyWhenFixUnderFifteenMinutes() throws Exception {
        open(0);
        // A reading 14 minutes old is shared under the fixed name.
        positive(myLocation(14 * 60000));
        assertTrue(shared().contains("&n=My+Current+Location"));
        // A reading 16 minutes old, or one a minute in the future, gets the "Old location!"
        // dialog, and confirming it starts nothing.
        for (long age : new long[]{16 * 60000, -60000}) {
            positive(myLocation(age));
            assertEquals("Old location!", text(dialogWith(R.id.customDialogTitle), R.id.customDialogTitle));
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }

    @Test
    public void distanceInMilesWhenChosen() throws Exception {
        // Setting "2" switches distances to miles: 0.67 km comes out as 0.41 miles.
        AppInstance.getPreferences().edit().putString("measurement_units", "2").commit();
        open(1001); // 0.67 km away
        assertEquals("0.41miles", text(R.id.poi_distance_from_user));
    }
}
