/*
 * Relays IPv4 traffic read from a tunnel. handlePacket checks each packet and may call NativeCore
 * for an allow or block result. It then hands TCP to per-flow TcpConnection objects run on
 * tcpExecutor, UDP to port 53 to tasks on dnsExecutor, and other UDP to UdpRelay sessions with
 * protected sockets. Replies toward the app are built by buildPacket and written back through
 * tunnel. TCP flows live in connections, keyed by a 4-tuple and trimmed by evictIdleConnections
 * near the cap of 1000. stop sets stopped, closes sessions and connections and shuts down each
 * executor, after which handlePacket ignores input.
 */
package unnamed;

import android.os.SystemClock;
import android.system.OsConstants;

import com.dorsaza.dns.psbdx.nativecore.NativeCore;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class PacketRelay {

    public static final Object LOCK = new Object();
    public static final Object AUX_LOCK = new Object();
    public final MultiTypeWrapper hostNames = new MultiTypeWrapper(13);
    /**
     * Holds TcpConnection values keyed by a ConnectionKey built from the packet's source address
     * and port followed by its destination address and port.
     */
    public final ConcurrentHashMap connections = new ConcurrentHashMap();
    public final SecureRandom random = new SecureRandom();
    /**
     * Incremented for every packet buildPacket makes; the low 16 bits become the IP identification
     * field, wrapping after 65535.
     */
    public final AtomicInteger ipIdCounter = new AtomicInteger(1);
    public final AtomicLong createdConnections = new AtomicLong();
    public final AtomicLong droppedPackets = new AtomicLong();
    public final AtomicLong tcpBytes = new AtomicLong();
    public final AtomicLong udpBytes = new AtomicLong();
    public final boolean enabled;
    public final AtomicInteger nextId = new AtomicInteger();
    public final ScheduledExecutorService timerExecutor;
    public final ThreadPoolExecutor tcpExecutor;
    public final ThreadPoolExecutor dnsExecutor;
    public final DnsHandler dnsRouter;
    public final PacketHandler packetListener;
    public final TunnelCallbacks tunnel;
    public final ProxyConfig proxyConfig;
    public final AppRouteFilter routeFilter;
    public final TunnelCallbacks clientSink;
    /**
     * handlePacket reads upstream and udpRelay once into locals, and stop does the same with
     * udpRelay, so one pass sees a single value even if another thread swaps the field.
     */
    public volatile UpstreamBridge upstream;
    public volatile UdpRelay udpRelay;
    public volatile MultiTypeWrapper webShield;
    /**
     * Set only by stop; handlePacket drops every packet once it is true.
     */
    public volatile boolean stopped;
    public volatile boolean running;

    public PacketRelay(ProxyConfig proxyConfig, TunnelCallbacks writeCallback,
                       DnsHandler dnsHandler, PacketHandler packetHandler,
                       AppRouteFilter routeFilter, TunnelCallbacks clientCallback) {
        this.routeFilter = routeFilter;
        this.clientSink = clientCallback;
        this.proxyConfig = proxyConfig;
        this.tunnel = writeCallback;
        this.dnsRouter = dnsHandler;
        this.packetListener = packetHandler;
        this.enabled = true;
        SynchronousQueue queue = new SynchronousQueue();
        NamedThreadFactory workerFactory = new NamedThreadFactory("proxy-worker", new AtomicInteger());
        // No core threads and a SynchronousQueue, so each flow needs an idle thread or a new one,
        // up to 2600. Past that, execute throws RejectedExecutionException, which handlePacket
        // answers with RST+ACK. Idle threads exit after 30 seconds.
        this.tcpExecutor = new ThreadPoolExecutor(
                0, 2600, 30L, TimeUnit.SECONDS, queue, workerFactory);
        ArrayBlockingQueue dnsQueue = new ArrayBlockingQueue(1024);
        NamedThreadFactory dnsFactory = new NamedThreadFactory("proxy-dns", new AtomicInteger());
        ThreadPoolExecutor.DiscardPolicy discardPolicy = new ThreadPoolExecutor.DiscardPolicy();
        // Fixed at 32 threads with a 1024-slot queue. DiscardPolicy drops a query silently when
        // both are full, and allowCoreThreadTimeOut lets all 32 threads exit after 30 idle
        // seconds.
        ThreadPoolExecutor dnsPool = new ThreadPoolExecutor(
                32, 32, 30L, TimeUnit.SECONDS, dnsQueue, dnsFactory, discardPolicy);
        dnsPool.allowCoreThreadTimeOut(true);
        this.dnsExecutor = dnsPool;
        NamedThreadFactory timerFactory = new NamedThreadFactory("proxy-timer", new AtomicInteger());
        ScheduledExecutorService scheduled = Executors.newSingleThreadScheduledExecutor(timerFactory);
        this.timerExecutor = scheduled;
        // Runs every 200 ms after an initial 200 ms, measured from the end of the previous run on
        // the single timer thread, so runs never overlap.
        scheduled.scheduleWithFixedDelay(new SwitchRunnable(25, this), 200L, 200L, TimeUnit.MILLISECONDS);
    }

    /**
     * Sends one segment built with remoteIp and remotePort as source and localIp and localPort as
     * destination.
     */
    public static void sendSegment(
            PacketRelay relay, TcpConnection connection, int flags, int seq, int ack,
            byte[] payload, int payloadLength, boolean withMss) {
        // The window is 65535 minus the bytes still pending, floored at 0 and stored on the
        // connection. For example, 5535 pending gives 60000, and 70000 pending gives 0.
        int rcvWindow = Math.max(0, 65535 - connection.pendingBytes.get());
        connection.advertisedWindow = rcvWindow;
        // 1460 adds an MSS option; 0 makes buildPacket leave options out, giving a 20-byte TCP
        // header.
        int maxSegment = withMss ? 1460 : 0;
        byte[] packet = relay.buildPacket(
                connection.remoteIp, connection.localIp, connection.remotePort, connection.localPort,
                seq, ack, flags, rcvWindow,
                payload, payloadLength, maxSegment);
        relay.writeToTun(packet);
    }

    /**
     * Internet checksum. It sums big-endian 16-bit words over len bytes from start on top of
     * initSum, folds carries back into 16 bits and returns the complement. initSum lets a caller
     * seed the sum with the TCP pseudo-header.
     */
    public static int checksum(byte[] data, int start, int len, long initSum) {
        long sum = initSum;
        int pos = start;
        // end is the last byte index, so the loop takes only complete pairs. With len 5 from 0,
        // pairs 0-1 and 2-3 are summed and byte 4 is added as a high byte padded with zero. With
        // len 0 nothing is added and the folded complement of initSum is returned.
        int end = pos + len - 1;
        while (pos < end) {
            int high = data[pos] & 0xFF;
            int low = data[pos + 1] & 0xFF;
            sum += (high << 8) | low;
            pos += 2;
        }
        if (pos == end) {
            int last = data[pos] & 0xFF;
            sum += last << 8;
        }
        // Folds until no carry remains: 0x12345 becomes 0x2345 + 0x1 = 0x2346.
        while ((sum >> 16) != 0) {
            long high = sum >> 16;
            long low = sum & 0xFFFF;
            sum = low + high;
        }
        return (int) (~sum & 0xFFFF);
    }

    /**
     * Writes the low 16 bits of value big-endian at index and index+1; higher bits are dropped.
     */
    public static void putShort(byte[] dst, int index, int value) {
        dst[index] = (byte) (value >> 8);
        dst[index + 1] = (byte) value;
    }

    /**
     * Big-endian read that returns 0 to 65535, never a negative value.
     */
    public static int getShort(byte[] src, int index) {
        int high = (src[index] & 0xFF) << 8;
        int low = src[index + 1] & 0xFF;
        return high | low;
    }

    public static void putInt(byte[] dst, int index, int value) {
        dst[index] = (byte) (value >> 24);
        dst[index + 1] = (byte) (value >> 16);
        dst[index + 2] = (byte) (value >> 8);
        dst[index + 3] = (byte) value;
    }

    public static int getInt(byte[] data, int start) {
        int msb = (data[start] & 0xFF) << 24;
        int msb2 = (data[start + 1] & 0xFF) << 16;
        int msb3 = (data[start + 2] & 0xFF) << 8;
        int lsb = data[start + 3] & 0xFF;
        return msb | msb2 | msb3 | lsb;
    }

    /**
     * Monotonic milliseconds from nanoTime, meaningful only as differences such as idle times, not
     * as wall-clock time.
     */
    public static long nowMillis() {
        return System.nanoTime() / 1000000L;
    }

    /**
     * Unsigned shifts keep each octet in 0 to 255 even for negative ints: 0xC0A80001 gives
     * 192.168.0.1.
     */
    public static String ipToString(int ip) {
        int a = (ip >>> 24) & 0xFF;
        int b = (ip >>> 16) & 0xFF;
        int c = (ip >>> 8) & 0xFF;
        int d = ip & 0xFF;
        return a + "." + b + "." + c + "." + d;
    }

    public final void stop() {
        // Set first so handlePacket starts dropping input before teardown begins.
        this.stopped = true;
        UdpRelay relay = this.udpRelay;
        if (relay != null) {
            // closed is set before sessions are closed so handlePacket stops creating new ones;
            // shutdownNow then tries to interrupt the relay's running tasks.
            relay.closed = true;
            Collection sessions = relay.sessions.values();
            for (Object session : sessions) {
                ((UdpSession) session).close();
            }
            relay.sessions.clear();
            relay.executor.shutdownNow();
        }
        // Executors are shut down before connections close; shutdownNow interrupts running threads
        // and discards queued DNS tasks.
        this.timerExecutor.shutdownNow();
        this.dnsExecutor.shutdownNow();
        this.tcpExecutor.shutdownNow();
        Collection connList = this.connections.values();
        for (Object obj : connList) {
            TcpConnection connection = (TcpConnection) obj;
            // Each close runs under the connection's monitor, the same one evictIdleConnections
            // takes.
            synchronized (connection) {
                connection.close(false);
            }
        }
        this.connections.clear();
    }

    /**
     * A failed tunnel write is swallowed, so the packet is lost and callers get no signal.
     */
    public final void writeToTun(byte[] bytes) {
        try {
            this.tunnel.writeToTunnel(bytes, bytes.length);
        } catch (IOException ignored) {
        }
    }

    /**
     * Builds one IPv4 packet with a 20-byte header and no IP options. It holds a TCP header of 20
     * bytes, or 24 with an MSS option when mss is above 0, then dataLen bytes copied from data.
     * data may be null only when dataLen is 0.
     */
    public final byte[] buildPacket(
            int sourceIp, int destIp, int sourcePort, int destPort,
            int seq, int ack, int flags, int windowSize,
            byte[] data, int dataLen, int mss) {
        int optionLen = mss > 0 ? 4 : 0;
        int tcpHeaderLen = 20 + optionLen;
        int ipHeaderLen = 20;
        int totalLen = ipHeaderLen + tcpHeaderLen + dataLen;
        byte[] packet = new byte[totalLen];
        // 0x45 means version 4 with a header length of five 32-bit words; 0x40 in byte 6 sets
        // Don't Fragment, and byte 8 is a TTL of 64.
        packet[0] = (byte) 0x45;
        putShort(packet, 2, totalLen);
        putShort(packet, 4, ipIdCounter.incrementAndGet() & 0xFFFF);
        packet[6] = (byte) 0x40;
        packet[8] = (byte) 64;
        packet[9] = 6; // TCP
        putInt(packet, 12, sourceIp);
        putInt(packet, 16, destIp);
        // Computed over the full IP header while bytes 10 and 11 are still zero from allocation,
        // then stored there.
        int ipCsum = checksum(packet, 0, ipHeaderLen, 0L);
        putShort(packet, 10, ipCsum);
        putShort(packet, 20, sourcePort);
        putShort(packet, 22, destPort);
        putInt(packet, 24, seq);
        putInt(packet, 28, ack);
        // Header length in 32-bit words, placed in the high nibble: 20 bytes gives 5, stored as
        // 0x50, and 24 bytes gives 6, stored as 0x60.
        int dataOffset = tcpHeaderLen / 4;
        packet[32] = (byte) (dataOffset << 4);
        // Only the low 8 bits of flags fit in byte 33.
        packet[33] = (byte) flags;
        putShort(packet, 34, windowSize);
        // Option kind 2, length 4, then the MSS value, filling bytes 40 to 43.
        if (mss > 0) {
            packet[40] = 2;
            packet[41] = 4;
            putShort(packet, 42, mss);
        }
        int tcpStart = ipHeaderLen;
        if (dataLen > 0) {
            int dataStart = tcpStart + tcpHeaderLen;
            System.arraycopy(data, 0, packet, dataStart, dataLen);
        }
        // The pseudo-header adds the four 16-bit halves of both addresses, protocol 6 and the TCP
        // length. With a 20-byte header and 100 data bytes, the length added is 120. The TCP
        // checksum field at 36 is still zero while summing.
        int pseudoHeaderSum = ((sourceIp >>> 16) + (sourceIp & 0xFFFF)) + (destIp >>> 16) + (destIp & 0xFFFF);
        int proto = 6;
        long seedSum = pseudoHeaderSum + proto + (tcpHeaderLen + dataLen);
        int tcpCsum = checksum(packet, tcpStart, tcpHeaderLen + dataLen, seedSum);
        putShort(packet, 36, tcpCsum);
        return packet;
    }

    /**
     * Runs only while more than 900 connections exist, in at most two rounds. Round one takes
     * connections idle for at least 20 seconds, round two takes any, and state 0 is never taken.
     * Candidates are sorted with StringComparator(4) and closed in that order, stopping once the
     * map holds 900 or fewer.
     */
    public final void evictIdleConnections() {
        long now = PacketRelay.nowMillis();
        for (int round = 0; round < 2 && this.connections.size() > 900; round++) {
            long idleThreshold = (round == 0) ? 20_000L : 0L;
            ArrayList candidates = new ArrayList<>();
            for (Object obj : this.connections.values()) {
                TcpConnection conn = (TcpConnection) obj;
                // lastActivity and state are read under the connection's monitor.
                synchronized (conn) {
                    if (now - conn.lastActivity >= idleThreshold && (conn.state != 0)) {
                        candidates.add(conn);
                    }
                }
            }
            Collections.sort(candidates, new StringComparator(4));
            for (Object obj : candidates) {
                if (this.connections.size() <= 900) break;
                TcpConnection conn = (TcpConnection) obj;
                synchronized (conn) {
                    conn.close(true);
                }
            }
        }
    }

    /**
     * data must hold len valid bytes from index 0; only the first totalLen bytes, as given by the
     * IP header, are used.
     */
    public final void handlePacket(byte[] data, int len) {
        if (this.stopped || len < 20) return;
        int versionHeader = data[0] & 0xFF;
        if ((versionHeader >> 4) != 4) return;
        // Header length in bytes: 0x45 gives 20, 0x46 gives 24.
        int ihl = (versionHeader & 0x0F) * 4;
        int totalLen = (data[2] & 0xFF) << 8 | (data[3] & 0xFF);
        // Headers under 20 bytes, and packets claiming more than len bytes, are dropped silently.
        if (ihl < 20 || totalLen < ihl || totalLen > len) return;
        int flagsFrag = (data[6] & 0xFF) << 8 | (data[7] & 0xFF);
        // 0x3FFF covers More Fragments and the fragment offset, so any fragment is dropped while
        // Don't Fragment is allowed.
        if ((flagsFrag & 0x3FFF) != 0) return;
        int protocol = data[9] & 0xFF;
        UpstreamBridge bridge = this.upstream;
        // traffic to 10.0.0.1 and DNS queries bypass the native filter
        if (bridge != null && getInt(data, 16) != 167772161
                && (protocol != 17 || totalLen < ihl + 4 || getShort(data, ihl + 2) != 53)) {
            // Filtering applies only with an upstream bridge set. A UDP packet too short to carry
            // ports still reaches here, since the length test only guards the port read.
            long nowMillis = SystemClock.elapsedRealtime();
            // The first call passes -1 as uid; only the low byte of the result is tested.
            int decision = NativeCore.j(data, totalLen, -1, nowMillis);
            if ((decision & 0xFF) == 2) {
                // the filter asks again with the owning app's uid
                int ipHeaderLength = (data[0] & 0x0F) * 4;
                int subProtocol = data[9] & 0xFF;
                int uid;
                // Only TCP and UDP with at least four bytes past the IP header can be looked up.
                // Anything else, and a lookup returning -1, is sent as -2, so the second call
                // never gets -1.
                if ((subProtocol == 6 || subProtocol == 17) && totalLen >= ipHeaderLength + 4) {
                    int srcPort = (data[ipHeaderLength] & 0xFF) << 8
                            | (data[ipHeaderLength + 1] & 0xFF);
                    int dstPort = (data[ipHeaderLength + 2] & 0xFF) << 8
                            | (data[ipHeaderLength + 3] & 0xFF);
                    int ipProto = (subProtocol == 6) ? OsConstants.IPPROTO_TCP
                            : OsConstants.IPPROTO_UDP;
                    uid = NetworkUtils.lookupUid(bridge.connectivity, ipProto,
                            UpstreamBridge.addressAt(data, 12), srcPort,
                            UpstreamBridge.addressAt(data, 16), dstPort);
                    if (uid == -1) {
                        uid = -2;
                    }
                } else {
                    uid = -2;
                }
                decision = NativeCore.j(data, totalLen, uid, nowMillis);
            }
            // Low byte 1 blocks the packet; any other value continues to normal routing.
            if ((decision & 0xFF) == 1) {
                // blocked: TCP is answered with a reset, anything else is dropped
                if (protocol == 6 && totalLen >= ihl + 20) {
                    int dataOffset = (data[ihl + 12] >> 4 & 0x0F) * 4;
                    if (dataOffset >= 20) {
                        int tcpHeaderEnd = ihl + dataOffset;
                        // A TCP header reaching past totalLen is dropped without a reply.
                        if (tcpHeaderEnd > totalLen) return;
                        int srcIp = getInt(data, 12);
                        int dstIpAddr = getInt(data, 16);
                        int srcPort = getShort(data, ihl);
                        int dstPort = getShort(data, ihl + 2);
                        // 0x3F keeps the low six flag bits.
                        int flags = data[ihl + 13] & 0x3F;
                        int seq = getInt(data, ihl + 4);
                        int ack = getInt(data, ihl + 8);
                        // Passing the payload length lets sendTcpResponse acknowledge past the
                        // data.
                        sendTcpResponse(srcIp, dstIpAddr, srcPort,
                                dstPort, flags, seq, ack,
                                totalLen - tcpHeaderEnd);
                        return;
                    }
                }
                // Blocked non-TCP packets, and TCP ones with a short or invalid header, are
                // dropped with no reply.
                return;
            }
        }
        if (protocol == 6) {
            int optPos = ihl + 20;
            // Needs the 20-byte fixed TCP header; optPos also marks where option scanning starts.
            if (totalLen >= optPos) {
                int srcIp = getInt(data, 12);
                int dstIpAddr = getInt(data, 16);
                int srcPort = getShort(data, ihl);
                int dstPort = getShort(data, ihl + 2);
                int seq = getInt(data, ihl + 4);
                int ack = getInt(data, ihl + 8);
                int dataOffset = (data[ihl + 12] >> 4 & 0x0F) * 4;
                byte flagsByte = data[ihl + 13];
                int flags = flagsByte & 0x3F;
                int windowSize = getShort(data, ihl + 14);
                // A data offset under 20, or one reaching past totalLen, is dropped silently.
                if (dataOffset >= 20) {
                    int payloadStart = ihl + dataOffset;
                    if (payloadStart <= totalLen) {
                        int payloadLen = totalLen - payloadStart;
                        // Key order is the packet's source address and port, then its destination.
                        ConnectionKey key = new ConnectionKey(srcIp, srcPort, dstIpAddr, dstPort);
                        TcpConnection connection = (TcpConnection) this.connections.get(key);
                        // SYN without ACK opens a flow; a SYN for a known key goes to the existing
                        // connection with payload length 0.
                        boolean synMatch = (flagsByte & TcpConnection.SYN) != 0;
                        boolean ackMatch = (flagsByte & TcpConnection.ACK) != 0;
                        if (synMatch && !ackMatch) {
                            if (connection != null) {
                                connection.onSegment(flags, seq, ack, windowSize, data, payloadStart, 0);
                            } else {
                                // At 1000 or more, eviction runs first. A RuntimeException from it
                                // is ignored, and the cap test below decides.
                                if (this.connections.size() >= 1000) {
                                    try {
                                        this.evictIdleConnections();
                                    } catch (RuntimeException ignored) {
                                    }
                                }
                                // skip 0.0.0.0, broadcast, multicast and 10.0.0.1 unless it is port 80 with a cache
                                if (this.connections.size() < 1000 && dstIpAddr != 0 && dstIpAddr != -1
                                        && (dstIpAddr >>> 28) != 14
                                        && (dstIpAddr != 167772161 || this.webShield != null && dstPort == 80)) {
                                    // MSS from the SYN options, 536 if absent
                                    int mss = 536;
                                    // Option scan. Kind 0 ends it and kind 1 is a one-byte pad.
                                    // Other kinds need a length byte inside the header and a
                                    // length of at least 2, which keeps the loop moving. With
                                    // options 01 01 02 04 05 B4, two pads are skipped and mss
                                    // becomes 0x05B4, which is 1460.
                                    while (optPos < payloadStart) {
                                        int kind = data[optPos] & 0xFF;
                                        if (kind == 0) {
                                            break;
                                        }
                                        if (kind == 1) {
                                            optPos++;
                                            continue;
                                        }
                                        if (optPos + 1 >= payloadStart) {
                                            break;
                                        }
                                        int optLen = data[optPos + 1] & 0xFF;
                                        if (optLen < 2) {
                                            break;
                                        }
                                        if (kind == 2 && optLen == 4 && optPos + 3 < payloadStart) {
                                            mss = getShort(data, optPos + 2);
                                            break;
                                        }
                                        // Other options, such as window scale, are jumped over by
                                        // their length.
                                        optPos += optLen;
                                    }

                                    TcpConnection newConnection = new TcpConnection(this, key, srcIp, srcPort,
                                            dstIpAddr, dstPort, seq, mss, windowSize);
                                    // Registered before execute so later segments of the flow find
                                    // it by key; removed again if execution is refused.
                                    this.connections.put(key, newConnection);
                                    this.createdConnections.incrementAndGet();
                                    try {
                                        this.tcpExecutor.execute(newConnection);
                                        return;
                                    } catch (RejectedExecutionException e) {
                                        this.connections.remove(key);
                                        // Refusal is RST+ACK with sequence 0, acking
                                        // the SYN's sequence plus one, e.g. SYN 1000 gets ack
                                        // 1001.
                                        seq++;
                                        this.writeToTun(this.buildPacket(dstIpAddr, srcIp, dstPort, srcPort,
                                                0, seq, TcpConnection.RST | TcpConnection.ACK, 0, null, 0, 0));
                                        return;
                                    }
                                }
                                // Reached when the cap is still met after eviction, or the
                                // destination is excluded; the SYN gets the same refusal.
                                seq++;
                                this.writeToTun(this.buildPacket(dstIpAddr, srcIp, dstPort, srcPort,
                                        0, seq, TcpConnection.RST | TcpConnection.ACK, 0, null, 0, 0));
                            }
                        } else if (connection == null) {
                            // A non-SYN segment for an unknown flow gets a reset from
                            // sendTcpResponse.
                            this.sendTcpResponse(srcIp, dstIpAddr, srcPort, dstPort, flags, seq, ack, payloadLen);
                        } else {
                            connection.onSegment(flags, seq, ack, windowSize, data, payloadStart, payloadLen);
                        }
                    }
                }
            }
        } else if (protocol == 17) {
            // A null result from PacketParser.parse drops the packet.
            PacketInfo udpHeader = PacketParser.parse(data, totalLen);
            if (udpHeader == null) return;
            if (udpHeader.dstPort == 53 && this.dnsRouter != null) {
                // The DNS task runs later on another thread, so it gets its own copy of the
                // payload rather than the caller's array.
                byte[] dnsData = Arrays.copyOfRange(data, udpHeader.offset,
                        udpHeader.offset + udpHeader.length);
                try {
                    this.dnsExecutor.execute(new BackgroundTask2(
                            this, udpHeader, dnsData, 4));
                } catch (RejectedExecutionException ignored) {
                }
            } else {
                UdpRelay udpRelay = this.udpRelay;
                // With no relay, or a closed one, non-DNS UDP is dropped.
                if (udpRelay == null || udpRelay.closed) return;
                byte[] address = udpHeader.dstIp;
                int firstOctet = address[0] & 0xFF;
                // skip 0.0.0.0/8 and multicast or reserved destinations
                if (firstOctet != 0 && firstOctet < 224) {
                    String key = udpHeader.srcPort + ">" + (address[0] & 0xFF) + "."
                            + (address[1] & 0xFF) + "." + (address[2] & 0xFF) + "."
                            + (address[3] & 0xFF) + ":" + udpHeader.dstPort;
                    UdpSession session = (UdpSession) udpRelay.sessions.get(key);
                    if (session == null) {
                        // At 256 sessions a new flow is dropped.
                        if (udpRelay.sessions.size() >= 256) return;
                        InetAddress destAddr = null;
                        DatagramSocket socket = null;
                        try {
                            destAddr = InetAddress.getByAddress(address.clone());
                            socket = new DatagramSocket();
                            TunnelCallbacks callbacks = udpRelay.callbacks;
                            // protect keeps the socket's traffic out of the VPN so it does not
                            // loop back into the tunnel. A false result throws, and the catch
                            // below closes the socket.
                            if (!callbacks.service.protect(socket)) {
                                throw new IOException("cannot protect socket from the VPN");
                            }
                            // Receives on this socket time out after 2000 ms.
                            socket.setSoTimeout(2000);
                            UdpSession newSession = new UdpSession(
                                    udpRelay, key, socket, destAddr, udpHeader);
                            // Stored before its task starts. If the executor refuses, the session
                            // is closed and session stays null, so this packet is dropped.
                            udpRelay.sessions.put(key, newSession);
                            try {
                                udpRelay.executor.execute(new SessionTask(3, newSession));
                                session = newSession;
                            } catch (RejectedExecutionException ignored) {
                                newSession.close();
                            }
                        } catch (IOException e) {
                            if (socket != null) socket.close();
                        }
                        if (session == null) return;
                    }
                    // The payload goes to the session's address and the packet's destination port;
                    // lastActivity uses wall-clock time, unlike nowMillis.
                    byte[] udpData = Arrays.copyOfRange(data, udpHeader.offset,
                            udpHeader.offset + udpHeader.length);
                    try {
                        DatagramPacket outPacket = new DatagramPacket(
                                udpData, udpData.length,
                                session.address, udpHeader.dstPort);
                        session.socket.send(outPacket);
                        session.lastActivity = System.currentTimeMillis();
                    } catch (IOException ignored) {
                        // A send failure closes the session and loses this datagram.
                        session.close();
                    }
                }
            }
        }
    }

    /**
     * Answers a segment that has no live flow, or that was blocked, with a reset whose sequence
     * numbers the sender will accept.
     */
    public final void sendTcpResponse(int srcIp, int dstIp, int srcPort,
                                      int dstPort, int flags, int seq,
                                      int ack, int dataLen) {
        boolean rst = (flags & TcpConnection.RST) != 0;
        // A RST is never answered, so the two ends cannot trade resets.
        if (rst) return; // reset: nothing to do

        boolean ackSet = (flags & TcpConnection.ACK) != 0;
        // With ACK set, the RST carries the peer's ack as its sequence and has no ACK flag.
        if (ackSet) {
            byte[] resetPacket = this.buildPacket(
                    dstIp, srcIp, dstPort, srcPort,
                    ack, 0, TcpConnection.RST, 0, null, 0, 0);
            this.writeToTun(resetPacket);
        } else {
            boolean syn = (flags & TcpConnection.SYN) != 0;
            int synExtra = syn ? 1 : 0;
            boolean fin = (flags & TcpConnection.FIN) != 0;
            int finExtra = fin ? 1 : 0;
            // Otherwise RST+ACK acknowledges all the sequence space the segment used. A SYN at seq
            // 1000 with no data gives 1001, and a FIN at seq 500 with 10 bytes gives 511.
            int nextSeq = seq + dataLen + synExtra + finExtra;
            byte[] rstPacket = this.buildPacket(
                    dstIp, srcIp, dstPort, srcPort,
                    0, nextSeq, TcpConnection.RST | TcpConnection.ACK, 0, null, 0, 0);
            this.writeToTun(rstPacket);
        }
    }
}
