package unnamed;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * UDP flows of the proxy-routing mode other than DNS: one protected DatagramSocket per
 * "sport>a.b.c.d:dport" key (PacketRelay.handlePacket), each with a SessionTask receiving replies.
 */
public final class UdpRelay {
    public volatile boolean closed;
    public final ConcurrentHashMap<String, UdpSession> sessions = new ConcurrentHashMap<>();
    public final ExecutorService executor;
    public final TunnelCallbacks callbacks;

    public UdpRelay(TunnelCallbacks callbacks) {
        this.callbacks = callbacks;
        this.executor = Executors.newCachedThreadPool(new DaemonThreadFactory(1));
    }
}
