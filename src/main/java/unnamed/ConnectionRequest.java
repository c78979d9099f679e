package unnamed;

/**
 * Where a connection handed to the web shield was going: the original host and port, and whether
 * it was addressed to the shield address 10.0.0.1 itself (transparent).
 */
public final class ConnectionRequest {
    public final String host;
    public final int port;
    public final boolean transparent;

    public ConnectionRequest(String host, int port, boolean transparent) {
        this.host = host;
        this.port = port;
        this.transparent = transparent;
    }
}
