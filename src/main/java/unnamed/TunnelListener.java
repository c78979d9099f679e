package unnamed;

/** Tunnel events and DNS forwarding, implemented by TunnelCallbacks. */
public interface TunnelListener {
    void onTunnelUp();

    void onTunnelDown();

    byte[] forwardDnsQuery(byte[] queryPayload, int payloadLength, String destinationIp, int destinationUdpPort,
                           String sourceIp, int sourceUdpPort);
}
