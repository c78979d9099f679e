/*
 * Implements a Set over two parallel arrays, where values[i] holds an element and hashes[i] its
 * hashCode (0 for null) for every i below size. Lookups go through ProfileUtils.indexOf, which
 * returns the slot of a match or, when the element is absent, the bitwise complement of the slot
 * where it belongs. add inserts at that slot by shifting the tail right, and removeAt closes the
 * gap by shifting it left. Both methods grow or shrink the arrays as needed. Both throw
 * ConcurrentModificationException when size no longer matches the value read at their start.
 */
package unnamed;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Set;

public final class ArraySet implements java.util.Collection, java.util.Set {
    /**
     * Number of live entries; slots at or beyond it in both arrays are spare capacity.
     */
    public int size;
    /**
     * Kept in step with values: each copy or shift in one array is mirrored in the other, so an
     * index names the same element in both.
     */
    public int[] hashes;
    public Object[] values;

    /**
     * 创建一个新集合。
     *
     * @param capacity 预期的元素数量。
     */
    public ArraySet(int capacity) {
        // A capacity of zero or less shares the empty arrays from ProfileUtils, so the first add
        // allocates 4 slots.
        hashes = ProfileUtils.EMPTY_INTS;
        values = ProfileUtils.EMPTY_OBJECTS;
        if (capacity > 0) {
            hashes = new int[capacity];
            values = new Object[capacity];
        }
    }
    /** 移除指定下标处的元素并返回它，必要时缩小底层数组。 */
    public Object removeAt(int index) {
        // Size and values are read once here so the end of the method can detect whether size
        // changed while arrays were being copied.
        final int oSize = size;
        final Object[] oValues = values;
        final Object oldValue = values[index];

        // Removing the last remaining element drops both arrays back to the shared empty ones
        // instead of shifting.
        if (oSize <= 1) {

            clear();
        } else {
            final int nSize = oSize - 1;
            final int[] oldHashes;
            final int[] hashes = oldHashes = this.hashes;
            final int hSize = oldHashes.length;
            // Shrinks only when capacity exceeds 8 and fewer than a third of the slots are used.
            // For example, capacity 30 with 9 entries gives 9 < 10, so new arrays of 9 + 4 = 13
            // slots are made, while 5 entries get the floor of 8.
            if (hSize > 8 && oSize < hSize / 3) {
                final int newSize = oSize > 8 ? oSize + (oSize >> 1) : 8;
                this.hashes = new int[newSize];
                this.values = new Object[newSize];

                // The copy skips the removed slot: entries before index keep their positions and
                // those after it move down by one.
                if (index > 0) {
                    ArrayCopies.copyIntRange(0, 0, index, oldHashes, this.hashes);
                    ArrayCopies.copyObjectRangeWithDefaults(oValues, this.values, 0, index, 6);
                }

                if (index < nSize) {
                    ArrayCopies.copyIntRange(index, index + 1, oSize, oldHashes, this.hashes);
                    ArrayCopies.copyObjectRange(oValues, this.values, index, index + 1, oSize);
                }
            } else {

                // Without shrinking, the tail shifts left in place and the freed last slot is
                // nulled so the array stops referencing the removed object.
                if (index < nSize) {
                    ArrayCopies.copyIntRange(index, index + 1, oSize, hashes, hashes);
                    ArrayCopies.copyObjectRange(oValues, oValues, index, index + 1, oSize);
                }
                this.values[nSize] = null;
            }
            if (oSize != size) {
                throw new ConcurrentModificationException();
            }
            size = nSize;
        }

        return oldValue;
    }

    @Override
    public boolean add(Object value) {
        int hashCode;
        final int oSize = size;
        final int index;
        // A null element is looked up and stored with hash 0, the same value hashCode() then adds
        // for it.
        if (value == null) {
            index = ProfileUtils.indexOf(this, null, hashCode = 0);
        } else {
            index = ProfileUtils.indexOf(this, value, hashCode = value.hashCode());
        }

        // A non-negative index means an equal element is already present, so the set stays
        // unchanged.
        if (index >= 0) {
            return false;
        }

        // The insertion slot comes back as a complement, so for example -3 gives slot 2.
        int i = ~index;
        int hSize = hashes.length;
        // Grows only when every slot is taken. Fewer than 4 entries give 4 slots, 4 to 7 give 8,
        // and from 8 on capacity rises by half, so 8 becomes 12 and 12 becomes 18.
        if (oSize >= hSize) {
            final int[] oldHashes = hashes;
            final int newSize = oSize >= 8 ? (oSize + (oSize >> 1)) : (oSize >= 4 ? 8 : 4);
            final Object[] oValues = values;
            hashes = new int[newSize];
            this.values = new Object[newSize];

            if (oSize != size) {
                throw new ConcurrentModificationException();
            }

            if (hashes.length != 0) {
                ArrayCopies.copyIntRange(0, 0, oldHashes.length, oldHashes, hashes);
                ArrayCopies.copyObjectRangeWithDefaults(oValues, values, 0, oValues.length, 6);
            }
        }

        // Inserting before the end moves entries from i onward up by one slot to open position i.
        if (i < oSize) {
            ArrayCopies.copyIntRange(i + 1, i, oSize, hashes, hashes);
            ArrayCopies.copyObjectRange(values, values, i + 1, i, oSize);
        }

        // The write happens only if size is unchanged since the lookup and the slot lies inside
        // the arrays; otherwise ConcurrentModificationException is thrown.
        if (oSize == size) {
            if (i < hashes.length) {
                hashes[i] = hashCode;
                values[i] = value;
                size++;
                return true;
            }
        }

        throw new ConcurrentModificationException();
    }

    @Override
    public boolean addAll(Collection collection) {
        // getClass() is called only to throw NullPointerException on a null collection before any
        // state changes.
        collection.getClass();
        int requiredCapacity = size + collection.size();
        boolean hasNew = false;
        final int oSize = size;
        final int[] oldHashes = this.hashes;
        // Pre-sizing to the sum of both sizes spares add from growing repeatedly; elements that
        // turn out to be duplicates leave the extra slots unused.
        if (oldHashes.length < requiredCapacity) {
            final Object[] oValues = values;
            this.hashes = new int[requiredCapacity];
            values = new Object[requiredCapacity];
            if (oSize > 0) {
                ArrayCopies.copyIntRange(0, 0, oSize, oldHashes, this.hashes);
                ArrayCopies.copyObjectRangeWithDefaults(oValues, values, 0, size, 6);
            }
        }

        if (size != oSize) {
            throw new ConcurrentModificationException();
        }

        for (Object value : collection) {
            // The result is true if at least one element was new.
            hasNew |= add(value);
        }
        return hasNew;
    }

    @Override
    public void clear() {
        // An already empty set keeps whatever arrays it has, so capacity from the constructor
        // survives a clear on an empty set.
        if (size != 0) {

            hashes = ProfileUtils.EMPTY_INTS;
            values = ProfileUtils.EMPTY_OBJECTS;
            size = 0;
        }
        if (size != 0) {
            throw new ConcurrentModificationException();
        }
    }

    @Override
    public boolean contains(Object value) {
        final int i;
        if (value == null) {
            i = ProfileUtils.indexOf(this, null, 0);
        } else {
            i = ProfileUtils.indexOf(this, value, value.hashCode());
        }
        return i >= 0;
    }

    @Override
    public boolean containsAll(Collection collection) {
        Iterator it = collection.iterator();
        while (it.hasNext()) {
            if (!contains(it.next())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        } else if (obj instanceof Set) {
            // Equal when the other set has the same size and contains each element here. A
            // NullPointerException or ClassCastException from the other set's contains counts as
            // not equal.
            if (size != ((Set) obj).size()) {
                return false;
            } else {
                try {
                    for (int i = 0; i < size; ++i) {
                        Object object = values[i];
                        if (!((Set) obj).contains(object)) {
                            return false;
                        }
                    }
                    return true;
                } catch (NullPointerException | ClassCastException error) {
                }
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Sums the stored hashes, which matches the Set contract of adding up element hash codes,
        // with null counting as 0.
        int hash = 0;
        final int[] hashes = this.hashes;
        int i = 0;
        for (int end = size; i < end; ++i) {
            hash += hashes[i];
        }
        return hash;
    }

    @Override
    public boolean isEmpty() {
        return size <= 0;
    }

    @Override
    public Iterator iterator() {
        return new SetIterator(this);
    }

    @Override
    public boolean remove(Object value) {
        final int index = value == null ? ProfileUtils.indexOf(this, null, 0) : ProfileUtils.indexOf(this, value, value.hashCode());
        if (index >= 0) {
            removeAt(index);
            return true;
        }
        return false;
    }

    @Override
    public boolean removeAll(Collection collection) {
        collection.getClass();
        boolean hasRemoved = false;
        for (Object value : collection) {
            hasRemoved |= remove(value);
        }
        return hasRemoved;
    }

    @Override
    public boolean retainAll(Collection collection) {
        collection.getClass();
        boolean hasRemoved = false;
        // Walks from the end so that removeAt's left shift only moves entries that were already
        // checked.
        for (int i = size - 1; -1 < i; --i) {
            if (!collection.contains(values[i])) {
                removeAt(i);
                hasRemoved = true;
            }
        }
        return hasRemoved;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public Object[] toArray(Object[] array) {
        array.getClass();
        // A too-small array is replaced by a new one of the same component type. A larger one gets
        // null right after the last element, as the Collection contract asks.
        if (array.length < size) {
            array = (Object[]) Array.newInstance(array.getClass().getComponentType(), size);
        } else if (array.length > size) {
            array[size] = null;
        }
        ArrayCopies.copyObjectRange(values, array, 0, 0, size);
        return array;
    }

    @Override
    public String toString() {
        if (isEmpty()) {
            return "{}";
        }

        final StringBuilder builder = new StringBuilder(14 * size);
        builder.append('{');
        for (int i = 0, end = size; i < end; ++i) {
            if (i > 0) {
                builder.append(", ");
            }
            final Object object = values[i];
            // A set that contains itself prints as "(this Set)" instead of recursing into its own
            // toString.
            if (object != this) {
                builder.append(object);
            } else {
                builder.append("(this Set)");
            }
        }
        return builder.append('}').toString();
    }

    @Override
    public Object[] toArray() {
        Object[] oValues = values;
        int size = this.size;
        oValues.getClass();
        DialogFactory.checkCopyRange(size, oValues.length);
        return Arrays.copyOfRange(oValues, 0, size);
    }
}
