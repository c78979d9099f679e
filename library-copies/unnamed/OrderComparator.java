/*
 * Orders Comparable keys naturally when order is 0, and in reverse for any other value by swapping
 * the operands. reversed returns the opposite shared instance.
 */
package unnamed;

import java.util.Comparator;

public final class OrderComparator implements Comparator {
    public static final OrderComparator ASCENDING = new OrderComparator(0);
    public static final OrderComparator DESCENDING = new OrderComparator(1);
    public final int order;

    public OrderComparator(int order) {
        this.order = order;
    }

    @Override
    public final int compare(Object key1, Object key2) {
        switch (this.order) {
            case 0:
                Comparable first = (Comparable) key1;
                Comparable second = (Comparable) key2;

                // Calling getClass throws NullPointerException on a null key before compareTo
                // runs.
                first.getClass();
                second.getClass();

                return first.compareTo(second);
            default:
                Comparable left = (Comparable) key1;
                Comparable right = (Comparable) key2;

                left.getClass();
                right.getClass();

                // The operands are swapped, so comparing 1 with 2 returns the positive result of 2
                // compared to 1.
                return right.compareTo(left);
        }
    }

    @Override
    public final Comparator reversed() {
        switch (this.order) {
            case 0:
                return DESCENDING;
            default:
                return ASCENDING;
        }
    }
}
