package unnamed;

/**
 * One device seen by the hotspot DNS server, keyed by its client IP, with its query totals from
 * query_logs.
 */
public final class ClientEntry {
    public final String address;
    public final long totalQueries;
    public final long blockedQueries;

    public ClientEntry(String address, long totalQueries, long blockedQueries) {
        this.address = address;
        this.totalQueries = totalQueries;
        this.blockedQueries = blockedQueries;
    }
}
