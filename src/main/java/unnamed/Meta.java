package unnamed;

/** A stored data version: type "M" the map file, "S" the search data. */
public class Meta {
    private int id;
    private String type;
    private int version;

    /**
     * id stays 0 here.
     */
    public Meta(String type, int version) {
        this.type = type;
        this.version = version;
    }

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public int getVersion() {
        return version;
    }
}
