/*
 * Stores points of interest in vt_pois, each linked to a vt_category row. It answers lookups by
 * id, name, keyword and category class, and also finds the nearest address around a coordinate.
 * Most queries join vt_category and turn each row into a Poi through fromCursor, which also fills
 * in the distance from the app's last known location. insert and update store the category first
 * through the CategoryDao and save the value it returns as the row's category reference. Two
 * static great-circle helpers, distanceMeters and destinationPoint, support the address search.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PointF;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import com.jalvetor.mymap.app.AppInstance;

import org.mapsforge.core.model.LatLong;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

public class PoiDb extends BaseDao {
    /**
     * These names feed both createTableSql and every query and ContentValues in this class, so
     * renaming one changes the schema and the queries together, while a table already created
     * keeps its old column names.
     */
    public static String idColumn = "p_id";
    public static String nameColumn = "p_name";
    public static String addressColumn = "p_address";
    public static String emailColumn = "p_email";
    public static String phoneColumn = "p_phone";
    public static String websiteColumn = "p_website";
    public static String latsColumn = "p_lats";
    public static String longsColumn = "p_longs";
    public static String typeColumn = "p_type";
    public static String categoryColumn = "p_category";
    public static String categoryClassColumn = "p_category_class";

    /**
     * email, phone and website default to the text NA when an insert leaves them out; p_type
     * defaults to 0, the value findByKeyword filters on; p_category must point at a vt_category
     * id.
     */
    public static final String createTableSql = "CREATE TABLE vt_pois ("
            + idColumn + " INTEGER PRIMARY KEY NOT NULL, "
            + nameColumn + " TEXT NOT NULL, "
            + addressColumn + " TEXT NOT NULL, "
            + emailColumn + " TEXT DEFAULT NA, "
            + phoneColumn + " TEXT DEFAULT NA, "
            + websiteColumn + " TEXT DEFAULT NA, "
            + latsColumn + " DOUBLE NOT NULL, "
            + longsColumn + " DOUBLE NOT NULL, "
            + typeColumn + " INTEGER NOT NUll DEFAULT 0, "
            + categoryClassColumn + " INTEGER NOT NULL, "
            + categoryColumn + " INTEGER NOT NULL REFERENCES vt_category (" + DbHelper.colCatId + "))";
    /**
     * Used by insert and update to store the POI's category before the POI row itself is written.
     */
    CategoryDao categoryModel;
    /**
     * Default shared preferences, read by findByCategoryClass for the search radius and the
     * distance units.
     */
    private SharedPreferences preferences;

    public PoiDb(Context context) {
        super(context);
        categoryModel = new CategoryDao(context);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Haversine distance on a sphere of radius 6371000 m, with x and y in degrees and the cosine
     * terms taken from x. Example: (0,0) to (0,1) gives a = sin²(0.5°) ≈ 7.615e-5, c ≈ 0.017453
     * rad and d ≈ 111195 m.
     */
    public static double distanceMeters(PointF loc1, PointF loc2) {
        double dLon = Math.toRadians(loc2.x - loc1.x);
        double dLat = Math.toRadians(loc2.y - loc1.y);

        double loc1_lon = Math.toRadians(loc1.x);
        double loc2_lon = Math.toRadians(loc2.x);
        double a = Math.sin(dLon / 2) * Math.sin(dLon / 2) + Math.sin(dLat / 2) * Math.sin(dLat / 2) * Math.cos(loc1_lon) * Math.cos(loc2_lon);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double d = 6371000 * c;
        return d;
    }

    /**
     * Moves from loc1 by distanceMeters along bearingDegrees on the same 6371000 m sphere, using x
     * in the sine and cosine terms and adding the atan2 offset to y. Example: 1000 m becomes 1000
     * / 6371000 ≈ 1.5696e-4 rad.
     */
    public static PointF destinationPoint(PointF loc1, double distanceMeters, double bearingDegrees) {
        double distanceRadians = distanceMeters / 6371000f;
        double bearingRadians = Math.toRadians(bearingDegrees);

        double loc1_lon = Math.toRadians(loc1.x);
        double loc1_lat = Math.toRadians(loc1.y);

        double loc2_lon = Math.asin(Math.sin(loc1_lon) * Math.cos(distanceRadians) +
                Math.cos(loc1_lon) * Math.sin(distanceRadians) * Math.cos(bearingRadians));
        double loc2_lat = loc1_lat + Math.atan2(Math.sin(bearingRadians) * Math.sin(distanceRadians) * Math.cos(loc1_lon),
                Math.cos(distanceRadians) - Math.sin(loc1_lon) * Math.sin(loc2_lon));
        // Wraps the y angle by adding π, taking the remainder of 2π and subtracting π again.
        loc2_lat = (loc2_lat + Math.PI) % (2 * Math.PI) - Math.PI;  // Normalize Loc 2

        double loc2_x = Math.toDegrees(loc2_lon);
        double loc2_y = Math.toDegrees(loc2_lat);
        return new PointF(((float) loc2_x), ((float) loc2_y));
    }

    /**
     * The cursor must come from the join with vt_category. Distance is in kilometres, rounded to
     * two places, from AppInstance.getLastLocation().
     */
    public static Poi fromCursor(Cursor cursor) {
        Location location = new Location("search_data");
        location.setLatitude(cursor.getDouble(cursor.getColumnIndex(latsColumn)));
        location.setLongitude(cursor.getDouble(cursor.getColumnIndex(longsColumn)));
        // The category class comes from p_category_class here, whereas findByCategoryClass derives
        // it from the category label.
        return new Poi(
                cursor.getInt(cursor.getColumnIndex(idColumn)),
                cursor.getString(cursor.getColumnIndex(nameColumn)),
                cursor.getString(cursor.getColumnIndex(addressColumn)),
                cursor.getString(cursor.getColumnIndex(emailColumn)),
                cursor.getString(cursor.getColumnIndex(phoneColumn)),
                cursor.getString(cursor.getColumnIndex(websiteColumn)),
                location,
                cursor.getInt(cursor.getColumnIndex(typeColumn)),
                cursor.getInt(cursor.getColumnIndex(categoryClassColumn)),
                new Category(
                        cursor.getInt(cursor.getColumnIndex(DbHelper.colCatId)),
                        cursor.getString(cursor.getColumnIndex(DbHelper.colCatLabel))
                ),
                AppUtils.round(location.distanceTo(AppInstance.getLastLocation()) / 1000, 2)
        );
    }

    @Override
    public long insert(Object object) {
        Poi poi = (Poi) object;
        ContentValues initialValues = new ContentValues();
        // The POI's own id is written to p_id, so inserting an id that is already stored makes
        // SQLiteDatabase.insert return -1 instead of adding a row.
        initialValues.put(idColumn, poi.getId());
        initialValues.put(nameColumn, poi.getName());
        initialValues.put(addressColumn, poi.getAddress());
        initialValues.put(emailColumn, poi.getEmail());
        initialValues.put(phoneColumn, poi.getPhone());
        initialValues.put(websiteColumn, poi.getWebsite());
        initialValues.put(latsColumn, poi.getLocation().getLatitude());
        initialValues.put(longsColumn, poi.getLocation().getLongitude());
        initialValues.put(typeColumn, poi.getType());
        initialValues.put(categoryClassColumn, poi.getCategoryClass());
        // The category is written before the POI row, and whatever categoryModel.insert returns
        // becomes p_category.
        initialValues.put(categoryColumn, categoryModel.insert(poi.getCategory()));
        return getDatabase().insert("vt_pois", null, initialValues);
    }

    public String findRoadName(double latitude, double longitude) {
        // The same fallback text is returned when no POI falls inside the box and when any
        // exception is caught.
        String streetName = "Unknown Road, Nepal";
        // Half-size of the search box in kilometres; it is multiplied by 1000 because
        // destinationPoint works in metres.
        double radius = 1;
        try {
            TreeMap<Double, String> distanceMap = new TreeMap<>();
            // Latitude goes in x and longitude in y; the box bounds below compare p_lats with x
            // values and p_longs with y values taken from these points.
            PointF location_in = new PointF((float) latitude, (float) longitude);
            PointF location_north = destinationPoint(location_in, radius * 1000, 0);
            PointF location_east = destinationPoint(location_in, radius * 1000, 90);
            PointF location_south = destinationPoint(location_in, radius * 1000, 180);
            PointF location_west = destinationPoint(location_in, radius * 1000, 270);

            // Built only from float values, with no caller text. A row is kept when p_lats lies
            // strictly between the south and north x values and p_longs lies strictly between the
            // west and east y values.
            String sql = "SELECT " + addressColumn + "," + latsColumn + "," + longsColumn + " FROM vt_pois WHERE "
                    + latsColumn + " > " + location_south.x + " AND "
                    + latsColumn + " < " + location_north.x + " AND "
                    + longsColumn + " < " + location_east.y + " AND "
                    + longsColumn + " > " + location_west.y;

            Cursor cursor = getDatabase().rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                do {
                    PointF loc1 = new PointF(cursor.getFloat(cursor.getColumnIndex(latsColumn)),
                            cursor.getFloat(cursor.getColumnIndex(longsColumn)));
                    PointF loc2 = new PointF((float) latitude, (float) longitude);
                    double distance = distanceMeters(loc2, loc1);
                    // Keyed by distance, so firstEntry yields the nearest address; two rows at
                    // exactly the same distance keep only the one read last.
                    distanceMap.put(distance, cursor.getString(cursor.getColumnIndex(addressColumn)));
                } while (cursor.moveToNext());
            }
            cursor.close();

            if (distanceMap.isEmpty()) {
                streetName = "Unknown Road, Nepal";
            } else {
                streetName = distanceMap.firstEntry().getValue();
            }

        } catch (Exception e) {
            DebugLog.logException("==> PoiModel", e);
        }
        return streetName;
    }

    public List<Poi> findByKeyword(String keyword) {
        Log.d("==> PoiModel", "findByKeyword() called with: keyword = [" + keyword + "]");

        List<Poi> data = new ArrayList<>();
        // Wraps the keyword in % for a substring LIKE and binds it three times, for the name, the
        // address and the category label.
        String pattern = "%" + keyword + "%";
        String sql = "SELECT * FROM vt_pois poi INNER JOIN vt_category c "
                + "ON poi." + categoryColumn + " = c." + DbHelper.colCatId + " WHERE "
                + "poi." + typeColumn + " = 0 " + " AND "
                + "poi." + nameColumn + " LIKE ? "
                + " OR  poi." + addressColumn + " LIKE ? "
                + " OR  c." + DbHelper.colCatLabel + " LIKE ?";

        Cursor cursor = getDatabase().rawQuery(sql, new String[]{pattern, pattern, pattern});
        if (cursor.moveToFirst()) {
            do {
                data.add(fromCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        // Ordered by Poi's natural ordering through Collections.sort.
        Collections.sort(data);
        return data;
    }

    public Poi findById(int pid) {
        Poi poi = null;
        // An id of 0 counts as no POI and returns null without querying; update relies on this to
        // send id 0 to insert.
        if (pid != 0) {
            String sql = "SELECT * FROM vt_pois poi INNER JOIN vt_category c "
                    + "ON poi." + categoryColumn + " = c." + DbHelper.colCatId + " WHERE "
                    + "poi." + idColumn + " = " + pid;

            Cursor cursor = getDatabase().rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                poi = fromCursor(cursor);
            }
            cursor.close();
        }
        return poi;
    }

    /**
     * Exact name match through the category join; the first match after Collections.sort is
     * returned, or null when nothing matches.
     */
    public Poi findByName(String nameString, LatLong latLong) {
        Poi poi = null;
        List<Poi> pois = new ArrayList<>();

        String sql = "SELECT * FROM vt_pois poi INNER JOIN vt_category c "
                + "ON poi." + categoryColumn + " = c." + DbHelper.colCatId + " WHERE "
                + "poi." + nameColumn + " = ?;";

        Cursor cursor = getDatabase().rawQuery(sql, new String[]{nameString});
        if (cursor.moveToFirst()) {
            do {
                pois.add(fromCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        Collections.sort(pois);

        if (!pois.isEmpty()) {
            poi = pois.get(0);
        }

        return poi;
    }

    @Override
    public Object find(Object object) {
        // Looks up by the id of the given Poi; unlike findById it queries even for id 0.
        Poi dataPoi = (Poi) object;
        Poi poi = null;
        String sql = "SELECT * FROM vt_pois poi INNER JOIN vt_category c "
                + "ON poi." + categoryColumn + " = c." + DbHelper.colCatId + " WHERE "
                + "poi." + idColumn + " = " + dataPoi.getId();
        Cursor cursor = getDatabase().rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            poi = fromCursor(cursor);
        }
        cursor.close();
        return poi;
    }

    public List<Poi> findByCategoryClass(int categoryClass) {
        Log.d("==> PoiModel", "findByCategoryClass() called with: categoryClassId = [" + categoryClass + "]");

        List<Poi> data = new ArrayList<>();
        String sql = "SELECT * FROM vt_pois poi INNER JOIN vt_category c "
                + "ON poi." + categoryColumn + " = c." + DbHelper.colCatId + " WHERE "
                + "poi." + categoryClassColumn + " = " + categoryClass;
        Cursor cursor = getDatabase().rawQuery(sql, null);

        // Radius from the around_me preference, default 5.5, in whichever unit measurement_units
        // selects; a non-numeric value makes parseFloat throw.
        double searchRadius = Float.parseFloat(preferences.getString("around_me", "5.5"));

        if (cursor.moveToFirst()) {
            do {
                Location location = new Location("search_data");
                location.setLatitude(cursor.getDouble(cursor.getColumnIndex(latsColumn)));
                location.setLongitude(cursor.getDouble(cursor.getColumnIndex(longsColumn)));
                // Kilometres rounded to two places, as in fromCursor, measured from
                // AppInstance.getLastLocation().
                double distance = AppUtils.round(location.distanceTo(AppInstance.getLastLocation()) / 1000, 2);

                // A value of 1 keeps kilometres, and any other number converts the distance with
                // AppUtils.toMiles before the radius check; it is read again on each row.
                int units = Integer.parseInt(preferences.getString("measurement_units", "1"));
                if (units != 1) {
                    distance = AppUtils.toMiles(distance);
                }
                // The comparison is strict: with the default 5.5 and units 1, a POI 3.2 km away is
                // kept and one exactly 5.5 km away is dropped.
                if (distance < searchRadius) {
                    // Built here rather than through fromCursor so that the unit-converted
                    // distance is kept and the category class comes from MapHelper.toCategoryId on
                    // the label instead of p_category_class.
                    Poi poi = new Poi(
                            cursor.getInt(cursor.getColumnIndex(PoiDb.idColumn)),
                            cursor.getString(cursor.getColumnIndex(PoiDb.nameColumn)),
                            cursor.getString(cursor.getColumnIndex(PoiDb.addressColumn)),
                            cursor.getString(cursor.getColumnIndex(PoiDb.emailColumn)),
                            cursor.getString(cursor.getColumnIndex(PoiDb.phoneColumn)),
                            cursor.getString(cursor.getColumnIndex(PoiDb.websiteColumn)),
                            location,
                            cursor.getInt(cursor.getColumnIndex(PoiDb.typeColumn)),
                            MapHelper.toCategoryId(cursor.getString(cursor.getColumnIndex(DbHelper.colCatLabel))),
                            new Category(
                                    cursor.getInt(cursor.getColumnIndex(DbHelper.colCatId)),
                                    cursor.getString(cursor.getColumnIndex(DbHelper.colCatLabel))
                            ),
                            distance
                    );
                    data.add(poi);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        Collections.sort(data);
        return data;
    }

    @Override
    public boolean update(Object object) {
        Poi poi = (Poi) object;
        // An upsert keyed by id: an existing row has every column except the id replaced, and
        // otherwise insert adds the row.
        if (findById(poi.getId()) != null) {
            ContentValues initialValues = new ContentValues();
            initialValues.put(nameColumn, poi.getName());
            initialValues.put(addressColumn, poi.getAddress());
            initialValues.put(emailColumn, poi.getEmail());
            initialValues.put(phoneColumn, poi.getPhone());
            initialValues.put(websiteColumn, poi.getWebsite());
            initialValues.put(latsColumn, poi.getLocation().getLatitude());
            initialValues.put(longsColumn, poi.getLocation().getLongitude());
            initialValues.put(typeColumn, poi.getType());
            initialValues.put(categoryClassColumn, poi.getCategoryClass());
            initialValues.put(categoryColumn, categoryModel.insert(poi.getCategory()));
            int count = getDatabase().update("vt_pois", initialValues, idColumn + "=" + poi.getId(), null);
            // True when at least one row changed; on the insert branch, true means a row id above
            // 0.
            return count > 0;
        } else {
            long id = insert(poi);
            return id > 0;
        }
    }
}
