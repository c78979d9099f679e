/*
 * Pairs a set of items with an optional Prefs tag, and equality and hashing use both. The static
 * EMPTY value is built from a new, empty list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class FilterSet {
    public static final FilterSet EMPTY;
    public final Set items;
    public final Prefs tag;

    static {
        ArrayList arrayList = new ArrayList();
        int size = arrayList.size();
        Set set;
        // The list is always empty here, so only this branch runs and EMPTY gets
        // EmptyCollections.EMPTY_SET with a null tag.
        if (size == 0) {
            set = EmptyCollections.EMPTY_SET;
        } else if (size == 1) {
            set = Collections.singleton(arrayList.get(0));
        } else {
            set = new LinkedHashSet(CollectionSizing.mapCapacity(arrayList.size()));
            int count = arrayList.size();
            for (int i = 0; i < count; i++) {
                set.add(arrayList.get(i));
            }
        }
        EMPTY = new FilterSet(set, null);
    }

    public FilterSet(Set set, Prefs prefs) {
        this.items = set;
        this.tag = prefs;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FilterSet)) {
            return false;
        }
        FilterSet filterSet = (FilterSet) obj;
        return filterSet.items.equals(this.items) && ProfileUtils.areEqual(filterSet.tag, this.tag);
    }

    @Override
    public int hashCode() {
        // A null tag adds 0; for example, a set whose hash is 0 with no tag gives (0 + 1517) * 41
        // = 62197.
        return (this.items.hashCode() + 1517) * 41 + (this.tag != null ? this.tag.hashCode() : 0);
    }
}
