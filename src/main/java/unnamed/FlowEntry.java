package unnamed;

/** One live flow of the packet core as the analyzer lists it. */
public final class FlowEntry {
    public final int uid;
    public final int protocol;
    public final String address;
    public final int port;
    public final boolean blocked;
    public final long idleMillis;

    public FlowEntry(int uid, int protocol, String address, int port, boolean blocked, long idleMillis) {
        this.uid = uid;
        this.protocol = protocol;
        this.address = address;
        this.port = port;
        this.blocked = blocked;
        this.idleMillis = idleMillis;
    }
}
