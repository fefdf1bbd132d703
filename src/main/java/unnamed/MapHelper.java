package unnamed;

import java.util.HashMap;

/** Map and routing file locations (set by AppInstance) and helpers for map POI data. */
public class MapHelper {
    public static String mapFilePath;
    public static String routesDirectory;
    /** The GraphHopper graph files inside defaults/routes.zip. */
    public static String[] routeFileNames = {"edges", "geometry", "location_index", "names", "nodes", "properties"};
    /** CategoriesFragment's category labels, in its order. */
    private static final String[] categoryLabels = {"Food", "Gas", "ATM", "Banks", "Hospitals", "Pharmacy",
            "Workshops", "Transport", "Hotel", "Sights", "Police", "Entertainment", "Shop"};

    /** Position of the label among the category labels, 0 if it is not one of them. */
    public static int toCategoryId(String label) {
        // Example: "Banks" gives 3, and an unknown label gives 0, the same as "Food".
        for (int i = 0; i < categoryLabels.length; i++) {
            if (categoryLabels[i].equals(label)) return i;
        }
        return 0;
    }

    /** {category from the amenity/shop/tourism value, address from the addr:* tags}. */
    public static String[] parseTags(HashMap<String, String> tags) {
        String category = "";
        // The first key found among amenity, shop and tourism wins.
        for (String key : new String[]{"amenity", "shop", "tourism"}) {
            if (tags.containsKey(key)) {
                category = tags.get(key);
                break;
            }
        }
        StringBuilder address = new StringBuilder();
        for (String key : new String[]{"addr:housenumber", "addr:street", "addr:city"}) {
            if (tags.containsKey(key)) {
                // Example: a housenumber of 12 and a city of Kathmandu give "12, Kathmandu".
                if (address.length() > 0) address.append(", ");
                address.append(tags.get(key));
            }
        }
        // Either part is an empty string when none of its tags are present.
        return new String[]{category, address.toString()};
    }
}
