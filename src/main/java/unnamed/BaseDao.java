/*
 * Holds the shared DbHelper and lazily gets one database connection per DAO instance; subclasses
 * run their queries through getDatabase and override whichever generic operations they support.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Base Dao class
 */
public abstract class BaseDao {

    private SQLiteDatabase database;
    private DbHelper helper;

    /**
     * Instantiates database helper
     */
    public BaseDao(Context context) {
        helper = DbHelper.getInstance(context);
    }

    /**
     * Get database reference
     */
    public SQLiteDatabase getDatabase() {
        // The connection is requested from the helper on the first call only; later calls reuse
        // the stored reference.
        if (database == null) {
            database = helper.openDatabase();
        }
        return database;
    }

    // Neutral defaults; each DAO overrides the operations it supports.
    public long insert(Object object) {
        return -1;
    }

    public Object find(Object object) {
        return null;
    }

    public boolean update(Object object) {
        return false;
    }

    public boolean delete(Object object) {
        return false;
    }

    public List<?> getAll() {
        return new ArrayList<>();
    }

    public boolean deleteAll() {
        return false;
    }

}
