package unnamed;

/**
 * A host name learned from a DNS answer, valid until expiry (System.currentTimeMillis).
 */
public final class CacheEntry {
    public final String hostname;
    public final long expiry;

    public CacheEntry(String hostname, long expiry) {
        this.hostname = hostname;
        this.expiry = expiry;
    }
}
