/*
 * Records routes between two POIs in vt_route_histories, with both end-point ids and names, and
 * lists the five most recent. Reading a row resolves its end points back to Poi objects through
 * PoiDb.findById. For that reason insert first makes sure both end points exist in vt_pois. A
 * route is identified by its source and target names, so inserting the same pair again returns the
 * stored row's id.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class RouteHistoryDb extends BaseDao {

    private PoiDb poiModel;

    public RouteHistoryDb(Context context) {
        super(context);
        poiModel = new PoiDb(context);
    }

    /**
     * Runs two extra POI queries per row; an end point whose id is 0 or is no longer in vt_pois
     * comes back as null.
     */
    private RouteHistory fromCursor(Cursor cursor) {
        Poi source = poiModel.findById(cursor.getInt(cursor.getColumnIndex("rh_src_id")));
        Poi target = poiModel.findById(cursor.getInt(cursor.getColumnIndex("rh_trg_id")));
        return new RouteHistory(
                cursor.getInt(cursor.getColumnIndex("rh_id")),
                source,
                target,
                cursor.getString(cursor.getColumnIndex("rh_descp"))
        );
    }

    @Override
    public long insert(Object data) {
        try {
            RouteHistory rh = (RouteHistory) data;
            // Matching is by names, not ids, so a new route whose end points share names with a
            // stored route reuses that route's id even if the POI ids differ.
            RouteHistory existing = findByNames(rh.getSource().getName(), rh.getTarget().getName());
            long id;
            if (existing != null) {
                id = existing.getId();
            } else {
                // make sure both end points exist before the route is stored
                if (poiModel.findById(rh.getSource().getId()) == null) {
                    // PoiDb.insert gives -1 on failure, which this negative check catches; a
                    // source with id 0 always reaches this insert because findById skips id 0.
                    if (0 > poiModel.insert(rh.getSource())) {
                        throw new IllegalStateException("Failed to insert source poi into database!");
                    }
                }

                if (poiModel.findById(rh.getTarget().getId()) == null) {
                    if (0 > poiModel.insert(rh.getTarget())) {
                        throw new IllegalStateException("Failed to insert target poi into database!");
                    }
                }

                ContentValues initialValues = new ContentValues();
                initialValues.put("rh_title", rh.getTitle());
                initialValues.put("rh_descp", rh.getDescription());
                initialValues.put("rh_src_id", rh.getSource().getId());
                initialValues.put("rh_trg_id", rh.getTarget().getId());
                initialValues.put("rh_src_name", rh.getSource().getName());
                initialValues.put("rh_trg_name", rh.getTarget().getName());
                // The new row id, or -1 if SQLiteDatabase.insert fails.
                id = getDatabase().insert("vt_route_histories", null, initialValues);
            }
            return id;
        } catch (IllegalStateException e) {
            // Rethrown as an unchecked RuntimeException carrying only the message; the route row
            // is not written, but a source POI inserted before a failed target stays stored.
            throw new RuntimeException(e.getMessage());
        }
    }

    public RouteHistory findByNames(String source, String target) {
        RouteHistory routeHistory = null;
        Cursor cursor = null;
        try {
            String sql = "SELECT * FROM vt_route_histories"
                    + " WHERE rh_src_name=?"
                    + " AND rh_trg_name=? LIMIT 1";

            cursor = getDatabase().rawQuery(sql, new String[]{source, target});
            // With no match the cursor is closed here and null is returned; any exception is
            // swallowed and also gives null.
            if (!cursor.moveToFirst()) {
                cursor.close();
                return routeHistory;
            }
            routeHistory = fromCursor(cursor);
        } catch (Exception e) {
        }

        if (cursor != null) {
            cursor.close();
        }

        return routeHistory;
    }

    public List<RouteHistory> getRecent() {
        Cursor cursor = null;
        List<RouteHistory> routeHistories = new ArrayList<>();
        try {
            // The five rows with the highest rh_id, highest first.
            String sql = "SELECT * FROM vt_route_histories ORDER BY rh_id DESC LIMIT 5";
            cursor = getDatabase().rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                do {
                    routeHistories.add(fromCursor(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // On any failure the partly filled list is replaced by an empty one, unlike
            // ContributionDb.getAll, which keeps partial results.
            routeHistories = new ArrayList<>();
        }

        if (cursor != null) {
            cursor.close();
        }

        return routeHistories;
    }

    @Override
    public boolean delete(Object obj) {
        RouteHistory rh = (RouteHistory) obj;
        // True only when a row with that id was removed.
        return getDatabase().delete("vt_route_histories", "rh_id=" + rh.getId(), null) > 0;
    }
}
