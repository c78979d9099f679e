package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A LinkedHashMap that drops its eldest entry once it holds more than maxEntries; with
 * accessOrder the eldest is the least recently used. Not synchronized: callers lock.
 */
public final class LruCache extends LinkedHashMap {
    public final int maxEntries;

    public LruCache(int maxEntries, float loadFactor, boolean accessOrder) {
        super(16, loadFactor, accessOrder);
        this.maxEntries = maxEntries;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry eldest) {
        return size() > maxEntries;
    }
}
