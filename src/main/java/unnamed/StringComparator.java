package unnamed;

import java.util.Comparator;

/** Small comparators picked by kind: 2 orders AppInfo by label, ignoring case. */
public final class StringComparator implements Comparator<Object> {
    public final int kind;

    public StringComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object a, Object b) {
        switch (kind) {
            case 2:
                return String.CASE_INSENSITIVE_ORDER.compare(((AppInfo) a).label, ((AppInfo) b).label);
            default:
                return 0;
        }
    }
}
