package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketTimeoutException;

/**
 * Kind 3: the receive loop of one UdpSession. Each datagram from the remote end goes back into the
 * tun as a reply to the packet that opened the session. The session closes after 60 s without
 * traffic, on a socket error, or when its relay closes.
 */
public final class SessionTask implements Runnable {
    public static final long IDLE_MS = 60000L;
    public final int kind;
    public final Object target;

    public SessionTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 3:
            default: {
                UdpSession session = (UdpSession) target;
                byte[] buf = new byte[65535];
                try {
                    while (!session.closed && !session.owner.closed) {
                        DatagramPacket packet = new DatagramPacket(buf, buf.length);
                        try {
                            session.socket.receive(packet);
                        } catch (SocketTimeoutException e) {
                            if (System.currentTimeMillis() - session.lastActivity >= IDLE_MS) {
                                break;
                            }
                            continue;
                        }
                        session.lastActivity = System.currentTimeMillis();
                        byte[] payload = java.util.Arrays.copyOf(packet.getData(), packet.getLength());
                        byte[] reply = PacketBuilder.build(session.callback, payload);
                        session.owner.callbacks.writeToTunnel(reply, reply.length);
                    }
                } catch (IOException | RuntimeException ignored) {
                }
                session.close();
            }
        }
    }
}
