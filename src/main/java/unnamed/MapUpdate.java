package unnamed;

/** An update offered by the backend: its version, file-name suffix and download url. */
public class MapUpdate {
    /**
     * version, suffix and url are set only in the constructor.
     */
    private int version;
    private String suffix;
    private String url;

    public MapUpdate(int version, String suffix, String url) {
        this.version = version;
        this.suffix = suffix;
        this.url = url;
    }

    public int getVersion() {
        return version;
    }

    public String getSuffix() {
        return suffix;
    }

    public String getUrl() {
        return url;
    }
}
