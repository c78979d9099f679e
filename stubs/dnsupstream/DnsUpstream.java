/*
 * Stand-in for the app's upstream DNS resolvers (upstream_primary/secondary over UDP, dot_host over
 * DNS-over-TLS, doh_url over DNS-over-HTTPS), which are outside servers (1.1.1.1, dns.google,
 * cloudflare-dns.com). It answers on 127.0.0.1: every A query gets one A record (ANSWER_IP, TTL
 * 120 s), any other type an empty NOERROR. TLS uses the list server's certificate
 * (stubs/listserver/listserver-key.p12, SAN localhost and 127.0.0.1, password "changeit"), which a
 * run trusts through -Djavax.net.ssl.trustStore=stubs/listserver/trust.p12.
 *
 * From a test: DnsUpstream s = DnsUpstream.start(); then upstream_primary = "127.0.0.1:" + s.udpPort(),
 * dot_host = "localhost:" + s.dotPort(), doh_url = s.dohUrl(). Standalone (for the start):
 * java -cp target/test-classes dnsupstream.DnsUpstream UDPPORT [DOTPORT DOHPORT]  serves UDP on
 * that port, and DoT and DoH (https://localhost:DOHPORT/dns-query) on the others when given.
 */
package dnsupstream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public final class DnsUpstream implements Closeable {
    public static final byte[] ANSWER_IP = {(byte) 203, 0, 113, 7};

    /** Queries answered, over all three transports. */
    public final AtomicInteger queries = new AtomicInteger();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final DatagramSocket udp;
    private final ServerSocket dot;
    private final HttpsServer doh;

    /** dotPort and dohPort 0 for free ports, -1 for UDP only. */
    private DnsUpstream(int udpPort, int dotPort, int dohPort) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        udp = new DatagramSocket(new InetSocketAddress(loopback, udpPort));
        executor.execute(this::serveUdp);
        if (dotPort < 0) {
            dot = null;
            doh = null;
            return;
        }
        SSLContext context = listserver.HttpsListServer.serverContext();
        SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(dotPort, 50, loopback);
        // TLS 1.2 only: a Conscrypt client (Robolectric's first provider) stalls in a TLS 1.3
        // handshake with the JDK's server engine.
        server.setEnabledProtocols(new String[]{"TLSv1.2"});
        dot = server;
        executor.execute(this::serveDot);
        doh = HttpsServer.create(new InetSocketAddress(loopback, dohPort), 0);
        doh.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params) {
                params.setProtocols(new String[]{"TLSv1.2"});
            }
        });
        doh.createContext("/dns-query", this::serveDoh);
        doh.setExecutor(executor);
        doh.start();
    }

    /** UDP, DoT and DoH, each on a free loopback port. */
    public static DnsUpstream start() throws Exception {
        return new DnsUpstream(0, 0, 0);
    }

    public int udpPort() {
        return udp.getLocalPort();
    }

    public int dotPort() {
        return dot.getLocalPort();
    }

    public String dohUrl() {
        return "https://localhost:" + doh.getAddress().getPort() + "/dns-query";
    }

    /** The answer to the first len bytes of query, or null when it is not a query. */
    public byte[] answer(byte[] query, int len) {
        if (len < 17 || (query[2] & 0x80) != 0) {
            return null;
        }
        int end = 12;
        while (end < len && query[end] != 0) {
            end += (query[end] & 0xFF) + 1;
        }
        end += 5;
        if (end > len) {
            return null;
        }
        queries.incrementAndGet();
        boolean a = query[end - 4] == 0 && query[end - 3] == 1;
        byte[] out = Arrays.copyOf(query, end + (a ? 16 : 0));
        out[2] = (byte) (0x80 | (query[2] & 0x01));
        out[3] = (byte) 0x80;
        out[5] = 1;
        out[7] = (byte) (a ? 1 : 0);
        out[8] = out[9] = out[10] = out[11] = 0;
        if (a) {
            byte[] rr = {(byte) 0xC0, 12, 0, 1, 0, 1, 0, 0, 0, 120, 0, 4};
            System.arraycopy(rr, 0, out, end, rr.length);
            System.arraycopy(ANSWER_IP, 0, out, end + 12, 4);
        }
        return out;
    }

    private void serveUdp() {
        byte[] buf = new byte[65535];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                byte[] reply = answer(p.getData(), p.getLength());
                if (reply != null) {
                    udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed, or one bad datagram
            }
        }
    }

    private void serveDot() {
        while (!dot.isClosed()) {
            try {
                Socket s = dot.accept();
                executor.execute(() -> {
                    try (Socket c = s) {
                        DataInputStream in = new DataInputStream(c.getInputStream());
                        DataOutputStream out = new DataOutputStream(c.getOutputStream());
                        while (true) {
                            byte[] q = new byte[in.readUnsignedShort()];
                            in.readFully(q);
                            byte[] reply = answer(q, q.length);
                            if (reply == null) {
                                return;
                            }
                            out.writeShort(reply.length);
                            out.write(reply);
                            out.flush();
                        }
                    } catch (IOException e) {
                        // end of this connection
                    }
                });
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serveDoh(HttpExchange exchange) throws IOException {
        try {
            byte[] q = exchange.getRequestBody().readAllBytes();
            byte[] reply = "POST".equals(exchange.getRequestMethod())
                    && "application/dns-message".equals(exchange.getRequestHeaders().getFirst("Content-Type"))
                    ? answer(q, q.length) : null;
            if (reply == null) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/dns-message");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        } finally {
            exchange.close();
        }
    }

    @Override
    public void close() {
        udp.close();
        try {
            if (dot != null) {
                dot.close();
            }
        } catch (IOException ignored) {
        }
        if (doh != null) {
            doh.stop(0);
        }
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5300;
        DnsUpstream s = args.length > 2 ? new DnsUpstream(port, Integer.parseInt(args[1]), Integer.parseInt(args[2]))
                : new DnsUpstream(port, -1, -1);
        System.out.println("Answering UDP DNS on 127.0.0.1:" + port);
        if (s.dot != null) {
            System.out.println("DoT on localhost:" + s.dotPort() + ", DoH at " + s.dohUrl());
        }
    }
}
