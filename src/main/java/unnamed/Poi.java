/*
 * POI value used by search results, bookmarks and routing: contact details, a Location, a type and
 * category, plus a distance that only the longer constructor sets. Sorting a list of them orders
 * it by distance, nearest first. toIntentExtra passes only the id between screens.
 */
package unnamed;

import android.location.Location;

/** A point of interest: type 0 is a system POI, 1 one the user made; distance is in km. */
public class Poi implements Comparable<Poi> {
    private int id;
    private String name;
    private String address;
    private String email;
    private String phone;
    private String website;
    private Location location;
    private int type;
    private int categoryClass;
    private Category category;
    private double distance;

    public Poi(int id, String name, String address, String email, String phone, String website,
               Location location, int type, int categoryClass, Category category) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.email = email;
        this.phone = phone;
        this.website = website;
        this.location = location;
        this.type = type;
        this.categoryClass = categoryClass;
        this.category = category;
    }

    public Poi(int id, String name, String address, String email, String phone, String website,
               Location location, int type, int categoryClass, Category category, double distance) {
        // Chains to the base constructor, so both forms set the same fields.
        this(id, name, address, email, phone, website, location, type, categoryClass, category);
        this.distance = distance;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The name is the only field with a setter.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getWebsite() {
        return website;
    }

    public Location getLocation() {
        return location;
    }

    public int getType() {
        return type;
    }

    public int getCategoryClass() {
        return categoryClass;
    }

    public Category getCategory() {
        return category;
    }

    public double getDistance() {
        return distance;
    }

    /** What the "user selected poi" extra carries: the POI id. */
    public int toIntentExtra() {
        // A receiver gets just the id and must look the POI up again to have its other fields.
        return id;
    }

    @Override
    public int compareTo(Poi other) {
        // Double.compare orders by km ascending: 1.2 against 3.5 gives a negative value, so the
        // 1.2 km POI sorts first. Equal distances compare as 0, whatever the names.
        return Double.compare(distance, other.distance);
    }
}
