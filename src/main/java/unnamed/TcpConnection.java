package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One TCP flow of the proxy-routing mode, ended here: the app talks TCP to this object through
 * the tun, and the bytes go over an ordinary socket to the remote end. The socket is the web
 * shield for port 80 when it wants the flow, else the SOCKS5 proxy (ProxyConfig) for apps in the
 * proxy route's scope, else a direct connection protected from the VPN.
 *
 * run() connects, answers the SYN, starts the writer (SwitchRunnable 26, draining writeQueue to
 * the socket) and then copies socket bytes to the app within the app's window. onSegment takes
 * the app's segments from the tun thread. All state is guarded by this object's lock.
 * States: 0 connecting, 1 established, 2 closing (a FIN sent or received), 3 closed.
 */
public final class TcpConnection implements Runnable {
    public static final int ACK = 16;
    public static final int PSH = 8;
    public static final int RST = 4;
    public static final int SYN = 2;
    public static final int FIN = 1;
    /** Retransmission timeout for unacknowledged data and FIN. */
    public static final long RTO_MS = 1000L;
    /** Set while the SOCKS5 proxy cannot be reached, so the status changes once per outage. */
    public static volatile boolean proxyDown;

    public final PacketRelay relay;
    public final ConnectionKey key;
    public final int localIp;
    public final int localPort;
    public final int remoteIp;
    public final int remotePort;
    public final int mss;
    /** Bytes from the app queued for the socket and not yet flushed. */
    public final AtomicInteger pendingBytes = new AtomicInteger();
    public final BlockingQueue<Object> writeQueue = new LinkedBlockingQueue<>();
    /** The window of the last segment sent to the app (set by PacketRelay.sendSegment). */
    public int advertisedWindow;
    /** The window last offered to the app; a small one gets an update once the queue drains. */
    public int sendWindow = 65535;
    /** The app's receive window: how much may be in flight towards it. */
    public int peerWindow;
    public long lastActivity;
    public int state;
    public Socket socket;
    public OutputStream output;

    /** Next sequence number expected from the app. */
    public int clientNext;
    /** Our initial sequence number, the next one to send, and the oldest one not acknowledged. */
    public final int isn;
    public int ourNext;
    public int ourAcked;
    /** Sent data not yet acknowledged, starting at ourAcked. */
    public final byte[] unacked = new byte[65536];
    public int unackedLen;
    public long lastSendMillis;
    public boolean synAckSent;
    public boolean finSent;
    public boolean finReceived;

    public TcpConnection(PacketRelay relay, ConnectionKey key, int srcIp, int srcPort, int dstIp, int dstPort,
                         int clientSeq, int mss, int window) {
        this.relay = relay;
        this.key = key;
        this.localIp = srcIp;
        this.localPort = srcPort;
        this.remoteIp = dstIp;
        this.remotePort = dstPort;
        this.clientNext = clientSeq + 1;
        this.mss = Math.max(64, Math.min(mss, 1460));
        this.peerWindow = window;
        this.isn = relay.random.nextInt();
        this.ourNext = isn;
        this.ourAcked = isn;
        this.lastActivity = PacketRelay.nowMillis();
    }

    @Override
    public void run() {
        Socket sock;
        try {
            sock = openUpstream();
        } catch (IOException | RuntimeException e) {
            // A proxy that cannot be reached (codes 1, 2) shows as "proxy down" in the notification.
            if (e instanceof ProxyException && ((ProxyException) e).code <= 2 && relay.clientSink != null
                    && !proxyDown) {
                proxyDown = true;
                relay.clientSink.onTunnelUp();
            }
            synchronized (this) {
                close(true);
            }
            return;
        }
        InputStream in;
        synchronized (this) {
            if (state == 3) {
                closeSocket(sock);
                return;
            }
            try {
                sock.setTcpNoDelay(true);
                in = sock.getInputStream();
                this.output = sock.getOutputStream();
            } catch (IOException e) {
                closeSocket(sock);
                close(true);
                return;
            }
            this.socket = sock;
            this.state = 1;
            this.synAckSent = true;
            send(SYN | ACK, isn, null, 0, true);
            // The SYN is not kept for resending (a repeated SYN from the app brings the SYN-ACK
            // again), so the data window starts right after it.
            this.ourNext = isn + 1;
            this.ourAcked = isn + 1;
            this.lastSendMillis = PacketRelay.nowMillis();
            try {
                relay.tcpExecutor.execute(new SwitchRunnable(26, this));
            } catch (RejectedExecutionException e) {
                close(true);
                return;
            }
        }
        byte[] buf = new byte[mss];
        try {
            while (true) {
                int n = in.read(buf);
                synchronized (this) {
                    if (state == 3) return;
                    lastActivity = PacketRelay.nowMillis();
                    if (n < 0) {
                        // The remote end finished: pass a FIN on once everything before it is out.
                        sendFin();
                        return;
                    }
                    int off = 0;
                    while (off < n) {
                        int room = Math.min(peerWindow, unacked.length) - (ourNext - ourAcked);
                        if (room <= 0) {
                            wait(200L);
                            if (state == 3) return;
                            continue;
                        }
                        int chunk = Math.min(Math.min(n - off, room), mss);
                        byte[] data = new byte[chunk];
                        System.arraycopy(buf, off, data, 0, chunk);
                        System.arraycopy(buf, off, unacked, unackedLen, chunk);
                        unackedLen += chunk;
                        send(PSH | ACK, ourNext, data, chunk, false);
                        ourNext += chunk;
                        lastSendMillis = PacketRelay.nowMillis();
                        relay.tcpBytes.addAndGet(chunk);
                        off += chunk;
                    }
                }
            }
        } catch (IOException e) {
            synchronized (this) {
                if (state != 3) close(true);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            synchronized (this) {
                if (state != 3) close(true);
            }
        }
    }

    /**
     * The socket to the remote end. The host name learned from DNS answers (PacketRelay.hostNames)
     * is given to the proxy, so it can resolve and route by name.
     */
    public Socket openUpstream() throws IOException {
        String ip = PacketRelay.ipToString(remoteIp);
        MultiTypeWrapper shield = relay.webShield;
        if (shield != null) {
            Socket s = shield.openProxySocket(remotePort, ip);
            if (s != null) return s;
        }
        if (remoteIp == 167772161) {
            // 10.0.0.1 only serves the web shield.
            throw new IOException("no web shield");
        }
        ProxyConfig proxy = relay.proxyConfig;
        if (proxy != null && proxy.isValid() && (relay.routeFilter == null
                || relay.routeFilter.isAppAllowed(localPort, remotePort, PacketRelay.ipToString(localIp), ip))) {
            String host = hostName();
            Socket s = Prefs.connectViaProxy(proxy, host != null ? host : ip, remotePort, 10000);
            if (proxyDown && relay.clientSink != null) {
                proxyDown = false;
                relay.clientSink.onTunnelDown();
            }
            return s;
        }
        Socket s = new Socket();
        try {
            TunnelCallbacks callbacks = relay.clientSink;
            if (callbacks != null && !callbacks.service.protect(s)) {
                throw new IOException("cannot protect socket from the VPN");
            }
            s.connect(new InetSocketAddress(ip, remotePort), 10000);
            return s;
        } catch (IOException | RuntimeException e) {
            closeSocket(s);
            throw e;
        }
    }

    /** The name an A answer gave for the remote address within the last 10 minutes, or null. */
    public String hostName() {
        MultiTypeWrapper pool = relay.hostNames;
        synchronized (pool) {
            CacheEntry entry = (CacheEntry) ((LruCache) pool.target).get(Integer.valueOf(remoteIp));
            if (entry != null && entry.expiry > System.currentTimeMillis()) {
                return entry.hostname;
            }
        }
        return null;
    }

    /** A segment from the app (payload at payloadOff, payloadLen bytes). Runs on the tun thread. */
    public synchronized void onSegment(int flags, int seq, int ack, int win, byte[] pkt, int payloadOff, int payloadLen) {
        if (state == 3) return;
        lastActivity = PacketRelay.nowMillis();
        if ((flags & RST) != 0) {
            close(false);
            return;
        }
        if ((flags & SYN) != 0) {
            // A repeated SYN: repeat the SYN-ACK once connected.
            if (synAckSent && (flags & ACK) == 0) {
                send(SYN | ACK, isn, null, 0, true);
            }
            return;
        }
        if (!synAckSent) {
            // Nothing but a repeated SYN is expected before the SYN-ACK.
            return;
        }
        if ((flags & ACK) != 0) {
            int acked = ack - ourAcked;
            if (acked > 0 && ack - ourNext <= 0) {
                int dataAcked = Math.min(acked, unackedLen);
                System.arraycopy(unacked, dataAcked, unacked, 0, unackedLen - dataAcked);
                unackedLen -= dataAcked;
                ourAcked = ack;
                lastSendMillis = PacketRelay.nowMillis();
            }
            peerWindow = win;
            notifyAll();
        }
        boolean inOrder = seq == clientNext;
        if (payloadLen > 0) {
            if (inOrder && !finReceived && pendingBytes.get() + payloadLen <= 65535) {
                byte[] data = new byte[payloadLen];
                System.arraycopy(pkt, payloadOff, data, 0, payloadLen);
                pendingBytes.addAndGet(payloadLen);
                writeQueue.offer(data);
                clientNext += payloadLen;
            }
            // In order or not, the app learns what is expected next.
            sendAck();
        }
        if ((flags & FIN) != 0 && !finReceived && seq + payloadLen == clientNext) {
            finReceived = true;
            clientNext += 1;
            state = 2;
            writeQueue.offer(PacketRelay.AUX_LOCK);
            sendAck();
        }
        if (finReceived && finSent && ourAcked == ourNext) {
            close(false);
        }
    }

    /** Sends FIN after the data already sent; the flow ends when both sides' FINs are acked. */
    public void sendFin() {
        if (finSent || state == 3) return;
        finSent = true;
        state = 2;
        send(FIN | ACK, ourNext, null, 0, false);
        ourNext += 1;
        lastSendMillis = PacketRelay.nowMillis();
        if (finReceived && ourAcked == ourNext) {
            close(false);
        }
    }

    public void sendAck() {
        send(ACK, ourNext, null, 0, false);
    }

    /** An ACK offering the window freed since the last one. */
    public void sendWindowUpdate() {
        sendAck();
    }

    public void send(int flags, int seq, byte[] data, int len, boolean withMss) {
        PacketRelay.sendSegment(relay, this, flags, seq, (flags & ACK) != 0 ? clientNext : 0, data, len, withMss);
        sendWindow = advertisedWindow;
    }

    /**
     * Every 200 ms (SwitchRunnable 25): resends the oldest unacknowledged data or FIN after RTO_MS,
     * and ends flows that stay silent too long (connecting 15 s, closing 2 min, otherwise 10 min).
     */
    public synchronized void checkTimeout(long now) {
        if (state == 3) return;
        long idle = now - lastActivity;
        long limit = state == 0 ? 15000L : state == 2 ? 120000L : 600000L;
        if (idle >= limit) {
            close(true);
            return;
        }
        if (state != 0 && ourNext != ourAcked && now - lastSendMillis >= RTO_MS) {
            lastSendMillis = now;
            if (unackedLen > 0) {
                int len = Math.min(Math.min(unackedLen, mss), Math.max(peerWindow, 1));
                byte[] data = new byte[len];
                System.arraycopy(unacked, 0, data, 0, len);
                send(PSH | ACK, ourAcked, data, len, false);
            } else if (finSent) {
                send(FIN | ACK, ourNext - 1, null, 0, false);
            }
        }
    }

    /**
     * Ends the flow: optionally resets the app's side, drops it from the relay, stops the writer
     * and closes the socket. The caller holds this object's lock.
     */
    public void close(boolean rst) {
        if (state == 3) return;
        if (rst) {
            PacketRelay.sendSegment(relay, this, RST | ACK, ourNext, clientNext, null, 0, false);
        }
        state = 3;
        relay.connections.remove(key, this);
        writeQueue.offer(PacketRelay.LOCK);
        closeSocket(socket);
        notifyAll();
    }

    public static void closeSocket(Socket s) {
        if (s == null) return;
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
