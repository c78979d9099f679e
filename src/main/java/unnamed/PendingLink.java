package unnamed;

/**
 * A page-link token's grant: the host it was minted for, the page mode (1 plain-HTTP warning,
 * 2 blocked host) and its expiry in epoch milliseconds.
 */
public final class PendingLink {
    public final String host;
    public final int mode;
    public final long exp;

    public PendingLink(String host, int mode, long exp) {
        this.host = host;
        this.mode = mode;
        this.exp = exp;
    }
}
