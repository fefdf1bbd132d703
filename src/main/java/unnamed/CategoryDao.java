/*
 * Keeps categories unique by label: insert first looks a category up by name and returns its
 * existing id, inserting a new vt_category row only when none matches.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * Category Dao class
 */
public class CategoryDao extends BaseDao {


    public CategoryDao(Context context) {
        super(context);
    }

    public long insert(Object object) {

        Category category = (Category) object;
        long ret;

        Category c = (Category) findCategory(category);

        // For example, inserting a category named Food twice yields the same id both times, and
        // the second call writes nothing.
        if (c != null) {
            ret = c.getId();
        } else {

            ContentValues initialValues = new ContentValues();
            initialValues.put(DbHelper.colCatLabel, category.getName());
            ret = getDatabase().insert("vt_category", null, initialValues);
        }
        return ret;
    }

    public Object findCategory(Object object) {
        Category category = (Category) object;
        Category ret = null;

        String label = category.getName();
        String sql = "SELECT * FROM vt_category WHERE " + DbHelper.colCatLabel + " = ?";
        // The label is bound as a parameter; String.valueOf turns a null name into the text null,
        // which is then matched literally.
        Cursor c = getDatabase().rawQuery(sql, new String[]{String.valueOf(label)});

        if (c.moveToFirst()) {
            ret = new Category(
                    c.getInt(c.getColumnIndex(DbHelper.colCatId)),
                    c.getString(c.getColumnIndex(DbHelper.colCatLabel))
            );
        }

        c.close();

        return ret;
    }



}
