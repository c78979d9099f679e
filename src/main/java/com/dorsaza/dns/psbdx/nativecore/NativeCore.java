package com.dorsaza.dns.psbdx.nativecore;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import unnamed.EditSet;

/**
 * The app's matcher and packet core. Domain side: a rebuild is d(), then a()/b()/c() into a staging
 * table, then e() swaps it in; g() and h() answer from the live table. Packet side: j() gives the
 * firewall verdict for one IPv4 packet and keeps per-flow counters that getStats() and dumpFlows()
 * report. Verdict codes: low byte 1 = allow / block (see each method), 2 = block / ask again; the
 * second byte of g()/h() is the reason (1 custom rule, 2 list, 6 CNAME target).
 */
public final class NativeCore {
    /** The core is ready; callers take the Java fallback paths when this is false. */
    public static volatile boolean loaded = true;
    /** The packet firewall (j) can be used. */
    public static volatile boolean available = true;

    public static final int NET_NONE = 0;
    public static final int NET_WIFI = 1;
    public static final int NET_MOBILE = 2;

    private static final int REASON_RULE = 1;
    private static final int REASON_LIST = 2;
    private static final int REASON_CNAME = 6;

    private static final class Table {
        final Set<String> listBlocked = new HashSet<>();
        final Set<String> ruleBlocked = new HashSet<>();
        final Set<String> allowed = new HashSet<>();
    }

    private static volatile Table live = new Table();
    private static Table staging;
    private static final Object stageLock = new Object();

    private NativeCore() {
    }

    // ---------------------------------------------------------------- domain table

    /** Begins a rebuild: an empty staging table. */
    public static void d() {
        synchronized (stageLock) {
            staging = new Table();
        }
    }

    /** Commits the staging table; lookups see it from now on. */
    public static void e() {
        synchronized (stageLock) {
            if (staging != null) {
                live = staging;
                staging = null;
            }
        }
    }

    private static Table stage() {
        if (staging == null) {
            staging = new Table();
        }
        return staging;
    }

    /** A custom rule: allow (WHITE) or block (BLOCK) the domain and its subdomains. */
    public static void b(String domain, boolean allow) {
        String host = normalizeHost(domain);
        if (host == null) {
            return;
        }
        synchronized (stageLock) {
            Table t = stage();
            (allow ? t.allowed : t.ruleBlocked).add(host);
        }
    }

    /** Feeds newline-separated hosts-file lines (UTF-8) into the block table; returns lines taken. */
    public static int a(byte[] utf8, int len) {
        if (utf8 == null || len <= 0) {
            return 0;
        }
        String text = new String(utf8, 0, Math.min(len, utf8.length), StandardCharsets.UTF_8);
        int count = 0;
        synchronized (stageLock) {
            Set<String> target = stage().listBlocked;
            int start = 0;
            int n = text.length();
            while (start < n) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = n;
                }
                String host = hostOfLine(text.substring(start, end));
                if (host != null) {
                    target.add(host);
                    count++;
                }
                start = end + 1;
            }
        }
        return count;
    }

    /**
     * Loads a list file, skipping lines whose normalised form is in removed. Returns the lines
     * taken, or -1 when the file cannot be read (the caller then feeds it through a()).
     */
    public static int c(String path, Set removed) {
        int count = 0;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8), 65536)) {
            synchronized (stageLock) {
                Set<String> target = stage().listBlocked;
                String line;
                while ((line = reader.readLine()) != null) {
                    if (removed != null && !removed.isEmpty() && removed.contains(EditSet.normalizeLine(line))) {
                        continue;
                    }
                    String host = hostOfLine(line);
                    if (host != null) {
                        target.add(host);
                        count++;
                    }
                }
            }
            return count;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Verdict for a host: low byte 1 allowed, 2 blocked, 0 no match; the second byte is the reason.
     * Parent domains count, and an allow anywhere up the chain wins over a block.
     */
    public static int g(String host) {
        String name = normalizeHost(host);
        if (name == null) {
            return 0;
        }
        Table t = live;
        int block = 0;
        String s = name;
        while (true) {
            if (t.allowed.contains(s)) {
                return REASON_RULE << 8 | 1;
            }
            if (block == 0) {
                if (t.ruleBlocked.contains(s)) {
                    block = REASON_RULE << 8 | 2;
                } else if (t.listBlocked.contains(s)) {
                    block = REASON_LIST << 8 | 2;
                }
            }
            int dot = s.indexOf('.');
            if (dot < 0 || dot == s.length() - 1) {
                break;
            }
            s = s.substring(dot + 1);
        }
        return block;
    }

    /**
     * CNAME cloaking: the query name is not blocked itself, but a CNAME target in its answer is.
     * Returns (6 << 8) | 2 to block, 1 when the query name is allowed, else 0.
     */
    public static int h(String qname, String[] cnames) {
        if ((g(qname) & 0xFF) == 1) {
            return REASON_RULE << 8 | 1;
        }
        if (cnames != null) {
            for (String cname : cnames) {
                if ((g(cname) & 0xFF) == 2) {
                    return REASON_CNAME << 8 | 2;
                }
            }
        }
        return 0;
    }

    /** Same form as the hosts-line parser of the list manager: "0.0.0.0 host", "127.0.0.1 host" or "host". */
    static String hostOfLine(String line) {
        String value = line.trim();
        if (value.isEmpty() || value.charAt(0) == '#') {
            return null;
        }
        int hash = value.indexOf('#');
        if (hash != -1) {
            value = value.substring(0, hash).trim();
        }
        String[] parts = value.split("\\s+");
        String host;
        if (parts.length >= 2) {
            if (!parts[0].equals("127.0.0.1") && !parts[0].equals("0.0.0.0")) {
                return null;
            }
            host = parts[1];
        } else if (parts.length == 1) {
            host = parts[0];
        } else {
            return null;
        }
        host = host.toLowerCase(Locale.ROOT);
        if (host.equals("localhost") || host.equals("broadcasthost") || host.equals("local")) {
            return null;
        }
        return host.contains(".") ? host : null;
    }

    private static String normalizeHost(String host) {
        if (host == null) {
            return null;
        }
        String s = host.trim().toLowerCase(Locale.ROOT);
        while (s.endsWith(".")) {
            s = s.substring(0, s.length() - 1);
        }
        return s.isEmpty() ? null : s;
    }

    // ---------------------------------------------------------------- packet firewall

    /** Firewall settings, replaced as a whole by the setters below. */
    private static final class Rules {
        final HashMap<Integer, Integer> appFlags = new HashMap<>();
        final HashSet<Integer> lockdownExempt = new HashSet<>();
        final ArrayList<int[]> ipRules = new ArrayList<>();
        boolean lockdown;
        int network = NET_NONE;
        boolean roaming;
        int foregroundUid = -1;
        int version;

        Rules copy() {
            Rules r = new Rules();
            r.appFlags.putAll(appFlags);
            r.lockdownExempt.addAll(lockdownExempt);
            r.ipRules.addAll(ipRules);
            r.lockdown = lockdown;
            r.network = network;
            r.roaming = roaming;
            r.foregroundUid = foregroundUid;
            r.version = version + 1;
            return r;
        }

        boolean needsUid() {
            for (int[] rule : ipRules) {
                if (rule[6] != -1) {
                    return true;
                }
            }
            return lockdown || !appFlags.isEmpty();
        }
    }

    private static volatile Rules rules = new Rules();

    private static final class Flow {
        final int proto;
        final int srcPort;
        final String address;
        final int port;
        int uid;
        boolean blocked;
        int rulesVersion;
        long packets;
        long bytes;
        long lastSeen;

        Flow(int proto, int srcPort, String address, int port) {
            this.proto = proto;
            this.srcPort = srcPort;
            this.address = address;
            this.port = port;
        }
    }

    private static final ConcurrentHashMap<String, Flow> flows = new ConcurrentHashMap<>();
    private static final AtomicLong packetsTotal = new AtomicLong();
    private static final AtomicLong packetsBlocked = new AtomicLong();
    private static final AtomicLong bytesTotal = new AtomicLong();
    private static final AtomicLong bytesBlocked = new AtomicLong();
    private static final AtomicLong invalidPackets = new AtomicLong();
    private static volatile long lastSweep;

    private static final long TCP_IDLE_MS = 300000L;
    private static final long OTHER_IDLE_MS = 60000L;
    private static final int MAX_FLOWS = 4096;

    /**
     * Per-app flags (wifi 1, mobile 2, roaming 4, background 8): each set bit blocks the app's
     * traffic in that state. Flags 0 removes the app's rule.
     */
    public static synchronized void setAppRule(int uid, int flags) {
        Rules r = rules.copy();
        if (flags == 0) {
            r.appFlags.remove(uid);
        } else {
            r.appFlags.put(uid, flags);
        }
        rules = r;
    }

    /** Drops all per-app rules. */
    public static synchronized void clearAppRules() {
        Rules r = rules.copy();
        r.appFlags.clear();
        rules = r;
    }

    /** Lockdown blocks every app except the exempt uids (for example the app itself). */
    public static synchronized void setLockdown(boolean on, int... exemptUids) {
        Rules r = rules.copy();
        r.lockdown = on;
        r.lockdownExempt.clear();
        if (exemptUids != null) {
            for (int uid : exemptUids) {
                r.lockdownExempt.add(uid);
            }
        }
        rules = r;
    }

    /** The current network: NET_NONE, NET_WIFI or NET_MOBILE, and whether it is roaming. */
    public static synchronized void setNetwork(int type, boolean roaming) {
        Rules r = rules.copy();
        r.network = type;
        r.roaming = roaming;
        rules = r;
    }

    /** The uid of the app in the foreground, -1 when unknown (the background flag then does not apply). */
    public static synchronized void setForegroundUid(int uid) {
        Rules r = rules.copy();
        r.foregroundUid = uid;
        rules = r;
    }

    /**
     * IP rules, one "uid|ip[/prefix]|proto|minPort|maxPort|block|allow" line each (IPv4; proto 0
     * = any; uid "*" = every app). The first rule that matches a packet's owner and destination
     * decides. Returns rules taken.
     */
    public static synchronized int setIpRules(String lines) {
        Rules r = rules.copy();
        r.ipRules.clear();
        if (lines != null) {
            for (String line : lines.split("\n")) {
                int[] rule = parseIpRule(line);
                if (rule != null) {
                    r.ipRules.add(rule);
                }
            }
        }
        rules = r;
        return r.ipRules.size();
    }

    /** {network, mask, proto, minPort, maxPort, block, uid (-1 every app)} or null. */
    private static int[] parseIpRule(String line) {
        String[] p = line.trim().split("\\|", -1);
        if (p.length != 6 || p[0].isEmpty()) {
            return null;
        }
        try {
            String ip = p[1];
            int prefix = 32;
            int slash = ip.indexOf('/');
            if (slash >= 0) {
                prefix = Integer.parseInt(ip.substring(slash + 1));
                ip = ip.substring(0, slash);
            }
            String[] o = ip.split("\\.");
            if (o.length != 4 || prefix < 0 || prefix > 32) {
                return null;
            }
            int addr = 0;
            for (String part : o) {
                int v = Integer.parseInt(part);
                if (v < 0 || v > 255) {
                    return null;
                }
                addr = addr << 8 | v;
            }
            int mask = prefix == 0 ? 0 : -1 << (32 - prefix);
            int proto = Integer.parseInt(p[2]);
            int minPort = Integer.parseInt(p[3]);
            int maxPort = Integer.parseInt(p[4]);
            String action = p[5].toLowerCase(Locale.ROOT);
            if (!action.equals("block") && !action.equals("allow")) {
                return null;
            }
            int owner = p[0].equals("*") ? -1 : Integer.parseInt(p[0]);
            return new int[]{addr & mask, mask, proto, minPort, maxPort, action.equals("block") ? 1 : 0, owner};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean decide(Rules r, int uid, int proto, int dstIp, int dstPort) {
        for (int[] rule : r.ipRules) {
            if ((dstIp & rule[1]) == rule[0] && (rule[2] == 0 || rule[2] == proto)
                    && dstPort >= rule[3] && dstPort <= rule[4] && (rule[6] == -1 || rule[6] == uid)) {
                return rule[5] == 1;
            }
        }
        if (r.lockdown && !r.lockdownExempt.contains(uid)) {
            return true;
        }
        Integer f = r.appFlags.get(uid);
        if (f == null) {
            return false;
        }
        int flags = f;
        if ((flags & 1) != 0 && r.network == NET_WIFI) {
            return true;
        }
        if ((flags & 2) != 0 && r.network == NET_MOBILE) {
            return true;
        }
        if ((flags & 4) != 0 && r.roaming) {
            return true;
        }
        return (flags & 8) != 0 && r.foregroundUid != -1 && r.foregroundUid != uid;
    }

    /**
     * Firewall verdict for one IPv4 packet, low byte: 1 block, 2 call again with the owner's uid
     * (uid -1 means not looked up yet, -2 owner unknown), 0 pass.
     */
    public static int j(byte[] pkt, int len, int uid, long nowMs) {
        if (pkt == null || len < 20 || len > pkt.length || (pkt[0] & 0xF0) != 0x40) {
            invalidPackets.incrementAndGet();
            return 0;
        }
        int ihl = (pkt[0] & 0x0F) * 4;
        if (ihl < 20 || ihl > len) {
            invalidPackets.incrementAndGet();
            return 0;
        }
        int proto = pkt[9] & 0xFF;
        int srcIp = int32(pkt, 12);
        int dstIp = int32(pkt, 16);
        int srcPort = 0;
        int dstPort = 0;
        if ((proto == 6 || proto == 17) && len >= ihl + 4) {
            srcPort = (pkt[ihl] & 0xFF) << 8 | (pkt[ihl + 1] & 0xFF);
            dstPort = (pkt[ihl + 2] & 0xFF) << 8 | (pkt[ihl + 3] & 0xFF);
        }
        String key = proto + "|" + srcIp + "|" + srcPort + "|" + dstIp + "|" + dstPort;
        Rules r = rules;
        Flow flow = flows.get(key);
        if (flow == null || flow.rulesVersion != r.version) {
            int owner;
            if (flow != null && !(flow.uid == -1 && r.needsUid())) {
                owner = flow.uid;
            } else if (uid == -1 && r.needsUid()) {
                return 2;
            } else {
                owner = uid;
            }
            boolean blocked = decide(r, owner, proto, dstIp, dstPort);
            if (flow == null) {
                flow = new Flow(proto, srcPort, ipString(dstIp), dstPort);
                if (flows.size() >= MAX_FLOWS) {
                    sweep(nowMs, true);
                }
                Flow raced = flows.putIfAbsent(key, flow);
                if (raced != null) {
                    flow = raced;
                }
            }
            synchronized (flow) {
                flow.uid = owner;
                flow.blocked = blocked;
                flow.rulesVersion = r.version;
            }
        }
        boolean blocked;
        synchronized (flow) {
            flow.packets++;
            flow.bytes += len;
            flow.lastSeen = nowMs;
            blocked = flow.blocked;
        }
        packetsTotal.incrementAndGet();
        bytesTotal.addAndGet(len);
        if (blocked) {
            packetsBlocked.incrementAndGet();
            bytesBlocked.addAndGet(len);
        }
        if (nowMs - lastSweep > 10000L) {
            sweep(nowMs, false);
        }
        return blocked ? 1 : 0;
    }

    private static void sweep(long nowMs, boolean full) {
        lastSweep = nowMs;
        long oldest = Long.MAX_VALUE;
        String oldestKey = null;
        for (Iterator<Map.Entry<String, Flow>> it = flows.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Flow> en = it.next();
            Flow f = en.getValue();
            long idle = nowMs - f.lastSeen;
            if (idle > (f.proto == 6 ? TCP_IDLE_MS : OTHER_IDLE_MS)) {
                it.remove();
            } else if (full && f.lastSeen < oldest) {
                oldest = f.lastSeen;
                oldestKey = en.getKey();
            }
        }
        if (full && flows.size() >= MAX_FLOWS && oldestKey != null) {
            flows.remove(oldestKey);
        }
    }

    /**
     * Counters: [0] packets seen, [1] packets blocked, [2] bytes seen, [3] bytes blocked, [4] TCP
     * flows, [5] UDP flows, [6] invalid packets, [7] all flows, [8] domains in the block table.
     */
    public static long[] getStats() {
        long tcp = 0;
        long udp = 0;
        long all = 0;
        for (Flow f : flows.values()) {
            all++;
            if (f.proto == 6) {
                tcp++;
            } else if (f.proto == 17) {
                udp++;
            }
        }
        Table t = live;
        return new long[]{
                packetsTotal.get(), packetsBlocked.get(), bytesTotal.get(), bytesBlocked.get(),
                tcp, udp, invalidPackets.get(), all, t.listBlocked.size() + t.ruleBlocked.size()};
    }

    /** One line per flow: uid|proto|srcPort|address|port|blocked(1/0)|packets|bytes|idleMs. */
    public static String dumpFlows(long nowMs) {
        ArrayList<Flow> list = new ArrayList<>(flows.values());
        Collections.sort(list, (x, y) -> Long.compare(y.lastSeen, x.lastSeen));
        StringBuilder sb = new StringBuilder();
        for (Flow f : list) {
            synchronized (f) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(f.uid).append('|').append(f.proto).append('|').append(f.srcPort).append('|')
                        .append(f.address).append('|').append(f.port).append('|').append(f.blocked ? 1 : 0)
                        .append('|').append(f.packets).append('|').append(f.bytes).append('|')
                        .append(Math.max(0L, nowMs - f.lastSeen));
            }
        }
        return sb.toString();
    }

    private static int int32(byte[] b, int off) {
        return (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | (b[off + 3] & 0xFF);
    }

    private static String ipString(int ip) {
        return (ip >>> 24) + "." + (ip >>> 16 & 0xFF) + "." + (ip >>> 8 & 0xFF) + "." + (ip & 0xFF);
    }
}
