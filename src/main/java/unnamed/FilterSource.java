package unnamed;

/**
 * A remote block list: its URL, whether it is used, and the result of its last sync.
 */
public final class FilterSource {
    public long id;
    public String name;
    public String url;
    public boolean enabled;
    public int ruleCount;
    /** System.currentTimeMillis of the last successful download, 0 if never. */
    public long lastUpdated;

    public FilterSource(String name, String url, boolean enabled) {
        this.name = name;
        this.url = url;
        this.enabled = enabled;
    }
}
