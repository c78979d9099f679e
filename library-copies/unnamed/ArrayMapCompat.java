/*
 * Adapts ArrayMapBase to java.util.Map. The base holds the entry count, a hashes array and a
 * keyValues array with two slots per entry, and this class adds bulk key operations and the Map
 * views. The key, value and entry views are each built on first request and kept in a public
 * field, so repeated calls return the same object. putAll grows both arrays once for the combined
 * size, then inserts the entries one by one through put.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class ArrayMapCompat extends ArrayMapBase implements Map {
    public MapKeySet keySetCache;
    public MapValues valuesCache;
    public MapEntrySet entrySetCache;

    public ArrayMapCompat(int capacity) {
        super(capacity);
    }

    @Override
    public final Set entrySet() {
        MapEntrySet entrySet = this.entrySetCache;
        if (entrySet == null) {
            entrySet = new MapEntrySet(this);
            this.entrySetCache = entrySet;
        }
        return entrySet;
    }

    /**
     * Returns true for an empty collection; otherwise it stops at the first key the base map
     * lacks.
     */
    public final boolean containsAllKeys(Collection collection) {
        Iterator keys = collection.iterator();
        while (keys.hasNext()) {
            if (!super.containsKey(keys.next())) {
                return false;
            }
        }
        return true;
    }

    public final boolean removeAllKeys(Collection collection) {
        int previousSize = this.count;
        Iterator keys = collection.iterator();
        while (keys.hasNext()) {
            super.remove(keys.next());
        }
        // Removal is detected by comparing counts, so a collection of only absent keys yields
        // false.
        return previousSize != this.count;
    }

    @Override
    public final Set keySet() {
        MapKeySet keySet = this.keySetCache;
        if (keySet == null) {
            keySet = new MapKeySet(this);
            this.keySetCache = keySet;
        }
        return keySet;
    }

    @Override
    public final Collection values() {
        MapValues values = this.valuesCache;
        if (values == null) {
            values = new MapValues(this);
            this.valuesCache = values;
        }
        return values;
    }

    @Override
    public final void putAll(Map map) {
        int index = this.count;
        int size = map.size() + index;
        int expectedCount = this.count;
        // Growth example: count 3 plus a 4-entry map gives size 7, so hashes grows to 7 slots and
        // keyValues to 14 when hashes is shorter than 7.
        if (this.hashes.length < size) {
            this.hashes = Arrays.copyOf(this.hashes, size);
            this.keyValues = Arrays.copyOf(this.keyValues, size * 2);
        }
        if (this.count != expectedCount) {
            throw new ConcurrentModificationException();
        }
        Iterator entries = map.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            put(entry.getKey(), entry.getValue());
        }
    }
}
