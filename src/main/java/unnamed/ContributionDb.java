/*
 * Stores, lists and deletes user contributions in the vt_contrubutions table. Rows become
 * Contribution objects through fromCursor, and Contribution objects become ContentValues in
 * insert. All access goes through the database handle that BaseDao supplies via getDatabase().
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ContributionDb extends BaseDao {

    public ContributionDb(Context context) {
        super(context);
    }

    /**
     * Reads every c_* column by name, so any query passed here must select all ten of them.
     */
    private Contribution fromCursor(Cursor cursor) {
        return new Contribution(
                cursor.getLong(cursor.getColumnIndex("c_id")),
                cursor.getString(cursor.getColumnIndex("c_username")),
                cursor.getString(cursor.getColumnIndex("c_useremail")),
                cursor.getString(cursor.getColumnIndex("c_pn")),
                cursor.getString(cursor.getColumnIndex("c_pa")),
                cursor.getString(cursor.getColumnIndex("c_pc")),
                cursor.getString(cursor.getColumnIndex("c_pm")),
                cursor.getString(cursor.getColumnIndex("c_pr")),
                cursor.getString(cursor.getColumnIndex("c_date")),
                cursor.getString(cursor.getColumnIndex("c_cor"))
        );
    }

    @Override
    public long insert(Object object) {
        Contribution contribution = (Contribution) object;
        // c_id and c_date are not put here, so on a new row their values come from the table
        // itself and not from the Contribution.
        ContentValues initialValues = new ContentValues();
        initialValues.put("c_username", contribution.getName());
        initialValues.put("c_useremail", contribution.getEmail());
        initialValues.put("c_pn", contribution.getLocName());
        initialValues.put("c_pa", contribution.getLocAddress());
        initialValues.put("c_pc", contribution.getFieldName());
        initialValues.put("c_pm", contribution.getLocMessage());
        initialValues.put("c_pr", contribution.getLocRating());
        initialValues.put("c_cor", contribution.getCoordinates());

        // Any exception from the insert is turned into -1, the same value SQLiteDatabase.insert
        // returns on its own failure, so callers need to test for -1 only.
        try {
            return getDatabase().insert("vt_contrubutions", null, initialValues);
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public boolean delete(Object obj) {
        Contribution contribution = (Contribution) obj;
        // Returns true only when at least one row with that id was removed; an id with no row
        // gives false.
        return getDatabase().delete("vt_contrubutions", "c_id=" + contribution.getId(), null) > 0;
    }

    @Override
    public List<Contribution> getAll() {
        Cursor cursor = null;
        List<Contribution> contributions = new ArrayList<>();
        try {
            cursor = getDatabase().rawQuery("Select * from vt_contrubutions", null);
            if (cursor.moveToFirst()) {
                do {
                    contributions.add(fromCursor(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // A failed query or mapping is only logged, and rows read before the failure stay in
            // the list, so callers may get a partial or empty list but never null.
            Log.e("==> ContributeDb", "getAll: " + e.getMessage());
        }

        // Closed after the try so the cursor is released even when the loop threw; it is still
        // null if rawQuery itself failed.
        if (cursor != null) {
            cursor.close();
        }
        return contributions;
    }
}
