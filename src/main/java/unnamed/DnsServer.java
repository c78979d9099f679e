package unnamed;

import com.dorsaza.dns.psbdx.service.DnsServerService;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.Arrays;
import java.util.concurrent.RejectedExecutionException;

/**
 * The receive loop of the DNS server: each datagram, copied to its exact length, is answered by a
 * ShieldTask (mode 0) on the server's executor. Ends when the socket closes.
 */
public final class DnsServer implements Runnable {
    public final DnsServerService server;

    public DnsServer(DnsServerService server) {
        this.server = server;
    }

    @Override
    public void run() {
        byte[] buf = new byte[65535];
        while (server.running) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                server.socket.receive(packet);
            } catch (IOException e) {
                if (!server.running || server.socket.isClosed()) {
                    return;
                }
                continue;
            }
            byte[] query = Arrays.copyOfRange(packet.getData(), packet.getOffset(),
                    packet.getOffset() + packet.getLength());
            try {
                server.executor.execute(new ShieldTask(this, packet.getAddress(), query, packet.getPort()));
            } catch (RejectedExecutionException ignored) {
            }
        }
    }
}
