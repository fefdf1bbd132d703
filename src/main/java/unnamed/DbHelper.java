/*
 * Manages one SQLite database file that is seeded by unzipping a prebuilt copy from the app's
 * assets. initDatabase copies the asset on first run. updateDatabaseData replaces the file with a
 * fresh asset copy and carries type-1 POIs, bookmarks and the M meta row across in memory. The
 * single instance holds both the SQLiteOpenHelper-managed connection and a second connection
 * opened directly by path in openDatabase, which the DAOs use, and close shuts both. The schema
 * built in onCreate serves resetDatabase and the cases where no asset copy is made.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalvetor.mymap.app.AppInstance;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

/**
 * Db Helper class
 */
public class DbHelper extends SQLiteOpenHelper {

    /**
     * Used both for the database path and to locate the asset, which is read from data/ plus this
     * name plus .zip and must contain an entry with exactly this name.
     */
    public static String dbName = "vt_mymap_db";
    /**
     * Passed to the helper constructor, so SQLiteOpenHelper calls onUpgrade when the stored
     * version is lower.
     */
    public static int dbVersion = 8;

    // CATEGORY TABLE
    public static String colCatId = "cat_id";
    public static String colCatLabel = "cat_label";

    public static String colHistoryId = "h_id";
    public static String colHistoryKeyword = "h_keyword";
    public static String colHistoryCreatedAt = "h_created_at";

    /**
     * Connection opened by path in openDatabase, kept apart from the one SQLiteOpenHelper manages.
     */
    private SQLiteDatabase database;
    private Context context;
    private static DbHelper instance = null;


    // SINGLETON
    private DbHelper(Context context) {
        super(context, dbName, null, dbVersion);
        this.context = context;
    }

    // SINGLETON
    public static DbHelper getInstance(Context context) {
        // Lazily creates the single instance; the context from the first call is kept, and later
        // callers get the same object whatever context they pass.
        if (instance == null) {
            instance = new DbHelper(context);
        }
        return instance;
    }

    private boolean databaseExists() {
        // Only checks that a file exists at the app's database path, not which tables it holds.
        File dbFile = context.getDatabasePath(dbName);
        return dbFile.exists();
    }

    /**
     * Copy database file from assets
     *
     * @throws IOException
     */
    private void copyDatabase() throws IOException {
        DebugLog.logDebug("==> SQLiteDbAdapter", "copyDataBase() called with: ");

        // The asset is a zip archive; entries are skipped until one named exactly dbName is
        // reached, and that entry's bytes are then read from the same stream.
        ZipInputStream zInput = new ZipInputStream(context.getAssets().open("data/" + dbName + ".zip"));
        // skip to the entry holding the database file
        while (!zInput.getNextEntry().getName().equals(DbHelper.dbName)) ;

        // Writes straight over the file at the database path, so callers close the connections on
        // it first.
        String outFileName = context.getDatabasePath(dbName).getPath();
        OutputStream myOutput = new FileOutputStream(outFileName);

        /* File has been found */

        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at the end of the current entry, which ends the loop after the last
        // chunk of up to 1024 bytes.
        while ((length = zInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }

        myOutput.flush();
        myOutput.close();
        zInput.close();
    }

    /**
     * initialize database
     */
    public void initDatabase() {
        // When the file is already there nothing is copied; only the helper's connections are
        // closed.
        boolean dbExists = databaseExists();
        if (dbExists) {
            close();
        } else {
            // Opening the database first makes the framework create the databases directory and a
            // new file, so the FileOutputStream below has a directory to write into; it is closed
            // again before the copy overwrites that file.
            getReadableDatabase();
            close();
            try {
                copyDatabase();
                // Set only after a successful copy; on IOException the error is logged and the
                // flag is not touched.
                AppInstance.setCanLoadFragment(true);
            } catch (IOException e) {
                e.printStackTrace();
                DebugLog.logError("==> SQLiteDbAdapter", "onCreate: failed to copy database : " + e.getMessage());
            }

        }

    }

    /**
     * update database
     */
    public void updateDatabaseData(SQLiteDatabase sqLiteDatabase) {

        DebugLog.logDebug("==> SQLiteDbAdapter", "updateDatabaseData() called");

        List<Poi> poIs = new ArrayList<>();
        // Only POIs with p_type 1 are backed up; rows of other types come solely from the fresh
        // asset copy.
        String sql = "SELECT * FROM vt_pois poi  INNER JOIN vt_category c ON " +
                "poi." + PoiDb.categoryColumn + " = c." + colCatId + " where poi.p_type = 1";
        Cursor c = sqLiteDatabase.rawQuery(sql, null);
        if (c.moveToFirst()) {
            //ListPois
            do {

                Poi poi = new Poi(
                        c.getInt(c.getColumnIndex(PoiDb.idColumn)),
                        c.getString(c.getColumnIndex(PoiDb.nameColumn)),
                        c.getString(c.getColumnIndex(PoiDb.addressColumn)),
                        c.getString(c.getColumnIndex(PoiDb.emailColumn)),
                        c.getString(c.getColumnIndex(PoiDb.phoneColumn)),
                        c.getString(c.getColumnIndex(PoiDb.websiteColumn)),
                        AppUtils.parseLocation(c.getString(c.getColumnIndex("p_position"))),
                        c.getInt(c.getColumnIndex(PoiDb.typeColumn)),
                        c.getInt(c.getColumnIndex(PoiDb.categoryClassColumn)),
                        new Category(
                                c.getInt(c.getColumnIndex(colCatId)),
                                c.getString(c.getColumnIndex(colCatLabel))
                        )
                );
                poIs.add(poi);
            } while (c.moveToNext());
        }
        c.close();

        List<Bookmark> bookmarks = new ArrayList<>();

        //Save Bookmark
        String sql2 = "SELECT * FROM vt_bookmark" +
                " b INNER JOIN vt_pois p ON b.b_poi = p." + PoiDb.idColumn + " INNER JOIN vt_category c ON " +
                "p." + PoiDb.categoryColumn + " = c." + colCatId;
        // The inner joins keep only bookmarks whose POI and category rows both exist; the full Poi
        // is rebuilt, but only its id, with the bookmark's id and date, is written back.
        Cursor c2 = sqLiteDatabase.rawQuery(sql2, null);
        if (c2.moveToFirst()) {
            //ListPois
            do {
                Bookmark bookmark = new Bookmark(
                        c2.getInt(c2.getColumnIndexOrThrow("b_id")),
                        new Poi(
                                c2.getInt(c2.getColumnIndex(PoiDb.idColumn)),
                                c2.getString(c2.getColumnIndex(PoiDb.nameColumn)),
                                c2.getString(c2.getColumnIndex(PoiDb.addressColumn)),
                                c2.getString(c2.getColumnIndex(PoiDb.emailColumn)),
                                c2.getString(c2.getColumnIndex(PoiDb.phoneColumn)),
                                c2.getString(c2.getColumnIndex(PoiDb.websiteColumn)),
                                AppUtils.parseLocation(c2.getString(c2.getColumnIndex("p_position"))),
                                c2.getInt(c2.getColumnIndex(PoiDb.typeColumn)),
                                c2.getInt(c2.getColumnIndex(PoiDb.categoryClassColumn)),
                                new Category(
                                        c2.getInt(c2.getColumnIndex(colCatId)),
                                        c2.getString(c2.getColumnIndex(colCatLabel))
                                )
                        ),
                        c2.getString(c2.getColumnIndex("b_date"))
                );
                bookmarks.add(bookmark);
            } while (c2.moveToNext());
        }
        c2.close();

        //META
        Meta meta;
        // Only the first row with m_type M is kept; when there is none, the row restored later is
        // type M with version 1.
        Cursor cMeta = sqLiteDatabase.rawQuery("SELECT * FROM vt_meta WHERE m_type='M'", null);
        if (cMeta.moveToFirst()) {

            meta = new Meta(
                    cMeta.getString(cMeta.getColumnIndex("m_type")),
                    cMeta.getInt(cMeta.getColumnIndex("m_ver"))
            );

        } else {
            //default value
            meta = new Meta("M", 1);
        }
        cMeta.close();

        DebugLog.logDebug("==> SQLiteDbAdapter", "updateDatabaseData: Backup done ");
        // Backups of pois, bookmarks and meta are held only in memory from here on. If the copy
        // below fails, the tables are created anew for the inserts that follow.
        dropTables(sqLiteDatabase);
        DebugLog.logDebug("==> SQLiteDbAdapter", "updateDatabaseData: Truncate done");

        //copy fresh database from assets
        boolean copied = false;
        try {
            // The open connections are closed before the asset file is written over the database,
            // and the inserts below go through a connection opened on the new file.
            close();
            copyDatabase();
            copied = true;
        } catch (IOException e) {
            DebugLog.logError("==> SQLiteDbAdapter", "updateDatabaseData: --> " + e.getMessage());
        }
        // Whether or not the copy worked, the inserts go through the by-path connection, which is
        // not the helper-managed one, so opening it runs neither onCreate nor onUpgrade.
        sqLiteDatabase = openDatabase();
        // Without a fresh copy, the tables dropped above are rebuilt empty by onCreate before the
        // backups are inserted.
        if (!copied) {
            onCreate(sqLiteDatabase);
        }

        //ListPois
        for (Poi poi : poIs) {

            ContentValues initialValues = new ContentValues();
            // The original ids are inserted explicitly, so the bookmarks restored below still
            // point at the same POIs.
            initialValues.put(PoiDb.idColumn, poi.getId());
            initialValues.put(PoiDb.nameColumn, poi.getName());
            initialValues.put(PoiDb.addressColumn, poi.getAddress());
            initialValues.put(PoiDb.emailColumn, poi.getEmail());
            initialValues.put(PoiDb.phoneColumn, poi.getPhone());
            initialValues.put(PoiDb.websiteColumn, poi.getWebsite());
            // The location parsed from the p_position text on read is written back as separate
            // latitude and longitude values under PoiDb's column names.
            initialValues.put(PoiDb.latsColumn, poi.getLocation().getLatitude());
            initialValues.put(PoiDb.longsColumn, poi.getLocation().getLongitude());
            initialValues.put(PoiDb.typeColumn, poi.getType());
            initialValues.put(PoiDb.categoryClassColumn, poi.getCategoryClass());
            initialValues.put(PoiDb.categoryColumn, poi.getCategory().getId());

            sqLiteDatabase.insert("vt_pois", null, initialValues);


        }

        //Save Bookmark
        for (Bookmark bookmark : bookmarks) {
            ContentValues initialValues = new ContentValues();
            // b_id and b_date are restored as stored rather than left to the table defaults.
            initialValues.put("b_id", bookmark.getId());
            initialValues.put("b_poi", bookmark.getPoi().getId());
            initialValues.put("b_date", bookmark.getDate());
            sqLiteDatabase.insert("vt_bookmark", null, initialValues);
        }

        //Save Meta
        ContentValues initialValues = new ContentValues();
        initialValues.put("m_type", meta.getType());
        initialValues.put("m_ver", meta.getVersion());

        // m_id is not set, so the restored meta row gets a new autoincrement id.
        sqLiteDatabase.insert("vt_meta", null, initialValues);
        // Set here even when the copy failed and onCreate rebuilt the tables.
        AppInstance.setCanLoadFragment(true);

    }

    /**
     * Opens the database read-write
     */
    public SQLiteDatabase openDatabase() {
        // Reuses the stored connection while it is open and reopens by path on first use or after
        // close(); OPEN_READWRITE without CREATE_IF_NECESSARY needs the file to exist already.
        if (database == null || !database.isOpen()) {
            database = SQLiteDatabase.openDatabase(context.getDatabasePath(dbName).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        }
        return database;
    }

    /**
     * Drops all database tables
     */
    public void dropTables(SQLiteDatabase sqLiteDatabase) {
        // IF EXISTS lets each statement succeed on a file that lacks that table.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS vt_history");

        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS vt_pois");

        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS vt_category");

        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS vt_bookmark");

        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS vt_meta");

        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS vt_contrubutions");

        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS vt_route_histories");

    }

    /**
     * Closes database connections
     */
    @Override
    public synchronized void close() {

        // The by-path connection is closed first, then the helper's own; the stored reference
        // stays set, and openDatabase reopens it because isOpen is then false.
        if (database != null)
            database.close();
        super.close();
    }

    /**
     * RESET DATABASE
     */
    public void resetDatabase() {

        // getWritableDatabase may itself run onCreate or onUpgrade first; then every table is
        // dropped and recreated empty, so all POI, bookmark, meta and history rows are lost.
        SQLiteDatabase db = getWritableDatabase();
        dropTables(db);
        onCreate(db);
    }

    /**
     * Builds the schema from SQL when the helper creates the file, on reset, and as a fallback
     * when no asset copy is made; b_id, b_date, m_id and h_created_at are filled by the
     * AUTOINCREMENT and CURRENT_TIMESTAMP defaults.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE vt_category (" + colCatId + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + colCatLabel + " TEXT NOT NULL)");
        sqLiteDatabase.execSQL(PoiDb.createTableSql);
        sqLiteDatabase.execSQL("CREATE TABLE vt_bookmark (b_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "b_poi INTEGER NOT NULL REFERENCES vt_pois (" + PoiDb.idColumn + "), b_date TEXT DEFAULT CURRENT_TIMESTAMP)");
        sqLiteDatabase.execSQL("CREATE TABLE vt_meta (m_id INTEGER PRIMARY KEY AUTOINCREMENT, m_type TEXT NOT NULL, "
                + "m_ver INTEGER NOT NULL)");
        sqLiteDatabase.execSQL("CREATE TABLE vt_history (" + colHistoryId + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + colHistoryKeyword + " TEXT NOT NULL, " + colHistoryCreatedAt + " TEXT DEFAULT CURRENT_TIMESTAMP)");
        // vt_contrubutions and vt_route_histories, as an upgrade from before version 5 makes them
        onUpgrade(sqLiteDatabase, 0, dbVersion);
    }

    /**
     * Each branch adds the tables introduced after that version, so an upgrade from 5 runs both
     * branches, one from 6 creates only the route history table, and one from 7 to 8 changes
     * nothing; onCreate passes 0 so that every branch runs.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        if (oldVersion < 6) {

            String CREATE_CONTRIBUTION_TABLE = "CREATE TABLE vt_contrubutions " +
                    "(" +
                    "c_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "c_username TEXT DEFAULT Android_Service, " +
                    "c_useremail TEXT DEFAULT NA, " +
                    "c_pn TEXT NOT NULL, " +
                    "c_pa TEXT NOT NULL, " +
                    "c_pc TEXT DEFAULT contributed, " +
                    "c_pm TEXT DEFAULT NA, " +
                    "c_pr TEXT DEFAULT NA, " +
                    "c_cor TEXT DEFAULT '0,0' ," +
                    "c_date TEXT DEFAULT CURRENT_TIMESTAMP)";
            sqLiteDatabase.execSQL(CREATE_CONTRIBUTION_TABLE);
        }
        if (oldVersion < 7) {

            String CREATE_ROUTE_HISTORY_TABLE = "CREATE TABLE vt_route_histories (rh_id INTEGER PRIMARY KEY AUTOINCREMENT, rh_title TEXT NOT NULL, rh_descp TEXT, rh_src_id INTEGER NOT NULL REFERENCES vt_pois (p_id), rh_trg_id INTEGER NOT NULL REFERENCES vt_pois (p_id), rh_src_name TEXT NOT NULL, rh_trg_name TEXT NOT NULL );";

            sqLiteDatabase.execSQL(CREATE_ROUTE_HISTORY_TABLE);
        }


    }

}
