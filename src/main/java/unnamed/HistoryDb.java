/*
 * Keeps search keywords in vt_history, one row per distinct keyword, and reads them back newest
 * first. insert calls find to skip keywords already stored, and both build History objects from
 * the id, keyword and created-at columns named in DbHelper.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class HistoryDb extends BaseDao {
    public HistoryDb(Context context) {
        super(context);
    }

    @Override
    public long insert(Object object) {
        // -1 is returned both when the keyword already exists and when the insert throws, so a
        // caller cannot tell the two cases apart.
        long id = -1;
        History history = (History) object;
        if (find(history) == null) {

            ContentValues initialValues = new ContentValues();
            // Only the keyword is written; the id and created-at values come from the table.
            initialValues.put(DbHelper.colHistoryKeyword, history.getKeyword());
            try {
                id = getDatabase().insert("vt_history", null, initialValues);
            } catch (Exception e) {
                DebugLog.logDebug("==>", "HistoryModel --> Exception raised : " + e.getMessage());
            }
        }
        return id;
    }

    @Override
    public Object find(Object object) {
        History history = (History) object;
        String sql = "SELECT * FROM vt_history WHERE " + DbHelper.colHistoryKeyword + " = ?";
        // The keyword is bound as a parameter, so quotes in it need no escaping; only the first
        // matching row is read.
        Cursor cursor = getDatabase().rawQuery(sql, new String[]{history.getKeyword()});
        if (cursor.moveToFirst()) {
            history = new History(cursor.getInt(cursor.getColumnIndex(DbHelper.colHistoryId)),
                    cursor.getString(cursor.getColumnIndex(DbHelper.colHistoryKeyword)),
                    cursor.getString(cursor.getColumnIndex(DbHelper.colHistoryCreatedAt)));
        } else {
            history = null;
        }

        cursor.close();
        return history;
    }

    @Override
    public List<History> getAll() {
        List<History> data = new ArrayList<>();
        // Descending on the created-at column, so the latest searches come first in the order
        // SQLite gives for that column's stored values.
        String sql = "SELECT * FROM vt_history ORDER BY " + DbHelper.colHistoryCreatedAt + " DESC ";
        Cursor cursor = getDatabase().rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                data.add(new History(cursor.getInt(cursor.getColumnIndex(DbHelper.colHistoryId)),
                        cursor.getString(cursor.getColumnIndex(DbHelper.colHistoryKeyword)),
                        cursor.getString(cursor.getColumnIndex(DbHelper.colHistoryCreatedAt))));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return data;
    }

    @Override
    public boolean deleteAll() {
        return getDatabase().delete("vt_history", null, null) >= 0;
    }

    @Override
    public boolean delete(Object object) {
        History data = (History) object;
        return getDatabase().delete("vt_history", DbHelper.colHistoryId + " = " + data.getId(), null) >= 0;
    }
}
