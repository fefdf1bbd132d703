/*
 * Stores bookmarks as vt_bookmark rows that point at a POI by id, and reads them back joined with
 * vt_pois and vt_category so that PoiDb.fromCursor can build each Poi from the same row. Its
 * methods are its own rather than overrides, so the inherited insert, find, update, delete, getAll
 * and deleteAll keep BaseDao's defaults.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * BookMark Dao class
 */
public class BookmarkDao extends BaseDao {

    public BookmarkDao(Context context) {
        super(context);
    }

    public long insertBookmark(Object object) {
        long ret = -1;

        try {

            ContentValues initialValues = new ContentValues();
            Poi poi = (Poi) object;

            // A POI that is already bookmarked is not inserted again, and -1 is returned; -1 is
            // also returned for any exception, such as a non-Poi argument, because errors are
            // swallowed.
            if (findBookmark(poi) == null) {
                // Only the POI id is set; b_id and b_date come from the AUTOINCREMENT and
                // CURRENT_TIMESTAMP defaults.
                initialValues.put("b_poi", poi.getId());
                ret = getDatabase().insert("vt_bookmark", null, initialValues);
            }

        } catch (Exception e) {
            //ignore
        }
        return ret;
    }

    public Object findBookmark(Poi poi) {
        Bookmark ret = null;

        String sql = "SELECT * FROM vt_bookmark" +
                " b INNER JOIN vt_pois p ON b.b_poi = p." + PoiDb.idColumn + " INNER JOIN vt_category c ON " +
                "p." + PoiDb.categoryColumn + " = c." + DbHelper.colCatId +
                " WHERE b.b_poi = " + poi.getId();
        Cursor c = getDatabase().rawQuery(sql, null);
        // Because of the inner joins, a bookmark whose POI or category row is missing is not
        // found; only the first matching row is used.
        if (c.moveToFirst()) {
            ret = new Bookmark(
                    c.getInt(c.getColumnIndex("b_id")),
                    PoiDb.fromCursor(c),
                    c.getString(c.getColumnIndex("b_date"))
            );
        }
        c.close();

        return ret;
    }

    public boolean deleteBookmarks(List<Bookmark> objects) {

        for (Bookmark bookmark : objects) {
            deleteBookmark(bookmark.getPoi());
        }

        // Returns true however many rows each delete removed.
        return true;

    }

    public List<Bookmark> getAllBookmarks() {
        List<Bookmark> bookmarks = new ArrayList<>();

        String sql = "SELECT * FROM vt_bookmark" +
                " b INNER JOIN vt_pois p ON b.b_poi = p." + PoiDb.idColumn + " INNER JOIN vt_category c ON " +
                "p." + PoiDb.categoryColumn + " = c." + DbHelper.colCatId;
        Cursor c = getDatabase().rawQuery(sql, null);
        if (c.moveToFirst()) {
            //ListPois
            do {
                Bookmark bookmark = new Bookmark(
                        c.getInt(c.getColumnIndexOrThrow("b_id")),
                        PoiDb.fromCursor(c),
                        c.getString(c.getColumnIndex("b_date"))
                );
                bookmarks.add(bookmark);
            } while (c.moveToNext());
        }
        c.close();

        return bookmarks;
    }


    public boolean deleteBookmark(Object object) {
        boolean ret = false;

        Poi poi = (Poi) object;
        // Removes every bookmark row for that POI id, not just one.
        int i = getDatabase().delete("vt_bookmark", "b_poi = " + poi.getId(), null);
        ret = i >= 0;

        return ret;

    }
}
