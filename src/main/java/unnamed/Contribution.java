/*
 * Value holder for a user's place contribution: the sender's name and email, the place's name,
 * address and coordinates, a field name, a message, and the type in locRating. Fields are set only
 * through the constructors and read through getters.
 */
package unnamed;

/** A place contribution kept until it can be sent (locRating holds the contribution type). */
public class Contribution {
    private long id;
    private String name;
    private String email;
    private String locName;
    private String locAddress;
    private String fieldName;
    private String locMessage;
    private String locRating;
    private String date;
    /**
     * Coordinates are kept as one string, not as separate numbers.
     */
    private String coordinates;

    /**
     * Leaves id at 0 and date null; the longer constructor fills both.
     */
    public Contribution(String name, String email, String locName, String locAddress, String fieldName,
                        String locMessage, String locRating, String coordinates) {
        this.name = name;
        this.email = email;
        this.locName = locName;
        this.locAddress = locAddress;
        this.fieldName = fieldName;
        this.locMessage = locMessage;
        this.locRating = locRating;
        this.coordinates = coordinates;
    }

    public Contribution(long id, String name, String email, String locName, String locAddress, String fieldName,
                        String locMessage, String locRating, String date, String coordinates) {
        // Delegates the shared fields, then adds the id and date.
        this(name, email, locName, locAddress, fieldName, locMessage, locRating, coordinates);
        this.id = id;
        this.date = date;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getLocName() {
        return locName;
    }

    public String getLocAddress() {
        return locAddress;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getLocMessage() {
        return locMessage;
    }

    public String getLocRating() {
        return locRating;
    }

    public String getCoordinates() {
        return coordinates;
    }
}
