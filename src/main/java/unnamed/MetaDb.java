/*
 * Keeps one vt_meta row per type string, each holding a version number, and offers lookups by
 * type, including the fixed types 'S' and 'M'. insert and update both call find first and hand off
 * to each other, so either acts as an upsert: an existing type has its version replaced, and a new
 * one is inserted. Every database error is swallowed and shows up only as a null, false or 0
 * result.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class MetaDb extends BaseDao {

    public MetaDb(Context context) {
        super(context);
    }

    @Override
    public long insert(Object data) {
        // Stays 0 when the cast or the insert throws, so here 0 marks failure rather than -1.
        long pid = 0;
        try {
            Meta meta = (Meta) data;
            if (find(meta) == null) {
                ContentValues initialValues = new ContentValues();
                initialValues.put("m_type", meta.getType());
                initialValues.put("m_ver", meta.getVersion());
                pid = getDatabase().insert("vt_meta", null, initialValues);
            } else {
                update(meta);
                // For an existing type the returned id is taken from the passed Meta, not from the
                // stored row.
                pid = meta.getId();
            }
        } catch (Exception e) {
        }

        return pid;
    }

    /**
     * Only type and version are read; the row id is not passed to Meta.
     */
    public Meta fromCursor(Cursor cursor) {
        return new Meta(
                cursor.getString(cursor.getColumnIndex("m_type")),
                cursor.getInt(cursor.getColumnIndex("m_ver"))
        );
    }

    public Object find(Object object) {
        Meta meta = null;
        try {
            Meta filterMeta = (Meta) object;
            String sql = "SELECT * FROM vt_meta WHERE m_type=?";
            Cursor cursor = getDatabase().rawQuery(sql, new String[]{filterMeta.getType()});
            if (cursor.moveToFirst()) {
                meta = fromCursor(cursor);
            }
            cursor.close();
        } catch (Exception e) {
        }

        return meta;
    }

    /**
     * Same lookup as find with the type fixed to 'S'; getMapMeta below does the same for 'M'.
     */
    public Meta getSourceMeta() {
        Meta meta = null;
        try {
            String sql = "SELECT * FROM vt_meta WHERE m_type='S'";
            Cursor cursor = getDatabase().rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                meta = fromCursor(cursor);
            }
            cursor.close();
        } catch (Exception e) {
        }

        return meta;
    }

    public Meta getMapMeta() {
        Meta meta = null;
        try {
            String sql = "SELECT * FROM vt_meta WHERE m_type='M'";
            Cursor cursor = getDatabase().rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                meta = fromCursor(cursor);
            }
            cursor.close();
        } catch (Exception e) {
        }

        return meta;
    }

    @Override
    public boolean update(Object data) {
        try {
            Meta meta = (Meta) data;
            // The find check keeps the mutual calls bounded: insert only calls update after find
            // returned a row, and this branch only calls insert after find returned none.
            if (find(meta) != null) {
                ContentValues initialValues = new ContentValues();
                initialValues.put("m_ver", meta.getVersion());
                String selection = "m_type=?";
                // Rows are matched by type, so every row with that type gets the new version; true
                // means at least one row changed.
                int count = getDatabase().update("vt_meta", initialValues, selection, new String[]{meta.getType()});
                return count > 0;
            } else {
                long id = insert(meta);
                return id > 0;
            }
        } catch (Exception e) {
        }
        return false;
    }
}
