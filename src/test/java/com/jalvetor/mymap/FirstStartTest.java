/*
 * Runs each first-start job the way Android starts it: the launcher's splash screen, the guide,
 * the permission screen and the search-data service. Each test checks what its job leaves behind,
 * such as files, database contents, preferences, notifications and the next component started. The
 * database is read through the test's own connection to the file, not through DbHelper. guideSeen
 * sets the guide preference, so the splash screen moves on to the permission screen.
 */
package com.jalvetor.mymap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.jalvetor.mymap.app.AppInstance;
import com.jalvetor.mymap.service.SearchDataLoadService;
import com.jalvetor.mymap.ui.activity.DirectionsActivity;
import com.jalvetor.mymap.ui.activity.GuideActivity;
import com.jalvetor.mymap.ui.activity.PermissionActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

import unnamed.AppConstants;
import unnamed.DbHelper;
import unnamed.MapHelper;
import unnamed.MetaDb;

/** The first-start jobs, each started as Android starts it. */
public class FirstStartTest extends AppTest {
    /**
     * Opened lazily on first use and then reused, so all of a test's checks share one connection.
     */
    SQLiteDatabase db;

    SQLiteDatabase db() {
        // Opens the file by name with flags 0, which is SQLiteDatabase.OPEN_READWRITE, separately
        // from DbHelper's own connection.
        if (db == null) db = SQLiteDatabase.openDatabase(app.getDatabasePath("vt_mymap_db").getPath(), null, 0);
        return db;
    }

    long rows(String table) {
        // queryNumEntries throws if the table is missing, so asserting a count of 0 also checks
        // that the table exists.
        return DatabaseUtils.queryNumEntries(db(), table);
    }

    void guideSeen() {
        // commit writes synchronously, so the preference is in place before the launched activity
        // reads it.
        AppInstance.getPreferences().edit().putBoolean("user_intro_guides", true).commit();
    }

    @Test
    public void splashCopiesDatabaseClearsCacheAndOpensPermissionsAfterGuide() throws Exception {
        guideSeen();
        // A file left in the cache directory, which must be gone once the splash screen has run.
        File cached = new File(app.getCacheDir(), "old.tile");
        cached.createNewFile();
        launch(launcherIntent());
        assertEquals(PermissionActivity.class.getName(), nextStarted().getComponent().getClassName());
        // A fresh install gets schema version 8, with all seven tables present and empty.
        assertEquals(8, db().getVersion());
        for (String t : new String[]{"vt_category", "vt_pois", "vt_bookmark", "vt_meta", "vt_history",
                "vt_contrubutions", "vt_route_histories"}) assertEquals(t, 0, rows(t));
        assertFalse(cached.exists());
    }

    @Test
    public void guideShowsSkipOnLastPageAndOpensPermissions() throws Exception {
        Activity guide = launch(new Intent(app, GuideActivity.class));
        // The flag is already set as soon as the guide opens, before any page is turned.
        assertTrue(AppInstance.getPreferences().getBoolean("user_intro_guides", false));
        ViewPager pager = (ViewPager) guide.findViewById(R.id.pager);
        View skip = guide.findViewById(R.id.guide_skip);
        // Of the three pages only the last, index 2, shows skip, and turning back to index 1 hides
        // it again.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(View.GONE, skip.getVisibility());
        pager.setCurrentItem(2);
        assertEquals(View.VISIBLE, skip.getVisibility());
        pager.setCurrentItem(1);
        assertEquals(View.GONE, skip.getVisibility());
        pager.setCurrentItem(2);
        skip.performClick();
        assertEquals(PermissionActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void permissionsAskedThenSetupRunsAndMapOpens() throws Exception {
        DbHelper.getInstance(app).initDatabase();
        Activity a = launch(new Intent(app, PermissionActivity.class));
        // Storage is requested first and location second; each round answers the request the
        // activity has just made.
        String[][] asked = {{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                {Manifest.permission.ACCESS_FINE_LOCATION}};
        for (String[] perms : asked) {
            assertEquals(perms[0], shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
            // Robolectric records the permission request as a started activity with
            // ACTION_REQUEST_PERMISSIONS, which is replayed below as that activity's result.
            Intent dialog = shadowOf(app).getNextStartedActivity();
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, dialog.getAction());
            // The permissions are granted in the shadow before the result arrives, and new int[n]
            // is all zeros, which is PackageManager.PERMISSION_GRANTED for every name.
            shadowOf(app).grantPermissions(perms);
            shadowOf(a).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, perms)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[perms.length]));
        }
        // After the second grant the setup runs: the cache folder, a map file of 807 bytes with
        // map version 1, every route file, and then SearchDataLoadService.
        assertEquals(DirectionsActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(new File(AppConstants.cacheDirectory).isDirectory());
        assertEquals(807, new File(MapHelper.mapFilePath).length());
        assertEquals(1, new MetaDb(app).getMapMeta().getVersion());
        for (String f : MapHelper.routeFileNames) assertTrue(f, new File(MapHelper.routesDirectory, f).isFile());
        assertEquals(SearchDataLoadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void searchDataLoadsIntoDatabase() throws Exception {
        DbHelper.getInstance(app).initDatabase();
        // A stale keyword row that the load must clear.
        db().execSQL("INSERT INTO vt_history (h_keyword) VALUES ('stale')");
        SearchDataLoadService s = Robolectric.buildService(SearchDataLoadService.class,
                new Intent(app, SearchDataLoadService.class)).create().startCommand(0, 1).get();
        // The service stops itself when the load finishes, and waiting for that keeps the checks
        // from racing its worker.
        waitFor(() -> shadowOf(s).isStoppedBySelf());
        assertTrue(AppInstance.isMapReady());
        // 42 places from the bundled data file, the history emptied, and source version 1
        // recorded.
        assertEquals(42, rows("vt_pois"));
        assertEquals(0, rows("vt_history"));
        assertEquals(1, new MetaDb(app).getSourceMeta().getVersion());
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Yay! Its finally done.", shadowOf(n).getContentTitle());
        // The final notification carries a progress maximum of 0.
        assertEquals(0, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    }

    @Test
    public void splashUpgradesOldDatabaseKeepingUserData() throws Exception {
        File f = app.getDatabasePath("vt_mymap_db");
        f.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(f, null);
        // The old schema has untyped columns and two places: id 7 with p_type 1 and a bookmark,
        // and id 8 with p_type 0.
        for (String s : new String[]{"CREATE TABLE vt_category (cat_id, cat_label)", "CREATE TABLE vt_pois (p_id, p_name,"
                + " p_address, p_email, p_phone, p_website, p_position, p_type, p_category_class, p_category)",
                "CREATE TABLE vt_bookmark (b_id, b_poi, b_date)", "CREATE TABLE vt_meta (m_id, m_type, m_ver)",
                "INSERT INTO vt_category VALUES (3, 'Food')",
                "INSERT INTO vt_pois VALUES (7, 'My Cafe', 'Thamel', 'NA', 'NA', 'NA', '27.71,85.31', 1, 0, 3)",
                "INSERT INTO vt_pois VALUES (8, 'Old Place', 'Durbar', 'NA', 'NA', 'NA', '27.70,85.32', 0, 0, 3)",
                "INSERT INTO vt_bookmark VALUES (1, 7, '2016-01-01')",
                "INSERT INTO vt_meta VALUES (1, 'M', 3)"}) old.execSQL(s);
        old.setVersion(7);
        old.close();
        guideSeen();
        launch(launcherIntent());
        assertEquals(PermissionActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(8, db().getVersion());
        // Only the p_type 1 place survives, its latitude now in p_lats; the p_type 0 place is
        // dropped, the bookmark still points at id 7, and map version 3 is kept.
        assertEquals("My Cafe", DatabaseUtils.stringForQuery(db(), "SELECT p_name FROM vt_pois WHERE p_type = 1 AND p_lats = 27.71", null));
        assertEquals(1, rows("vt_pois"));
        // vt_route_histories is missing from the old schema but exists after the upgrade.
        assertEquals(0, rows("vt_route_histories"));
        assertEquals(7, DatabaseUtils.longForQuery(db(), "SELECT b_poi FROM vt_bookmark", null));
        assertEquals(3, new MetaDb(app).getMapMeta().getVersion());
    }
}
