/*
 * Checks the rules the first-start jobs keep when their inputs are already present, partly
 * present, cut off or malformed. Existing map and route files are left alone and only missing ones
 * are unpacked, and truncated asset archives leave no partial files. An older database upgrades
 * without losing user places, bookmarks or the map version, a bad search-data line fails the whole
 * load, and the meta and POI tables update rows in place. Most tests first call
 * DbHelper.initDatabase so the tables exist, and three of them change the assets the code under
 * test sees by pointing an AssetManager at a zip built on the fly.
 */
package com.jalvetor.mymap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.jalvetor.mymap.app.AppInstance;
import com.jalvetor.mymap.service.SearchDataLoadService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;

import unnamed.AppConstants;
import unnamed.AssetFileInitializer;
import unnamed.Category;
import unnamed.DbHelper;
import unnamed.MapHelper;
import unnamed.Meta;
import unnamed.MetaDb;
import unnamed.Poi;
import unnamed.PoiDb;
import unnamed.PoiImporter;
import unnamed.StorageUtils;

/** The rules the first-start jobs rest on. */
public class FirstStartRulesTest extends AppTest {
    /**
     * Decodes the whole file with the platform's default charset, which is enough for the ASCII
     * markers these tests write.
     */
    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    /**
     * Creates any missing parent folders first, so callers can write into directories the app has
     * not made yet, and returns the file so it can be read or deleted later.
     */
    static File write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    /**
     * Counts rows through the DbHelper singleton's database; queryNumEntries fails when the table
     * does not exist, so a count of zero also shows the table was created.
     */
    long rows(String table) {
        return DatabaseUtils.queryNumEntries(DbHelper.getInstance(app).openDatabase(), table);
    }

    @Test
    public void presentFilesAreKeptAndOnlyMissingRouteFilesUnzipped() throws Exception {
        // The "old" map file stands for one left by an earlier install: ensureMapFile must report
        // success without overwriting it, and since nothing is copied no map version is recorded.
        DbHelper.getInstance(app).initDatabase();
        File map = write(new File(MapHelper.mapFilePath), "old");
        // createAppDirectory returns the app directory, after which the cache directory exists as
        // well.
        assertEquals(AppConstants.appDirectory, StorageUtils.createAppDirectory());
        assertTrue(new File(AppConstants.cacheDirectory).isDirectory());
        assertTrue(AssetFileInitializer.ensureMapFile(app));
        assertEquals("old", read(map));
        assertNull(new MetaDb(app).getMapMeta());
        // Every route file is seeded with "old" and then only nodes is removed, so
        // ensureRoutingFiles has exactly one gap to fill.
        for (String name : MapHelper.routeFileNames) write(new File(MapHelper.routesDirectory, name), "old");
        File nodes = new File(MapHelper.routesDirectory, "nodes");
        nodes.delete();
        AssetFileInitializer.ensureRoutingFiles(app);
        // nodes now has the unpacked asset's length rather than the 3 bytes of "old", while edges
        // still holds "old", so files already present were skipped.
        assertEquals(4196, nodes.length());
        assertEquals("old", read(new File(MapHelper.routesDirectory, "edges")));
    }

    /** The app's context reading its assets from the given zip. */
    Context withAssets(File apk) {
        // This AssetManager reads only the given zip, so entries under assets/ inside it are what
        // the code sees; the ContextWrapper passes every other call through to the app.
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        return new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }

    @Test
    public void assetsCutOffMidwayLeaveNoPartFiles() throws Exception {
        DbHelper.getInstance(app).initDatabase();
        File apk = new File(app.getCacheDir(), "cut.zip");
        // Each real archive goes under the path the app reads it from, but only the first half of
        // its bytes is written, so unpacking it fails partway through.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String name : new String[]{"nepal.map.zip", "routes.zip"}) {
                byte[] whole = Files.readAllBytes(new File("src/main/assets/defaults/" + name).toPath());
                zip.putNextEntry(new ZipEntry("assets/defaults/" + name));
                zip.write(whole, 0, whole.length / 2);
            }
        }
        Context cut = withAssets(apk);
        // The cut map archive must make ensureMapFile return false and leave no map file behind.
        assertFalse(AssetFileInitializer.ensureMapFile(cut));
        assertFalse(new File(MapHelper.mapFilePath).exists());
        AssetFileInitializer.ensureRoutingFiles(cut);
        // Each route file must be either absent or exactly the size of its entry in the real
        // routes.zip; a half-written file fails this check.
        try (ZipFile whole = new ZipFile("src/main/assets/defaults/routes.zip")) {
            for (String name : MapHelper.routeFileNames) {
                File f = new File(MapHelper.routesDirectory, name);
                assertTrue(name, !f.exists() || f.length() == whole.getEntry(name).getSize());
            }
        }
    }

    @Test
    public void olderDatabaseKeepsUserPlacesBookmarksAndMapVersionWhenItsReplacementIsMissing() throws Exception {
        // The zip holds one unrelated asset, so the replacement database asset is absent from what
        // the helper sees.
        File apk = new File(app.getCacheDir(), "none.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/data/other.txt"));
        }
        DbHelper.getInstance(withAssets(apk)); // the helper the splash screen then uses
        File file = app.getDatabasePath(DbHelper.dbName);
        file.getParentFile().mkdirs();
        // A version-7 database in the older schema: a position is one 'lat,lon' text column, and
        // the place expected to be kept has p_type 1.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE vt_category (cat_id INTEGER PRIMARY KEY, cat_label TEXT)");
        old.execSQL("CREATE TABLE vt_pois (p_id INTEGER PRIMARY KEY, p_name TEXT, p_address TEXT, p_email TEXT, p_phone TEXT,"
                + " p_website TEXT, p_position TEXT, p_type INTEGER, p_category_class INTEGER, p_category INTEGER)");
        old.execSQL("CREATE TABLE vt_bookmark (b_id INTEGER PRIMARY KEY, b_poi INTEGER, b_date TEXT)");
        old.execSQL("CREATE TABLE vt_meta (m_id INTEGER PRIMARY KEY, m_type TEXT, m_ver INTEGER)");
        old.execSQL("INSERT INTO vt_category VALUES (1, 'Food')");
        old.execSQL("INSERT INTO vt_pois VALUES (5001, 'My Home', 'Jamal Road', 'NA', 'NA', 'NA', '27.704,85.316', 1, 0, 1)");
        old.execSQL("INSERT INTO vt_bookmark VALUES (7, 5001, '2016-01-02 10:00:00')");
        old.execSQL("INSERT INTO vt_meta (m_type, m_ver) VALUES ('M', 3)");
        old.setVersion(7);
        old.close();
        launch(launcherIntent()); // the splash screen brings the data up to date
        nextStarted();
        // The join ties the bookmark to its place and reads back, in one row, the latitude split
        // out of p_position into p_lats and the kept map version 3.
        assertEquals("My Home 27.704 3", DatabaseUtils.stringForQuery(DbHelper.getInstance(app).openDatabase(),
                "SELECT p_name || ' ' || p_lats || ' ' || m_ver FROM vt_pois, vt_bookmark, vt_meta WHERE b_poi = p_id", null));
        // vt_history is created by the upgrade even without the replacement asset, and it starts
        // empty.
        assertEquals(0, rows("vt_history"));
    }

    /** SearchDataLoadService reading its data file from the given assets. */
    public static class BadDataService extends SearchDataLoadService {
        /**
         * Static because Robolectric constructs the service itself; the test sets it before
         * building the service.
         */
        static AssetManager assets;

        @Override
        public AssetManager getAssets() {
            return assets;
        }
    }

    @Test
    public void badSearchDataLineFailsLoadAndResets() throws Exception {
        File apk = new File(app.getCacheDir(), "bad.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/data/sdf_20151216.txt"));
            // The first line is well formed, the second has too few fields and the third has a
            // position with no longitude.
            zip.write(("1||Good||Thamel||1||NA||NA||Food||27.70,85.31\nshort||line\n"
                    + "2||Bad||Thamel||1||NA||NA||Food||27.70\n").getBytes());
        }
        BadDataService.assets = new AssetManager();
        BadDataService.assets.addAssetPath(apk.getPath());
        BadDataService s = Robolectric.buildService(BadDataService.class).create().startCommand(0, 1).get();
        // The service stops itself once its background load ends, so the assertions below run only
        // after that.
        waitFor(() -> shadowOf(s).isStoppedBySelf());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals("Initialization Failed", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle());
        assertFalse(AppInstance.isSearchDataLoaded());
        // Not even the good first line stays in vt_pois and no source version is written, so a
        // failed load leaves the search data as if it had never been loaded.
        assertEquals(0, rows("vt_pois"));
        assertNull(new MetaDb(app).getSourceMeta());
    }

    @Test
    public void metaDbKeepsOneRowPerType() throws Exception {
        DbHelper.getInstance(app).initDatabase();
        MetaDb meta = new MetaDb(app);
        // update on a type with no row yet still returns true and adds it, and a second insert of
        // M replaces the first, so each type keeps one row holding its latest version.
        assertTrue(meta.insert(new Meta("M", 1)) > 0);
        assertTrue(meta.update(new Meta("S", 1)));
        meta.insert(new Meta("M", 2));
        assertTrue(meta.update(new Meta("S", 3)));
        assertEquals(2, meta.getMapMeta().getVersion());
        assertEquals(3, meta.getSourceMeta().getVersion());
        assertEquals(2, rows("vt_meta"));
    }

    @Test
    public void poiImporterUpsertsById() throws Exception {
        DbHelper.getInstance(app).initDatabase();
        PoiDb pois = new PoiDb(app);
        Location at = new Location("test");
        // The stored place has id 5; the import file renames it, contains a line with the
        // non-numeric id x, and adds id 6.
        pois.insert(new Poi(5, "Old Name", "Thamel", "NA", "NA", "NA", at, 0, 0, new Category("Food")));
        File data = write(new File(app.getCacheDir(), "update.txt"), "5||New Name||Thamel||1||NA||NA||Food||27.70,85.31\n"
                + "x||Broken||Thamel||1||NA||NA||Food||27.70,85.31\n6||Added||Kamaladi||2||NA||NA||Hotel||27.71,85.32\n");
        // Unlike the search-data load, the importer skips the broken line and still reports
        // success, updating id 5 in place rather than adding a second row.
        assertTrue(PoiImporter.importFromUrl(app, data.toURI().toString()));
        assertEquals("New Name", pois.findById(5).getName());
        assertEquals("Hotel", pois.findById(6).getCategory().getName());
        assertEquals(2, rows("vt_pois"));
    }
}
