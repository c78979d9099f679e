/*
 * Appends every element of an Iterable to an ArrayList in iteration order, using one addAll call
 * when the source is a Collection and single adds otherwise.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public abstract class CollectionUtilsKt extends CollectionUtilsBase {
    public static void addAll(ArrayList arrayList, Iterable iterable) {
        if (iterable instanceof Collection) {
            arrayList.addAll((Collection) iterable);
            return;
        }
        Iterator it = iterable.iterator();
        while (it.hasNext()) {
            arrayList.add(it.next());
        }
    }
}
