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
            case 4: {
                // Eviction order for PacketRelay: the longest idle TCP flow first.
                long idleA = ((TcpConnection) a).lastActivity;
                long idleB = ((TcpConnection) b).lastActivity;
                return Long.compare(idleA, idleB);
            }
            default:
                return 0;
        }
    }
}
