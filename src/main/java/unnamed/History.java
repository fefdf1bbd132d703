package unnamed;

/** A search keyword with the time it was searched. */
public class History {
    private int id;
    private String keyword;
    private String createdAt;

    /**
     * createdAt is null for a keyword that has not been stored yet.
     */
    public History(int id, String keyword, String createdAt) {
        this.id = id;
        this.keyword = keyword;
        this.createdAt = createdAt;
    }

    public int getId() {
        return id;
    }

    public String getKeyword() {
        return keyword;
    }
}
