/*
 * Runs the app's update, upload, location and cache services and its broadcast receivers the way
 * Android would start them, against the local backend server. Each test writes the server's offers
 * into BACKEND. Before each test the database is initialised, the server is started once per JVM
 * and old offers are removed. After each test the default time zone and the offers are reset. Two
 * shadows make DownloadManager behave as the app expects. Tests drive a download by hand with
 * queued, download and downloadComplete, then check the database, preferences, files, started
 * services and alarms.
 */
package com.jalvetor.mymap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.ResolveInfo;
import android.database.*;
import android.location.*;
import android.net.*;
import android.os.*;

import com.jalvetor.mymap.app.AppInstance;
import com.jalvetor.mymap.service.*;
import com.jalvetor.mymap.service.receiver.ServiceScheduleReceiver;
import com.jalvetor.mymap.ui.activity.DirectionsActivity;
import com.jalvetor.mymap.ui.activity.PermissionActivity;

import java.io.*;
import java.net.URL;
import java.nio.file.Files;
import java.util.*;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import unnamed.*;

/** The update services, receivers and background jobs, each started as Android starts it. */
@Config(shadows = {BackgroundWorkTest.LegacyDownloads.class, BackgroundWorkTest.LegacyRequest.class})
public class BackgroundWorkTest extends AppTest {
    // The zone in effect when the class loads. localTime changes the JVM default, so restore puts
    // this zone back after each test.
    static final TimeZone ZONE = TimeZone.getDefault();

    /** A targetSdk-23 app on legacy storage may download into any external folder (Robolectric allows only the standard ones). */
    @Implements(DownloadManager.Request.class)
    public static class LegacyRequest extends ShadowDownloadManager.ShadowRequest {
        /**
         * The real Request being shadowed; it is returned so the app can keep chaining builder
         * calls on it.
         */
        @RealObject DownloadManager.Request request;

        /**
         * Places the file at <external storage>/<dir>/<subPath>. For example, ("Download",
         * "3_nepal.map") becomes <external storage>/Download/3_nepal.map.
         */
        @Implementation
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dir, String subPath) {
            File base = new File(Environment.getExternalStorageDirectory(), dir); // Robolectric's public dirs lie elsewhere
            // The folder is created here so that download() can later copy into the destination
            // without a missing parent.
            base.mkdirs();
            setDestinationFromBase(base, subPath);
            return request;
        }
    }

    /** Numbers downloads from 1 and reports COLUMN_LOCAL_FILENAME (the destination's path) as DownloadManager does. */
    @Implements(DownloadManager.class)
    public static class LegacyDownloads extends ShadowDownloadManager {
        @Implementation
        protected long enqueue(DownloadManager.Request request) {
            long id = super.enqueue(request);
            if (id == 0) { // the shadow starts at 0, which the app reads as "none tracked"
                // Drops the id-0 entry so that only the re-enqueued request, with the next id,
                // stays tracked; getRequestCount then counts the request once.
                remove(id);
                id = super.enqueue(request);
            }
            return id;
        }

        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            return new CursorWrapper(super.query(query)) {
                @Override
                public String getString(int column) {
                    return column == getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME)
                            ? Uri.parse(super.getString(getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath()
                            : super.getString(column);
                }
            };
        }
    }

    // Deletes the map and search offer folders, so offers from one test cannot leak into the next.
    // It runs both before and after each test.
    static void clearOffers() {
        AppUtils.deleteRecursive(new File(BACKEND, "map"));
        AppUtils.deleteRecursive(new File(BACKEND, "search"));
    }

    // Writes the content as UTF-8 to BACKEND/<kind>/<name>, creating the folder. The number in
    // front of the underscore is the version the tests expect: 2_nepal.map yields map version 2.
    static void offer(String kind, String name, String content) throws Exception {
        File f = new File(BACKEND, kind + "/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes("UTF-8"));
    }

    /** Sets the default zone so that Calendar.getInstance() reads hour:30 now. */
    static void localTime(int hour) {
        // Worked example: with UTC at 10:15 and hour 22, the target is 1350 minutes and the
        // current time is 615, giving 735. That is above 720, so it becomes -705 minutes
        // (UTC-11:45), and local time reads 22:30 the previous day. The double modulo keeps the
        // value in 0..1439 even when the difference is negative, and the final step keeps the
        // offset within ±12 hours.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int offset = ((hour * 60 + 30 - utc.get(Calendar.HOUR_OF_DAY) * 60 - utc.get(Calendar.MINUTE)) % 1440 + 1440) % 1440;
        TimeZone.setDefault(new SimpleTimeZone((offset > 720 ? offset - 1440 : offset) * 60000, "test"));
    }

    /** A file in each cache directory. */
    static File[] cacheFiles(Context c) throws IOException {
        // One file in the internal cache and one in the external cache, each under tiles/, with
        // parents created.
        File[] files = {new File(c.getCacheDir(), "tiles/1.png"), new File(c.getExternalCacheDir(), "tiles/1.png")};
        for (File f : files) {
            f.getParentFile().mkdirs();
            f.createNewFile();
        }
        return files;
    }

    // The download id the app tracks in its preferences; 0, the default, means no download is
    // tracked.
    static long trackedId(Context c) {
        return c.getSharedPreferences("download preferences", 0).getLong("active download id", 0);
    }

    // Builds the service with an explicit intent and runs onCreate and onStartCommand (flags 0,
    // start id 1). The force_download extra is added only when force is true.
    static MapUpdateService startMapUpdate(boolean force) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapUpdateService.class);
        if (force) intent.putExtra("force_download", true);
        return Robolectric.buildService(MapUpdateService.class, intent).create().startCommand(0, 1).get();
    }

    <T extends Service> T start(Class<T> service) {
        // Same lifecycle as startMapUpdate, for any service started with a plain explicit intent.
        return Robolectric.buildService(service, new Intent(app, service)).create().startCommand(0, 1).get();
    }

    ShadowDownloadManager downloads() {
        return shadowOf(app.getSystemService(DownloadManager.class));
    }

    ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    // Runs the query on the app's own database and returns the first column of the first row as a
    // long.
    long count(String sql) {
        return DatabaseUtils.longForQuery(DbHelper.getInstance(app).openDatabase(), sql, null);
    }

    /** Delivers the broadcast to the manifest's receivers that match it, as Android does. */
    void deliver(Intent intent) throws Exception {
        // Each matching receiver is created through its no-argument constructor and called
        // synchronously on the test thread. The main looper is idled afterwards so work they
        // posted runs before the caller checks results.
        for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance()).onReceive(app, intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    void network(int type, boolean connected) throws Exception {
        // Reports one active network of the given type: subtype 0, available, and connected only
        // when connected is true. Then delivers the connectivity broadcast.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected));
        deliver(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    static void running(Context c, Class<?> service) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(c, service);
        // Replaces the running-service list, so only this one service is reported as running.
        shadowOf(c.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));
    }

    String nextService() {
        // Pops the next recorded startService intent; null once the queue is empty.
        Intent i = shadowOf(app).getNextStartedService();
        return i == null ? null : i.getComponent().getClassName();
    }

    @Before
    public void backend() throws Exception {
        // Runs after AppTest.resetApp, because JUnit runs the superclass @Before first. The
        // database singleton has just been cleared, so a fresh helper is initialised here.
        DbHelper.getInstance(app).initDatabase();
        startBackend();
        clearOffers();
    }

    @After
    public void restore() {
        TimeZone.setDefault(ZONE);
        clearOffers();
    }

    /** Starts MapUpdateService forced and returns the queued download's id. */
    long queued() throws Exception {
        // Two newer versions are offered. The tests expect the first one, version 2, to be queued.
        offer("map", "2_nepal.map", "map version 2");
        offer("map", "3_nepal.map", "map version 3");
        startMapUpdate(true);
        // The service queues its download off the test's path, so this polls for the tracked id
        // and fails after 20 s if none appears.
        waitFor(() -> trackedId(app) != 0);
        return trackedId(app);
    }

    /** What DownloadManager does for the request: fetch its url to its destination. */
    File download(long id, int status) throws Exception {
        // Plays DownloadManager's role for the request: fetches its URL from the backend into its
        // destination, then sets the status. Files.copy throws if the destination already exists,
        // so each id can be downloaded only once.
        ShadowDownloadManager.ShadowRequest r = shadowOf(downloads().getRequest(id));
        File dest = new File(r.getDestination().getPath());
        try (InputStream in = new URL(r.getUri().toString()).openStream()) {
            Files.copy(in, dest.toPath());
        }
        r.setStatus(status);
        return dest;
    }

    void downloadComplete(long id) throws Exception {
        // Broadcasts completion for this id to the manifest's receivers.
        deliver(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    @Test
    public void mapUpdateQueuesFirstOfferedVersionOverWifi() throws Exception {
        // Checks the queued request: the version 2 URL, Wi-Fi only, a destination under
        // .mymap/temp, and exactly one request.
        ShadowDownloadManager.ShadowRequest r = shadowOf(downloads().getRequest(queued()));
        assertEquals("http://maps.example/backend/updates/map/2_nepal.map", r.getUri().toString());
        assertEquals(DownloadManager.Request.NETWORK_WIFI, r.getAllowedNetworkTypes());
        assertEquals(Environment.getExternalStorageDirectory() + "/.mymap/temp/2_nepal.map", r.getDestination().getPath());
        assertEquals(1, downloads().getRequestCount());
    }

    @Test
    public void completedDownloadReplacesMapAndAsksForCacheClear() throws Exception {
        // On success the map file gets the new content, the meta version becomes 2, the temp file
        // is gone, tracking is reset to 0, and the cache-clear flag is set.
        long id = queued();
        File temp = download(id, DownloadManager.STATUS_SUCCESSFUL);
        downloadComplete(id);
        settle();
        assertEquals(2, new MetaDb(app).getMapMeta().getVersion());
        assertEquals("map version 2", new String(Files.readAllBytes(new File(MapHelper.mapFilePath).toPath()), "UTF-8"));
        assertFalse(temp.exists());
        assertEquals(0, trackedId(app));
        assertTrue(app.getSharedPreferences("download preferences", 0).getBoolean("clear_map_cache", false));
    }

    @Test
    public void mapThatCannotBeMovedInKeepsTheOldOne() throws Exception {
        // Deleting the temp file before the broadcast makes the move fail. The old map must
        // survive and the id must stay tracked.
        long id = queued();
        File map = new File(MapHelper.mapFilePath);
        map.getParentFile().mkdirs();
        Files.write(map.toPath(), "map version 1".getBytes("UTF-8"));
        download(id, DownloadManager.STATUS_SUCCESSFUL).delete(); // gone before the move
        downloadComplete(id);
        settle();
        assertEquals("map version 1", new String(Files.readAllBytes(map.toPath()), "UTF-8"));
        assertEquals(id, trackedId(app));
    }

    @Test
    public void searchUpdateImportsEachNewerVersion() throws Exception {
        // Meta version 1 marks 1_old.txt as already imported, so "Old" is never added. "bad line"
        // in version 2 is skipped without stopping the run, and version 3 still imports.
        AppInstance.setSearchDataLoaded(true);
        new MetaDb(app).update(new Meta("S", 1));
        offer("search", "1_old.txt", "900||Old||x||1||a@b.c||w||Food||27.70,85.31\n");
        offer("search", "2_sdf.txt", "901||Tea House||Thamel||01-4||t@h.np||http://t.np||Food||27.71,85.31\nbad line\n");
        offer("search", "3_sdf.txt", "902||Bir Hospital||Kantipath||01-2||b@h.np||http://b.np||Hospitals||27.70,85.31\n");
        SearchUpdateService s = start(SearchUpdateService.class);
        waitFor(() -> shadowOf(s).isStoppedBySelf());
        assertEquals(3, new MetaDb(app).getSourceMeta().getVersion());
        assertEquals(1, count("SELECT count(*) FROM vt_pois WHERE p_name='Tea House'"));
        assertEquals(1, count("SELECT count(*) FROM vt_pois WHERE p_name='Bir Hospital'"));
        assertEquals(0, count("SELECT count(*) FROM vt_pois WHERE p_name='Old'"));
    }

    @Test
    public void contributionsAreSentAndAcceptedOnesDeleted() throws Exception {
        // The file is deleted first, so the assertion reads only what this run sent.
        File received = new File(BACKEND, "received/contribution.txt");
        received.delete();
        ContributionDb db = new ContributionDb(app);
        db.insert(new Contribution("Ram", "ram@example.com", "Tea House", "Thamel", "Food", "Nice tea", "1", "27.71,85.31"));
        ContributionService s = start(ContributionService.class);
        waitFor(() -> shadowOf(s).isStoppedBySelf());
        assertTrue(db.getAll().isEmpty());
        String sent = new String(Files.readAllBytes(received.toPath()), "UTF-8");
        // The address and location are sent together and form-encoded: Thamel(27.71,85.31) becomes
        // Thamel%2827.71%2C85.31%29.
        assertTrue(sent, sent.contains("pn=Tea+House") && sent.contains("pa=Thamel%2827.71%2C85.31%29"));
    }

    @Test
    public void wifiStartsServicesAndSchedulesRestarts() throws Exception {
        // A connected Wi-Fi network starts the three services in this order and sets an RTC_WAKEUP
        // alarm that repeats every two hours.
        network(ConnectivityManager.TYPE_WIFI, true);
        assertEquals(MapUpdateService.class.getName(), nextService());
        assertEquals(SearchUpdateService.class.getName(), nextService());
        assertEquals(ContributionService.class.getName(), nextService());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(2 * AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
        // the alarm fires: ServiceScheduleReceiver starts the services not running
        running(app, SearchUpdateService.class);
        assertEquals(ServiceScheduleReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        deliver(shadowOf(alarm.operation).getSavedIntent());
        assertEquals(MapUpdateService.class.getName(), nextService());
        assertEquals(ContributionService.class.getName(), nextService());
        assertNull(nextService());
    }

    @Test
    public void permissionScreenSetsHourlyAlarmWhoseLocationServiceStoresFix() throws Exception {
        // The intro-guide preference is set, so the launcher goes straight to the permission
        // screen, which leads on to DirectionsActivity and leaves an hourly alarm for the location
        // service.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppInstance.getPreferences().edit().putBoolean("user_intro_guides", true).commit();
        launch(launcherIntent());
        Intent permissions = nextStarted();
        assertEquals(PermissionActivity.class.getName(), permissions.getComponent().getClassName());
        launch(permissions);
        assertEquals(DirectionsActivity.class.getName(), nextStarted().getComponent().getClassName());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(BackgroundLocationService.class.getName(), intent.getComponent().getClassName());

        BackgroundLocationService s = Robolectric.buildService(BackgroundLocationService.class, intent).create().startCommand(0, 1).get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(27.7172);
        fix.setTime(System.currentTimeMillis());
        // Delivering a GPS fix must store it as the app's last location and make the service stop
        // itself.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(27.7172, AppInstance.getLastLocation().getLatitude(), 1e-9);
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void cacheClearServiceEmptiesCachesAndStops() throws Exception {
        File[] cached = cacheFiles(app);
        // The service must delete both cache files and then stop itself.
        CacheClearService s = start(CacheClearService.class);
        waitFor(() -> shadowOf(s).isStoppedBySelf());
        assertFalse(cached[0].exists() || cached[1].exists());
    }

    @Test
    public void nightGateAndTrackedDownloadBlock() throws Exception {
        offer("map", "2_nepal.map", "map version 2");
        // At 22:30 the service stops without queuing anything. At 23:30 it queues the download and
        // keeps running. A tracked download then blocks even a forced check, so only one request
        // exists.
        localTime(22);
        assertTrue(shadowOf(startMapUpdate(false)).isStoppedBySelf());
        localTime(23);
        MapUpdateService night = startMapUpdate(false);
        waitFor(() -> trackedId(app) != 0);
        assertFalse(shadowOf(night).isStoppedBySelf());
        // a tracked download blocks even a forced check
        assertTrue(shadowOf(startMapUpdate(true)).isStoppedBySelf());
        assertEquals(1, downloads().getRequestCount());
    }

    @Test
    public void receiverIgnoresOtherIdsAndFailedDownloads() throws Exception {
        long id = queued();
        // someone else's download of a map file completes
        DownloadManager.Request other = new DownloadManager.Request(Uri.parse("http://maps.example/backend/updates/map/3_nepal.map"));
        other.setDestinationInExternalPublicDir("Download", "3_nepal.map");
        // Enqueued through the same shadow, so otherId is non-zero and differs from id. The
        // receiver must ignore it, and a failed status for the app's own id must leave everything
        // unchanged.
        long otherId = app.getSystemService(DownloadManager.class).enqueue(other);
        download(otherId, DownloadManager.STATUS_SUCCESSFUL);
        downloadComplete(otherId);
        File temp = download(id, DownloadManager.STATUS_FAILED);
        downloadComplete(id);
        settle();
        assertTrue(temp.exists());
        assertNull(new MetaDb(app).getMapMeta());
        assertEquals(id, trackedId(app));
        assertFalse(app.getSharedPreferences("download preferences", 0).getBoolean("clear_map_cache", false));
    }

    @Test
    public void failedImportStopsTheRunAndIsRetriedNextTime() throws Exception {
        AppInstance.setSearchDataLoaded(true);
        offer("search", "2_sdf.txt", "901||Tea House||Thamel||01-4||t@h.np||http://t.np||Food||27.71,85.31\n");
        new File(BACKEND, "search/3_sdf.txt").mkdirs(); // offered, but its url cannot be served
        offer("search", "4_sdf.txt", "902||Bir Hospital||Kantipath||01-2||b@h.np||http://b.np||Hospitals||27.70,85.31\n");
        // The first run imports version 2 and stops at the unreadable version 3, so version 4 is
        // not imported. Once version 3 is served, the second run imports versions 3 and 4.
        SearchUpdateService first = start(SearchUpdateService.class);
        waitFor(() -> shadowOf(first).isStoppedBySelf());
        assertEquals(2, new MetaDb(app).getSourceMeta().getVersion());
        assertEquals(0, count("SELECT count(*) FROM vt_pois WHERE p_name='Bir Hospital'"));
        new File(BACKEND, "search/3_sdf.txt").delete();
        offer("search", "3_sdf.txt", "903||Fire Station||Durbar Marg||01-3||f@s.np||http://f.np||Police||27.71,85.32\n");
        SearchUpdateService second = start(SearchUpdateService.class);
        waitFor(() -> shadowOf(second).isStoppedBySelf());
        assertEquals(4, new MetaDb(app).getSourceMeta().getVersion());
        assertEquals(2, count("SELECT count(*) FROM vt_pois WHERE p_name IN ('Bir Hospital', 'Fire Station')"));
    }

    @Test
    public void onlyConnectedWifiStartsServices() throws Exception {
        // Each pair is a network type and a connected flag: mobile connected, then Wi-Fi
        // disconnected. Leaving a connected Wi-Fi network for either one must start nothing new,
        // must stop SearchUpdateService, and must cancel the alarms.
        int[][] others = {{ConnectivityManager.TYPE_MOBILE, 1}, {ConnectivityManager.TYPE_WIFI, 0}};
        for (int[] other : others) {
            network(ConnectivityManager.TYPE_WIFI, true);
            while (nextService() != null) ;
            network(other[0], other[1] == 1);
            assertNull(nextService());
            assertEquals(SearchUpdateService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
            assertTrue(alarms().getScheduledAlarms().isEmpty());
        }
    }
}
