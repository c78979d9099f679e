/*
 * Exposes a fixed TrieEntry array as a random-access list; size and get read the array directly,
 * and the search methods reject arguments that are not TrieEntry before delegating to the base
 * list.
 */
package unnamed;

import java.util.RandomAccess;

public final class ReadOnlyRouteList extends BaseList implements RandomAccess {
    public final TrieEntry[] routes;
    public final int[] ids;

    public ReadOnlyRouteList(final TrieEntry[] routes, final int[] ids) {
        this.routes = routes;
        this.ids = ids;
    }

    @Override
    public final boolean contains(final Object o) {
        // Any argument that is not a TrieEntry, null included, answers false here (and -1 in the
        // index searches below) without scanning.
        return !(o instanceof TrieEntry) ? false : super.contains((TrieEntry) o);
    }

    @Override
    public final int getSize() {
        return this.routes.length;
    }

    @Override
    public final Object get(final int n) {
        // An index outside 0..length-1 throws ArrayIndexOutOfBoundsException from the array
        // access.
        return this.routes[n];
    }

    @Override
    public final int indexOf(final Object o) {
        return !(o instanceof TrieEntry) ? -1 : super.indexOf((TrieEntry) o);
    }

    @Override
    public final int lastIndexOf(final Object o) {
        return !(o instanceof TrieEntry) ? -1 : super.lastIndexOf((TrieEntry) o);
    }
}
