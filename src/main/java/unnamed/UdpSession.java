/*
 * Tracks one relayed UDP flow: its socket, target address and callback, plus a last-activity stamp
 * and a closed flag that other threads can read. close marks the session closed, removes it from
 * the owner's map and closes the socket.
 */
package unnamed;

import java.net.DatagramSocket;
import java.net.InetAddress;

public final class UdpSession {
    public final InetAddress address;
    public final PacketInfo callback;
    // wall-clock time in ms, set on creation
    public volatile long lastActivity = System.currentTimeMillis();
    public final String key;
    public final DatagramSocket socket;
    public final UdpRelay owner;
    public volatile boolean closed;

    public UdpSession(final UdpRelay owner, final String key, final DatagramSocket socket, final InetAddress address, final PacketInfo callback) {
        this.owner = owner;
        this.key = key;
        this.socket = socket;
        this.address = address;
        this.callback = callback;
    }

    public final void close() {
        this.closed = true;
        // The two-argument remove deletes the entry only while the key still maps to this session,
        // so a newer session stored under the same key is kept.
        owner.sessions.remove(key, this);
        socket.close();
    }
}
