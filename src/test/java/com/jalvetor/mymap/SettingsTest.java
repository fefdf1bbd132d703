/*
 * Robolectric tests of the settings screen and the work it starts: the shown map version and file
 * date, the map settings preferences, clearing the cache with a restart alarm, map and route data
 * updates checked against the local backend, the licence page, the parsing of update lists and the
 * forced map update. Before each test the database is initialised through DbHelper, and after each
 * one the backend's offered updates are cleared, so an offer made in one test is not seen by the
 * next. ExitAfterAlarm replaces AlarmManager only in the cache test, and choose imitates a tap in
 * a list preference dialog.
 */
package com.jalvetor.mymap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalvetor.mymap.service.MapUpdateService;
import com.jalvetor.mymap.ui.activity.InformationActivity;
import com.jalvetor.mymap.ui.activity.MapSettingsActivity;
import com.jalvetor.mymap.ui.activity.SettingsActivity;
import com.jalvetor.mymap.ui.activity.SplashActivity;

import java.io.File;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.DbHelper;
import unnamed.MapHelper;
import unnamed.MapUpdate;
import unnamed.Meta;
import unnamed.MetaDb;
import unnamed.ShareTextBuilder;

/** The settings screen's jobs, started from the drawer's Settings entry. */
public class SettingsTest extends AppTest {
    /** Records the restart alarm, then stops ClearCacheTask where System.exit(2) would end the process. */
    @Implements(AlarmManager.class)
    public static class ExitAfterAlarm extends ShadowAlarmManager {
        /**
         * super.set runs first so the alarm is still recorded for getNextScheduledAlarm; the
         * message is what the cache test matches to tell this exception from any other.
         */
        @Implementation
        protected void set(int type, long at, PendingIntent operation) {
            super.set(type, at, operation);
            throw new IllegalStateException("System.exit follows");
        }
    }

    @Before
    public void database() {
        DbHelper.getInstance(app).initDatabase();
    }

    @After
    public void noOffers() {
        // Runs after every test, passed or failed, so offers made by one test do not reach later
        // ones.
        BackgroundWorkTest.clearOffers();
    }

    Activity settings() throws Exception {
        return launch(new Intent(app, SettingsActivity.class));
    }

    /**
     * An id that is not a TextView throws ClassCastException, and an id missing from the screen
     * gives a NullPointerException at getText.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * When the listener refuses, setValue is skipped and both the stored value and the summary
     * stay as they were; with no listener the value is always set.
     */
    static void choose(ListPreference p, String value) {
        // what the list dialog does with the tapped entry (Preference.callChangeListener)
        if (p.getOnPreferenceChangeListener() == null || p.getOnPreferenceChangeListener().onPreferenceChange(p, value)) {
            p.setValue(value);
        }
    }

    @Test
    public void showsInstalledMapVersionAndFileDate() throws Exception {
        Activity a = settings();
        assertEquals("current version 1", text(a, R.id.mapVersion));
        // With the database as initialised and no map file yet, version 1 and needs update are
        // shown.
        assertEquals("needs update", text(a, R.id.mapUpdateDate));
        new MetaDb(app).update(new Meta("M", 3));
        File map = new File(MapHelper.mapFilePath);
        map.getParentFile().mkdirs();
        map.createNewFile();
        // GregorianCalendar counts months from zero, so month 2 appears as 3 in the expected text,
        // where the month has no leading zero but the day keeps two digits.
        map.setLastModified(new GregorianCalendar(2016, 2, 5, 12, 0).getTimeInMillis());
        // A fresh launch is used to see the new meta row and file; the first screen is not checked
        // again.
        a = settings();
        assertEquals("current version 3", text(a, R.id.mapVersion));
        assertEquals("last updated on 2016-3-05", text(a, R.id.mapUpdateDate));
    }

    @Test
    public void mapSettingsStoreWhatTheAppReads() throws Exception {
        settings().findViewById(R.id.mapSettings).performClick();
        Activity m = launch(nextStarted());
        assertTrue(m instanceof MapSettingsActivity);
        PreferenceFragment f = (PreferenceFragment) m.getFragmentManager().findFragmentById(R.id.container);
        ListPreference around = (ListPreference) f.findPreference("around_me");
        ListPreference units = (ListPreference) f.findPreference("measurement_units");
        // The summaries then show the chosen around value as it is and the label of the units
        // entry, Miles for value 2.
        choose(around, "10");
        choose(units, "2");
        assertEquals("10", around.getSummary());
        assertEquals("Miles", units.getSummary());
        // Each checkbox is flipped from whatever state it starts in; the reads below expect the
        // flipped values.
        for (String key : new String[]{"zoom_buttons", "bookmark_persist", "location_requests", "network_gps"}) {
            CheckBoxPreference box = (CheckBoxPreference) f.findPreference(key);
            box.setChecked(!box.isChecked());
        }
        // read back as PoiDb, MapActivity, ComplexMapBase and LocationTracker read them
        android.content.SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);
        // Every default passed to a getter differs from the expected value, so a key that was
        // never written fails its assertion instead of passing on the default.
        assertEquals(10, Float.parseFloat(p.getString("around_me", "5.5")), 0);
        assertEquals(2, Integer.parseInt(p.getString("measurement_units", "1")));
        assertFalse(p.getBoolean("zoom_buttons", true));
        assertTrue(p.getBoolean("bookmark_persist", false));
        assertTrue(p.getBoolean("location_requests", false));
        assertFalse(p.getBoolean("network_gps", true));
    }

    @Test
    @Config(shadows = ExitAfterAlarm.class)
    public void clearCacheDeletesCachesAndSchedulesSplashRestart() throws Exception {
        Activity a = settings();
        // The cache files are taken before the click so their deletion can be checked afterwards.
        File[] cached = BackgroundWorkTest.cacheFiles(app);
        a.findViewById(R.id.actionClearCache).performClick();
        try {
            // The condition never holds; this step is expected to end with the ExitAfterAlarm
            // exception, recognised by its message, and an exception of any other type fails the
            // test.
            waitFor(() -> false);
        } catch (IllegalStateException reachedExit) {
            assertEquals("System.exit follows", reachedExit.getMessage());
        }
        assertFalse(cached[0].exists() || cached[1].exists());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // The restart is an RTC alarm whose PendingIntent opens SplashActivity.
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertTrue(shadowOf(alarm.operation).isActivityIntent());
        assertEquals(SplashActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void mapDataUpdateAsksBackendAndStartsForcedDownload() throws Exception {
        startBackend();
        BackgroundWorkTest.clearOffers();
        Activity a = settings();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The active network is kept before it is cleared so the online part below can put it
        // back.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        a.findViewById(R.id.actionMapDataUpdate).performClick();
        assertEquals("No internet connection avaiable", ShadowToast.getTextOfLatestToast());
        // Resetting toasts makes the next check see the route button's own toast rather than the
        // map button's.
        ShadowToast.reset();
        a.findViewById(R.id.actionRouteDataUpdate).performClick();
        assertEquals("No internet connection avaiable", ShadowToast.getTextOfLatestToast());

        shadowOf(cm).setActiveNetworkInfo(network);
        a.findViewById(R.id.actionMapDataUpdate).performClick();
        // The check answers later, so the test waits on the toast; with no offers the backend
        // replies no updates.
        waitFor(() -> "No new updates are available!".equals(ShadowToast.getTextOfLatestToast()));
        // Version 2 is above the installed version 1, so the next check finds an update and shows
        // the dialog.
        BackgroundWorkTest.offer("map", "2_nepal.map", "v2");
        a.findViewById(R.id.actionMapDataUpdate).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Update map data!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the positive button's work finish before the started service is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MapUpdateService.class.getName(), started.getComponent().getClassName());
        // force_download true is what lets the service skip the night gate, as
        // forcedStartSkipsTheNightGate shows.
        assertTrue(started.getBooleanExtra("force_download", false));

        // Once MapUpdateService counts as running, a further tap only shows a toast.
        BackgroundWorkTest.running(app, MapUpdateService.class);
        a.findViewById(R.id.actionMapDataUpdate).performClick();
        assertEquals("Map Update already in progress!!!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateCheckOutlivingItsScreenShowsNothing() throws Exception {
        startBackend();
        BackgroundWorkTest.offer("map", "2_nepal.map", "v2");
        // The controller is kept so recreate acts on this same screen while its update check is
        // still running.
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        c.get().findViewById(R.id.actionMapDataUpdate).performClick();
        c.recreate(); // the screen turns while the check runs
        settle();
        // The latest dialog is still the progress dialog, so the update dialog for the offered
        // version never appeared once the screen had been replaced.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
    }

    @Test
    public void copyrightOpensLicencePage() throws Exception {
        settings().findViewById(R.id.actionCopyright).performClick();
        Intent intent = nextStarted();
        assertEquals(InformationActivity.class.getName(), intent.getComponent().getClassName());
        Activity info = launch(intent);
        WebView page = (WebView) info.findViewById(R.id.webView);
        // The WebView loads the licence page from the app's assets.
        assertEquals("file:///android_asset/htmls/licence.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void updateListParsing() throws Exception {
        startBackend();
        BackgroundWorkTest.clearOffers();
        assertTrue(ShareTextBuilder.checkMapUpdates(1).isEmpty()); // "no updates"
        BackgroundWorkTest.offer("map", "2_nepal.map", "v2");
        BackgroundWorkTest.offer("map", "3_nepal.map", "v3");
        // The backend accepts only an all-digit version, so -1 gets the error reply, which also
        // yields an empty list.
        assertTrue(ShareTextBuilder.checkMapUpdates(-1).isEmpty()); // "error"
        List<MapUpdate> updates = ShareTextBuilder.checkMapUpdates(1);
        assertEquals(2, updates.size());
        // Entries come in ascending version order; the suffix is the file name after the first
        // underscore, so 2_nepal.map gives version 2 and suffix nepal.map.
        assertEquals(2, updates.get(0).getVersion());
        assertEquals("nepal.map", updates.get(0).getSuffix());
        assertEquals("http://maps.example/backend/updates/map/2_nepal.map", updates.get(0).getUrl());
        assertEquals(3, updates.get(1).getVersion());
        // Only versions above the one passed are counted: from 2, just version 3 remains.
        assertEquals(1, ShareTextBuilder.checkMapUpdates(2).size());
    }

    @Test
    @Config(shadows = {BackgroundWorkTest.LegacyDownloads.class, BackgroundWorkTest.LegacyRequest.class})
    public void forcedStartSkipsTheNightGate() throws Exception {
        startBackend();
        BackgroundWorkTest.clearOffers();
        BackgroundWorkTest.offer("map", "2_nepal.map", "v2");
        try {
            // At hour 12 the unforced start stops itself at once.
            BackgroundWorkTest.localTime(12);
            assertTrue(shadowOf(BackgroundWorkTest.startMapUpdate(false)).isStoppedBySelf());
            // The forced start ignores the hour: it goes on to a download, seen as a nonzero
            // tracked id, and does not stop itself.
            MapUpdateService forced = BackgroundWorkTest.startMapUpdate(true);
            waitFor(() -> BackgroundWorkTest.trackedId(app) != 0);
            assertFalse(shadowOf(forced).isStoppedBySelf());
        } finally {
            // The finally block runs even when an assertion fails, so localTime(-1) follows the
            // hour set above in every case.
            BackgroundWorkTest.localTime(-1);
        }
    }

    @Test
    public void summaryFollowsStoredAndChosenValue() throws Exception {
        Activity m = launch(new Intent(app, MapSettingsActivity.class));
        PreferenceFragment f = (PreferenceFragment) m.getFragmentManager().findFragmentById(R.id.container);
        ListPreference around = (ListPreference) f.findPreference("around_me");
        assertEquals("5.5", around.getSummary()); // the default, stored on first show
        choose(around, "25");
        assertEquals("25", around.getSummary());
        choose(around, "7"); // not an entry: accepted, summary cleared
        assertNull(around.getSummary());
        assertEquals("7", around.getValue());
        // The value is written straight to preferences rather than through the dialog, and a newly
        // launched screen must still show it as the summary.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("around_me", "2.5").commit();
        f = (PreferenceFragment) launch(new Intent(app, MapSettingsActivity.class)).getFragmentManager()
                .findFragmentById(R.id.container);
        assertEquals("2.5", f.findPreference("around_me").getSummary());
    }
}
