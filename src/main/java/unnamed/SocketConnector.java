package unnamed;

public final class SocketConnector {

    // Connect role (web shield): opens upstream sockets outside the VPN.
    public TunnelCallbacks tunnelCallbacks;

    public SocketConnector(TunnelCallbacks tunnelCallbacks) {
        this.tunnelCallbacks = tunnelCallbacks;
    }

    /**
     * A TCP connection to host:port, protected from the VPN's own routes when a VPN service is
     * known, so the shield's upstream traffic does not loop back into the tunnel.
     */
    public java.net.Socket connect(int port, String host) throws java.io.IOException {
        java.net.Socket socket = new java.net.Socket();
        try {
            if (tunnelCallbacks != null && tunnelCallbacks.service != null) {
                // Binding creates the descriptor that protect marks.
                socket.bind(null);
                if (!tunnelCallbacks.service.protect(socket)) {
                    throw new java.io.IOException("protect failed");
                }
            }
            socket.connect(new java.net.InetSocketAddress(host, port), 10000);
            return socket;
        } catch (java.io.IOException | RuntimeException e) {
            socket.close();
            throw e;
        }
    }
}
