/*
 * Stands in for the Android tun device that VpnService.Builder.establish() opens (/dev/tun), which
 * Robolectric and this machine don't have. establish() (ShadowVpnServiceBuilder) returns a
 * ParcelFileDescriptor on one end of a connected pair of loopback UDP sockets: like a tun, every
 * read gives one whole packet and every write sends one. The other end is this object's `apps`
 * socket: send() puts an IP packet "from an app" into the tun, receive() takes the next packet the
 * service wrote back. The builder's settings (addresses, routes, DNS servers, allowed and
 * disallowed apps) are recorded here too.
 * dnsQuery()/describe() build an IPv4/UDP DNS query from 10.0.0.2 to 10.0.0.1:53 and print the
 * answer packet; query(name) does both against the running VPN (waiting for the answer to its own
 * query), for the start and for tests.
 * tcpPacket() builds an IPv4/TCP segment; exchange() is a small TCP client from 10.0.0.2 through
 * the running VPN's tun. tcp(host, port) and httpGet(host, path) look the host up through the VPN's
 * DNS in the tun first, as an app does (a blocked host's answer points at the web shield, 10.0.0.1).
 * A uid makes a query or a connection that app's (ShadowConnectionOwner); -1 leaves it unknown.
 */
package tun;

import android.os.ParcelFileDescriptor;
import android.system.OsConstants;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FakeTun {
    /** The tun most recently established. */
    public static volatile FakeTun last;

    public final DatagramChannel serviceSide;
    public final DatagramSocket apps;
    public final FileDescriptor fd;
    public volatile boolean closed;

    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> allowedApps = new ArrayList<>();
    public final List<String> disallowedApps = new ArrayList<>();
    public String session;
    public int mtu;

    public FakeTun() throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress();
        serviceSide = DatagramChannel.open();
        serviceSide.bind(new InetSocketAddress(lo, 0));
        apps = new DatagramSocket(new InetSocketAddress(lo, 0));
        serviceSide.connect(apps.getLocalSocketAddress());
        apps.connect(serviceSide.getLocalAddress());
        fd = fdOf(serviceSide);
    }

    /** The descriptor inside the JDK's channel (read through Unsafe, so no --add-opens is needed). */
    static FileDescriptor fdOf(DatagramChannel channel) throws IOException {
        try {
            Field uf = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            uf.setAccessible(true);
            Object unsafe = uf.get(null);
            Field f = Class.forName("sun.nio.ch.DatagramChannelImpl").getDeclaredField("fd");
            long offset = (Long) unsafe.getClass().getMethod("objectFieldOffset", Field.class).invoke(unsafe, f);
            return (FileDescriptor) unsafe.getClass().getMethod("getObject", Object.class, long.class)
                    .invoke(unsafe, channel, offset);
        } catch (ReflectiveOperationException e) {
            throw new IOException("cannot reach the socket's descriptor", e);
        }
    }

    /** The descriptor the service gets from establish(); closing it closes this tun. */
    public ParcelFileDescriptor newParcelFileDescriptor() {
        return new TunParcelFileDescriptor(this);
    }

    /** An app's packet into the tun. */
    public void send(byte[] packet) throws IOException {
        apps.send(new DatagramPacket(packet, packet.length));
    }

    /** The next packet the service wrote into the tun, or null after timeoutMs. */
    public byte[] receive(int timeoutMs) throws IOException {
        byte[] buf = new byte[65535];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        apps.setSoTimeout(timeoutMs);
        try {
            apps.receive(p);
        } catch (SocketTimeoutException e) {
            return null;
        }
        return Arrays.copyOf(buf, p.getLength());
    }

    /**
     * Closes the tun. A one-byte non-IP packet first wakes the service's blocked read; the read
     * loop drops it and, as the service is no longer running, ends.
     */
    public synchronized void close() {
        if (closed) return;
        closed = true;
        try {
            apps.send(new DatagramPacket(new byte[1], 1));
        } catch (IOException ignored) {
        }
        try {
            serviceSide.close();
        } catch (IOException ignored) {
        }
        apps.close();
    }

    /**
     * A ParcelFileDescriptor whose close() closes the fake tun. Its own descriptor is an unopened
     * one, so closing it (which also releases its CloseGuard) never touches the channel's.
     */
    static final class TunParcelFileDescriptor extends ParcelFileDescriptor {
        final FakeTun tun;

        TunParcelFileDescriptor(FakeTun tun) {
            super(new FileDescriptor());
            this.tun = tun;
        }

        @Override
        public FileDescriptor getFileDescriptor() {
            return tun.fd;
        }

        @Override
        public void close() {
            tun.close();
            try {
                super.close();
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }

    // ---- DNS packets ----

    /** An IPv4/UDP DNS query (RD set) for name and qtype from 10.0.0.2:srcPort to 10.0.0.1:53. */
    public static byte[] dnsQuery(String name, int qtype, int id, int srcPort) {
        byte[] q = new byte[512];
        int n = 0;
        q[n++] = (byte) (id >> 8);
        q[n++] = (byte) id;
        q[n++] = 0x01; // RD
        q[n++] = 0;
        q[n++] = 0;
        q[n++] = 1; // QDCOUNT
        n += 6;
        for (String label : name.split("\\.")) {
            byte[] b = label.getBytes(StandardCharsets.US_ASCII);
            q[n++] = (byte) b.length;
            System.arraycopy(b, 0, q, n, b.length);
            n += b.length;
        }
        q[n++] = 0;
        q[n++] = (byte) (qtype >> 8);
        q[n++] = (byte) qtype;
        q[n++] = 0;
        q[n++] = 1; // IN
        return udpPacket(new byte[]{10, 0, 0, 2}, srcPort, new byte[]{10, 0, 0, 1}, 53, Arrays.copyOf(q, n));
    }

    /** An IPv4/UDP packet with correct IP and UDP checksums. */
    public static byte[] udpPacket(byte[] src, int srcPort, byte[] dst, int dstPort, byte[] payload) {
        int udpLen = 8 + payload.length;
        byte[] p = new byte[20 + udpLen];
        p[0] = 0x45;
        put16(p, 2, p.length);
        p[8] = 64;
        p[9] = 17;
        System.arraycopy(src, 0, p, 12, 4);
        System.arraycopy(dst, 0, p, 16, 4);
        put16(p, 10, checksum(p, 0, 20, 0));
        put16(p, 20, srcPort);
        put16(p, 22, dstPort);
        put16(p, 24, udpLen);
        System.arraycopy(payload, 0, p, 28, payload.length);
        long seed = get16(p, 12) + get16(p, 14) + get16(p, 16) + get16(p, 18) + 17 + udpLen;
        int sum = checksum(p, 20, udpLen, seed);
        put16(p, 26, sum == 0 ? 0xFFFF : sum);
        return p;
    }

    /** True when the IPv4 header checksum and the UDP checksum of packet are both right. */
    public static boolean checksumsOk(byte[] p) {
        int ihl = (p[0] & 0x0F) * 4;
        if (checksum(p, 0, ihl, 0) != 0) return false;
        int udpLen = get16(p, ihl + 4);
        long seed = get16(p, 12) + get16(p, 14) + get16(p, 16) + get16(p, 18) + 17 + udpLen;
        return get16(p, ihl + 6) == 0 || checksum(p, ihl, udpLen, seed) == 0;
    }

    /**
     * One line describing a DNS answer packet: addresses and ports, id, rcode and the A/AAAA
     * addresses in its answer section.
     */
    public static String describe(byte[] p) {
        if (p == null) return "no answer";
        int ihl = (p[0] & 0x0F) * 4;
        int d = ihl + 8;
        StringBuilder sb = new StringBuilder();
        sb.append(ip(p, 12)).append(':').append(get16(p, ihl)).append(" -> ")
                .append(ip(p, 16)).append(':').append(get16(p, ihl + 2));
        sb.append(" id=").append(get16(p, d)).append(" rcode=").append(p[d + 3] & 0x0F);
        int an = get16(p, d + 6);
        int pos = skipName(p, d + 12) + 4;
        for (int i = 0; i < an && pos + 10 <= p.length; i++) {
            pos = skipName(p, pos);
            int type = get16(p, pos);
            int ttl = (get16(p, pos + 4) << 16) | get16(p, pos + 6);
            int len = get16(p, pos + 8);
            pos += 10;
            if (type == 1 && len == 4) {
                sb.append(" A ").append(ip(p, pos)).append(" ttl=").append(ttl);
            } else if (type == 28 && len == 16) {
                sb.append(" AAAA ");
                for (int k = 0; k < 16; k += 2) {
                    sb.append(Integer.toHexString(get16(p, pos + k))).append(k < 14 ? ":" : "");
                }
            } else {
                sb.append(" type").append(type);
            }
            pos += len;
        }
        return sb.toString();
    }

    /**
     * Writes an A query for name into the running VPN's tun and describes the answer that comes
     * back within timeoutMs.
     */
    public static String query(String name, int timeoutMs) throws IOException {
        return query(name, -1, timeoutMs);
    }

    /** query(name, timeoutMs) as the app with uid. */
    public static String query(String name, int uid, int timeoutMs) throws IOException {
        FakeTun tun = last;
        if (tun == null || tun.closed) return "no tun: the VPN is not running";
        int port = 40000 + (int) (System.nanoTime() % 1000);
        ShadowConnectionOwner.own(OsConstants.IPPROTO_UDP, port, uid);
        tun.send(dnsQuery(name, 1, port, port));
        // The answer to this query; other packets (e.g. of an HTTP exchange) are kept for their readers.
        return describe(tun.receiveFor(17, port, System.currentTimeMillis() + timeoutMs));
    }

    /**
     * The IPv4 address of host: host itself when it is one, else the first A record of the answer
     * the running VPN's DNS gives the app with uid, or null.
     */
    static byte[] lookup(String host, int uid) throws IOException {
        if (host.matches("\\d+\\.\\d+\\.\\d+\\.\\d+")) return InetAddress.getByName(host).getAddress();
        String d = query(host, uid, 5000);
        int a = d.indexOf(" A ");
        return a < 0 ? null : InetAddress.getByName(d.substring(a + 3, d.indexOf(' ', a + 3))).getAddress();
    }

    // ---- TCP packets, a TCP client and an HTTP GET ----

    /** An IPv4/TCP segment (20-byte headers) with both checksums. */
    public static byte[] tcpPacket(byte[] src, int sport, byte[] dst, int dport, int seq, int ack, int flags, byte[] data) {
        byte[] p = new byte[40 + data.length];
        p[0] = 0x45;
        put16(p, 2, p.length);
        p[8] = 64;
        p[9] = 6;
        System.arraycopy(src, 0, p, 12, 4);
        System.arraycopy(dst, 0, p, 16, 4);
        put16(p, 10, checksum(p, 0, 20, 0));
        put16(p, 20, sport);
        put16(p, 22, dport);
        put16(p, 24, seq >>> 16);
        put16(p, 26, seq);
        put16(p, 28, ack >>> 16);
        put16(p, 30, ack);
        p[32] = 0x50;
        p[33] = (byte) flags;
        put16(p, 34, 65535);
        System.arraycopy(data, 0, p, 40, data.length);
        put16(p, 36, checksum(p, 20, p.length - 20, tcpPseudo(p)));
        return p;
    }

    /** True when the IPv4 header checksum and the TCP checksum of packet (20-byte IP header) are both right. */
    public static boolean tcpChecksumOk(byte[] p) {
        return checksum(p, 0, 20, 0) == 0 && checksum(p, 20, p.length - 20, tcpPseudo(p)) == 0;
    }

    static long tcpPseudo(byte[] p) {
        return get16(p, 12) + get16(p, 14) + get16(p, 16) + get16(p, 18) + 6 + p.length - 20;
    }

    /** TCP and UDP packets one caller of receiveFor read for another (two clients may wait at once). */
    final java.util.concurrent.ConcurrentLinkedQueue<byte[]> stash = new java.util.concurrent.ConcurrentLinkedQueue<>();

    /**
     * The next packet of protocol proto (6 TCP, 17 UDP) the service wrote to 10.0.0.2:port (other
     * packets are passed over), or null.
     */
    byte[] receiveFor(int proto, int port, long deadline) throws IOException {
        for (long left; (left = deadline - System.currentTimeMillis()) > 0; ) {
            for (byte[] s : stash) {
                if (s[9] == proto && get16(s, 22) == port && stash.remove(s)) return s;
            }
            byte[] p = receive((int) Math.min(100, left));
            if (p != null && p.length >= 28 && (p[9] == 6 || p[9] == 17)) {
                p = Arrays.copyOf(p, Math.min(p.length, get16(p, 2)));
                if (p[9] == proto && get16(p, 22) == port) return p;
                stash.add(p);
                if (stash.size() > 256) stash.poll();
            }
        }
        return null;
    }

    /**
     * A TCP connection from 10.0.0.2 to host (an address, or a name looked up through the running
     * VPN's DNS) on port, as the app with uid: sends text and a newline and returns the answer.
     */
    public static String tcp(String host, int port, int uid, String text, int timeoutMs) throws IOException {
        FakeTun tun = last;
        if (tun == null || tun.closed) return "no tun: the VPN is not running";
        byte[] dst = lookup(host, uid);
        if (dst == null) return "no address for " + host;
        return tun.exchange(dst, port, uid, (text + "\n").getBytes(StandardCharsets.UTF_8), timeoutMs);
    }

    /**
     * A browser's HTTP GET for host and path, as the app with uid, to port 80 of the address the
     * running VPN's DNS gives for host (a blocked host's: the web shield at 10.0.0.1); a host the
     * DNS has no address for goes to the web shield too.
     */
    public static String httpGet(String host, String path, int uid, int timeoutMs) throws IOException {
        FakeTun tun = last;
        if (tun == null || tun.closed) return "no tun: the VPN is not running";
        byte[] dst = lookup(host, uid);
        byte[] request = ("GET " + path + " HTTP/1.1\r\nHost: " + host + "\r\nAccept: text/html,*/*\r\n"
                + "User-Agent: start\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
        return tun.exchange(dst != null ? dst : new byte[]{10, 0, 0, 1}, 80, uid, request, timeoutMs);
    }

    /**
     * One TCP exchange from 10.0.0.2 to dst:dport through this tun, as the app with uid: connects,
     * sends data, acknowledges the answer until the remote end closes (FIN or RST) or sends nothing
     * for timeoutMs (then resets the connection), and returns the answer as text after a line
     * naming both ends.
     */
    String exchange(byte[] dst, int dport, int uid, byte[] data, int timeoutMs) throws IOException {
        byte[] me = {10, 0, 0, 2};
        int port = 41000 + (int) ((System.nanoTime() >>> 10) % 1000);
        ShadowConnectionOwner.own(OsConstants.IPPROTO_TCP, port, uid);
        String head = "10.0.0.2:" + port + " -> " + ip(dst, 0) + ":" + dport + "\n";
        int seq = 1000;
        send(tcpPacket(me, port, dst, dport, seq, 0, 0x02, new byte[0]));
        byte[] p = receiveFor(6, port, System.currentTimeMillis() + 5000);
        if (p == null) return head + "no answer to the SYN";
        if ((p[33] & 0x12) != 0x12) return head + "connection refused (flags 0x" + Integer.toHexString(p[33] & 0x3F) + ")";
        int ack = (get16(p, 24) << 16 | get16(p, 26)) + 1;
        seq++;
        send(tcpPacket(me, port, dst, dport, seq, ack, 0x18, data));
        seq += data.length;
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        String end = "(no more for " + timeoutMs + " ms: reset)";
        while ((p = receiveFor(6, port, System.currentTimeMillis() + timeoutMs)) != null) {
            int off = 20 + ((p[32] >> 4) & 0x0F) * 4;
            int flags = p[33] & 0x3F;
            if ((flags & 0x04) != 0) {
                end = "(reset by the remote end)";
                break;
            }
            if (p.length > off && (get16(p, 24) << 16 | get16(p, 26)) == ack) {
                got.write(p, off, p.length - off);
                ack += p.length - off;
            }
            if ((flags & 0x01) != 0) {
                send(tcpPacket(me, port, dst, dport, seq, ack + 1, 0x11, new byte[0]));
                end = "";
                break;
            }
            if (p.length > off) send(tcpPacket(me, port, dst, dport, seq, ack, 0x10, new byte[0]));
        }
        if (p == null) send(tcpPacket(me, port, dst, dport, seq, ack, 0x14, new byte[0]));
        return head + (got.size() == 0 && end.isEmpty() ? "(closed with no answer)" : got.toString("UTF-8") + end);
    }

    static int skipName(byte[] p, int pos) {
        while (pos < p.length) {
            int len = p[pos] & 0xFF;
            if (len == 0) return pos + 1;
            if ((len & 0xC0) == 0xC0) return pos + 2;
            pos += 1 + len;
        }
        return pos;
    }

    static String ip(byte[] p, int pos) {
        return (p[pos] & 0xFF) + "." + (p[pos + 1] & 0xFF) + "." + (p[pos + 2] & 0xFF) + "." + (p[pos + 3] & 0xFF);
    }

    static int get16(byte[] p, int pos) {
        return ((p[pos] & 0xFF) << 8) | (p[pos + 1] & 0xFF);
    }

    static void put16(byte[] p, int pos, int v) {
        p[pos] = (byte) (v >> 8);
        p[pos + 1] = (byte) v;
    }

    static int checksum(byte[] p, int start, int len, long seed) {
        long sum = seed;
        int i = start;
        for (; i + 1 < start + len; i += 2) sum += get16(p, i);
        if (i < start + len) sum += (p[i] & 0xFF) << 8;
        while ((sum >> 16) != 0) sum = (sum & 0xFFFF) + (sum >> 16);
        return (int) (~sum & 0xFFFF);
    }
}
