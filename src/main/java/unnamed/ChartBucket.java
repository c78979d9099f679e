package unnamed;

/**
 * One 15-minute bar of the developer traffic chart: its label ("-105m" ... "Now") and the allowed
 * and blocked query counts in that window.
 */
public final class ChartBucket {
    public final String label;
    public final int allowed;
    public final int blocked;

    public ChartBucket(String label, int allowed, int blocked) {
        this.label = label;
        this.allowed = allowed;
        this.blocked = blocked;
    }
}
