package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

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
        // The handle is cached per DAO after the first call. If the helper is closed later, this
        // DAO keeps the closed handle.
        if (database == null) {
            database = helper.openDatabase();
        }
        return database;
    }


}
