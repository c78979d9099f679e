package unnamed;

/** An IPv4 prefix: address (as int) and prefix length, as Prefs.buildCidrs produces them. */
public final class CidrRange {
    public final int address;
    public final int prefixLength;

    public CidrRange(int address, int prefixLength) {
        this.address = address;
        this.prefixLength = prefixLength;
    }
}
