package unnamed;

/** Map key of a TCP flow: the app's address and port and the remote address and port. */
public final class ConnectionKey {
    public final int srcIp;
    public final int srcPort;
    public final int dstIp;
    public final int dstPort;

    public ConnectionKey(int srcIp, int srcPort, int dstIp, int dstPort) {
        this.srcIp = srcIp;
        this.srcPort = srcPort;
        this.dstIp = dstIp;
        this.dstPort = dstPort;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ConnectionKey)) return false;
        ConnectionKey k = (ConnectionKey) o;
        return k.srcIp == srcIp && k.srcPort == srcPort && k.dstIp == dstIp && k.dstPort == dstPort;
    }

    @Override
    public int hashCode() {
        return ((srcIp * 31 + srcPort) * 31 + dstIp) * 31 + dstPort;
    }
}
