/*
 * Answers one raw DNS query packet and returns the reply bytes, or null when there is nothing to
 * send. resolve moves each query through a fixed order: parse, allow-list by domain and then by
 * the owning app, device block, daily quotas, local record override, blocklist sinkhole, in-memory
 * cache, upstream lookup (DoT, plain UDP or the default DoH), optional plain UDP fallback, a CNAME
 * check in native code, and finally caching of the upstream reply. Every path after a successful
 * parse ends in logQuery, which queues a QueryLogTask on a single-thread executor, so log writes
 * run off the caller's thread in submission order. Settings come from the "dns_prefs"
 * SharedPreferences on each query, and the cache is guarded by synchronizing on the cache object.
 */
package unnamed;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.SystemClock;
import android.system.OsConstants;

import com.dorsaza.dns.psbdx.nativecore.NativeCore;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Shared through getInstance, but the constructor is public, so a directly built instance gets its
 * own cache, executor and counters.
 */
public final class DnsQueryHandler implements DnsHandler {

    /**
     * Set lazily by getInstance only; the constructor does not assign it.
     */
    public static DnsQueryHandler instance;

    public final Context context;
    public final DnsCacheManager cache;
    public final SharedPreferences prefs;
    /**
     * One worker thread, so log tasks run one at a time in the order logQuery submits them.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Holds both the domain-to-IP local record mappings and the blocklist check used by resolve.
     */
    public final BlocklistManager localRecords;

    public final AllowListStore allowList;
    public final BlockPolicy blockPolicy;

    public final AppDatabase config;

    /**
     * Gathers the app-wide stores through their getInstance calls; Prefs.appContext is overwritten
     * each time an instance is built.
     */
    public DnsQueryHandler(Context context) {
        this.context = context;
        this.config = AppDatabase.getInstance(context);
        this.localRecords = BlocklistManager.getInstance(context);
        this.blockPolicy = BlockPolicy.getInstance(context);
        this.allowList = AllowListStore.getInstance(context);
        this.cache = new DnsCacheManager(0);
        this.prefs = context.getSharedPreferences("dns_prefs", Context.MODE_PRIVATE);

        // Static context used by Prefs; set on every construction.
        Prefs.appContext = context.getApplicationContext();
    }

    /**
     * Synchronized lazy creation keeps two threads from building two handlers. The application
     * context is stored rather than the caller's wrapper.
     */
    public static synchronized DnsQueryHandler getInstance(ContextWrapper contextWrapper) {
        if (instance == null) {
            instance = new DnsQueryHandler(contextWrapper.getApplicationContext());
        }
        return instance;
    }

    public static byte[] forwardQuery(String primaryUpstream, String secondaryUpstream, byte[] data, int length) {
        if (Prefs.proxyConfig != null) {
            byte[] response = AppUtils.queryUdpViaProxy(length, primaryUpstream, data);
            if (response != null) return response;
            if (secondaryUpstream != null && !secondaryUpstream.isEmpty() && !secondaryUpstream.equals(primaryUpstream)) {
                return AppUtils.queryUdpViaProxy(length, secondaryUpstream, data);
            }
            return null;
        }

        byte[] response = ActivityUtils.queryUdp(length, primaryUpstream, data);
        if (response != null) return response;
        if (secondaryUpstream != null && !secondaryUpstream.isEmpty() && !secondaryUpstream.equals(primaryUpstream)) {
            return ActivityUtils.queryUdp(length, secondaryUpstream, data);
        }
        return null;
    }

    /**
     * Returns immediately; the QueryLogTask runs later on the executor thread.
     */
    public final void logQuery(String domain, String qtypeName, String status, long durationMs, String provider, String clientIp) {
        Runnable logEntry = new QueryLogTask(this, domain, qtypeName, status, durationMs, provider, clientIp);
        executor.execute(logEntry);
    }

    /**
     * clientIp and clientPort describe the querying socket, and localIp and localPort describe
     * this resolver's socket; they are used for the app-owner lookup and the per-device rules.
     * Time is measured with elapsedRealtime, so wall-clock changes do not skew the logged
     * durations.
     */
    public final byte[] resolve(byte[] data, int length, String clientIp, int clientPort, String localIp, int localPort) {
        long startTs = SystemClock.elapsedRealtime();
        boolean allowed;
        String owner = null;

        // A packet that does not parse, or has an empty domain, is dropped with null and is not
        // logged.
        DnsQuestion question = Prefs.parseDnsQuery(data, length);
        if (question == null) {
            return null;
        }
        String questionDomain = question.domain;
        if (questionDomain == null || questionDomain.isEmpty()) {
            return null;
        }

        String domain = question.domain;
        int qType = question.qtype;
        String qTypeStr;
        // Maps the query type number to the label written to the log; an unlisted type such as 99
        // becomes "TYPE99".
        switch (qType) {
            case 1:
                qTypeStr = "A";
                break;
            case 2:
                qTypeStr = "NS";
                break;
            case 5:
                qTypeStr = "CNAME";
                break;
            case 6:
                qTypeStr = "SOA";
                break;
            case 12:
                qTypeStr = "PTR";
                break;
            case 28:
                qTypeStr = "AAAA";
                break;
            case 65:
                qTypeStr = "HTTPS";
                break;
            case 15:
                qTypeStr = "MX";
                break;
            case 16:
                qTypeStr = "TXT";
                break;
            default:
                qTypeStr = "TYPE" + qType;
                break;
        }

        // A domain on the allow-list skips the owner lookup, device block, quotas, blocklist and
        // CNAME check, but local records still apply.
        allowed = this.allowList.isAllowed(domain);
        if (!allowed && clientPort > 0 && localIp != null) {
            // Look up the app that owns the UDP socket so allow-listed apps bypass filtering
            Context ctx = this.context;
            // getConnectionOwnerUid exists from Android Q onward, so on older releases owner stays
            // null and only the domain allow-list counts. Any failure, such as an unparsable
            // address, is swallowed and also leaves owner null. A uid of 0 or below is ignored,
            // and for a uid shared by several packages only the first package name is checked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    ConnectivityManager cm =
                            (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (cm != null) {
                        InetAddress clientAddr = InetAddress.getByName(clientIp);
                        InetSocketAddress local =
                                new InetSocketAddress(clientAddr, clientPort);
                        InetAddress localAddr = InetAddress.getByName(localIp);
                        InetSocketAddress localDns =
                                new InetSocketAddress(localAddr, localPort);
                        int protocol = OsConstants.IPPROTO_UDP;
                        int uid = cm.getConnectionOwnerUid(protocol, local, localDns);
                        if (uid > 0) {
                            String[] pkgs = ctx.getPackageManager().getPackagesForUid(uid);
                            if (pkgs != null && pkgs.length > 0) {
                                owner = pkgs[0];
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
            if (owner != null && this.allowList.allowedApps.contains(owner)) {
                allowed = true;
            }
        }

        // Blocked devices are answered before the quota step, so their queries do not raise the
        // global or per-device counters.
        if (!allowed) {
            BlockPolicy policy = this.blockPolicy;
            if (clientIp != null && policy.blockedDevices.contains(clientIp)) {
                byte[] blockedResp = Prefs.buildDnsResponse(length, "ZERO_IP", data);
                logQuery(domain, qTypeStr, "BLOCKED", SystemClock.elapsedRealtime() - startTs, "Device blocked", clientIp);
                return blockedResp;
            }
        }

        if (!allowed) {
            BlockPolicy policy = this.blockPolicy;
            ConcurrentHashMap counterMap = policy.deviceCounters;

            // Counters are refreshed before they are read. The global counter then counts every
            // non-allowed query that reaches this point, even ones rejected later. A limit of 0
            // disables the check; with a limit of 100, the 101st counted query and every one after
            // it are sinkholed.
            policy.refreshDailyCounters();
            int globalLimit = policy.prefs.getInt("global_daily_query_limit", 0);
            int currentTotal = policy.totalQueries.incrementAndGet();
            if (globalLimit > 0 && currentTotal > globalLimit) {
                byte[] limitResp = Prefs.buildDnsResponse(length, "ZERO_IP", data);
                logQuery(domain, qTypeStr, "BLOCKED", SystemClock.elapsedRealtime() - startTs, "Daily query limit reached", clientIp);
                return limitResp;
            }

            // putIfAbsent makes two racing first queries from the same client share one counter
            // instead of each starting at 1. A missing, zero or negative device limit disables the
            // check. Queries stopped by the global limit return before this counter is raised.
            Integer deviceLimit = (Integer) policy.deviceLimits.get(clientIp);
            AtomicInteger counter = (AtomicInteger) counterMap.get(clientIp);
            if (counter == null) {
                counter = new AtomicInteger(0);
                AtomicInteger existing = (AtomicInteger) counterMap.putIfAbsent(clientIp, counter);
                if (existing != null) {
                    counter = existing;
                }
            }

            int deviceCount = counter.incrementAndGet();
            if (deviceLimit != null && deviceLimit > 0 && deviceCount > deviceLimit) {
                byte[] deviceResp = Prefs.buildDnsResponse(length, "ZERO_IP", data);
                logQuery(domain, qTypeStr, "BLOCKED", SystemClock.elapsedRealtime() - startTs, "Daily query limit reached", clientIp);
                return deviceResp;
            }
        }

        // Local records are matched case-insensitively and checked before the blocklist, so a
        // local mapping wins over a block.
        String recordIp;
        if (domain == null) {
            recordIp = null;
        } else {
            recordIp = (String) this.localRecords.mappings.get(domain.toLowerCase(Locale.ROOT));
        }
        if (recordIp != null && !recordIp.isEmpty()) {
            byte[] localResp = null;
            // Parsed again to get questionLength, which sets how many question bytes are copied
            // into the answer.
            DnsQuestion q = Prefs.parseDnsQuery(data, length);
            if (q != null) {
                try {
                    InetAddress addr = InetAddress.getByName(recordIp);
                    byte[] addrBytes = addr.getAddress();
                    // Header: same id, response flags, 1 question, 1 answer
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Keeps the query's transaction id. Flags 0x85 0x80 set QR, AA, RD and RA with
                    // opcode 0 and RCODE 0 (NOERROR). The counts are QDCOUNT 1 and ANCOUNT 1, with
                    // no authority or additional records.
                    baos.write(data[0]);
                    baos.write(data[1]);
                    baos.write(0x85);
                    baos.write(0x80);
                    baos.write(0);
                    baos.write(1);
                    baos.write(0);
                    baos.write(1);
                    baos.write(0);
                    baos.write(0);
                    baos.write(0);
                    baos.write(0);
                    // Clamped to the received length so the copy never reads past the bytes
                    // actually received.
                    int headLen = q.questionLength + 12 <= length ? q.questionLength + 12 : length;
                    baos.write(data, 12, headLen - 12);
                    // Answer name is a pointer to the question name at offset 12
                    baos.write((byte) 0xC0);
                    baos.write((byte) 0x0C);

                    // The record type follows the mapped address, not the query: an AAAA query for
                    // a name mapped to an IPv4 address gets a type 1 (A) answer.
                    if (addr instanceof Inet6Address) {
                        baos.write(0);
                        baos.write(28);
                    } else {
                        baos.write(0);
                        baos.write(1);
                    }

                    // Class IN (1), then TTL 0x0000012C, which is 300 seconds.
                    baos.write(0);
                    baos.write(1);
                    byte[] ttlBytes = new byte[]{0, 0, 1, 44};
                    baos.write(ttlBytes);
                    // RDLENGTH is 4 for IPv4 and 16 for IPv6, written big-endian.
                    int addrLen = addrBytes.length;
                    baos.write((addrLen >> 8) & 0xFF);
                    baos.write(addrLen & 0xFF);
                    baos.write(addrBytes);
                    localResp = baos.toByteArray();
                } catch (Exception e) {
                    localResp = null;
                }
            }
            // Logged as LOCAL whether or not a packet was built; when building threw, the caller
            // gets null.
            logQuery(domain, qTypeStr, "LOCAL", SystemClock.elapsedRealtime() - startTs,
                    "Local Record (" + recordIp + ")", clientIp);
            return localResp;
        }

        // When shouldShowBlockPage holds, a reply with no answer is sent. If that builder returns
        // null, or the page is not wanted, the sinkhole reply for block_action is used instead.
        // The log text records which of the two was sent.
        if (!allowed && this.localRecords.isBlocked(domain)) {
            byte[] resp;
            String actionName = this.prefs.getString("block_action", "ZERO_IP");
            boolean showBlockPage = shouldShowBlockPage(actionName, clientIp);
            if (showBlockPage) {
                resp = Prefs.buildDnsResponseNoAnswer(data, length);
            } else {
                resp = null;
            }
            boolean servedWarningPage = showBlockPage;
            if (resp == null) {
                resp = Prefs.buildDnsResponse(length, actionName, data);
                servedWarningPage = false;
            }

            logQuery(domain, qTypeStr, "BLOCKED", SystemClock.elapsedRealtime() - startTs,
                    servedWarningPage ? "Blocklist (warning page)" : "Sinkhole (" + actionName + ")", clientIp);
            return resp;
        }

        // The key is the domain and the numeric type, lowercased: "Example.com" with type 1
        // becomes "example.com#1". ByteSegment.offset holds the expiry time in epoch milliseconds,
        // and an expired entry is removed when it is found.
        boolean cacheEnabled = this.prefs.getBoolean("cache_enabled", true);
        byte[] cachedResp;
        if (cacheEnabled) {
            DnsCacheManager cache = this.cache;
            int ident = question.id;
            synchronized (cache) {
                String key = (domain + "#" + qType).toLowerCase(Locale.ROOT);
                ByteSegment cachedEntry = (ByteSegment) cache.entries.get(key);
                if (cachedEntry != null && System.currentTimeMillis() <= cachedEntry.offset) {
                    cache.hits.incrementAndGet();
                    // The stored bytes are cloned so rewriting the id does not change the cached
                    // copy. The id is then taken from the current query; for example, id 0x1A2B
                    // becomes the bytes 0x1A and 0x2B.
                    cachedResp = cachedEntry.data.clone();
                    // Restore the transaction id of the current query
                    if (cachedResp.length >= 2) {
                        cachedResp[0] = (byte) ((ident >> 8) & 0xFF);
                        cachedResp[1] = (byte) (ident & 0xFF);
                    }
                } else {
                    if (cachedEntry != null) {
                        cache.entries.remove(key);
                    }
                    cache.misses.incrementAndGet();
                    cachedResp = null;
                }
            }

            if (cachedResp != null) {
                logQuery(domain, qTypeStr, "CACHED", SystemClock.elapsedRealtime() - startTs, "In-Memory LRU Cache", clientIp);
                return cachedResp;
            }
        }

        byte[] rawResp = null;
        String provider;
        // Any mode other than DOT or UDP, including unknown values, uses DoH.
        String upstreamMode = this.prefs.getString("upstream_mode", "DOH");
        if ("DOT".equalsIgnoreCase(upstreamMode)) {
            String dotHost = this.prefs.getString("dot_host", "dns.google");
            int dotPort = this.prefs.getInt("dot_port", 853);
            // The provider label is built from dot_host before the port is split off, so the log
            // shows the setting as written.
            provider = "DoT (" + dotHost + ")";
            // dot_host may carry its own port ("host:port" or "[v6]:port"), which wins over dot_port.
            String[] dotTarget = ActivityUtils.splitHostPort(dotHost, dotPort);
            dotHost = dotTarget[0];
            dotPort = Integer.parseInt(dotTarget[1]);

            SSLSocket sslSock = null;
            try {
                SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                // autoClose is true, so closing the TLS socket in finally also closes the plain
                // socket underneath.
                Socket sock = Prefs.openSocket(dotHost, dotPort, 5000);
                sslSock = (SSLSocket) factory.createSocket(sock, dotHost, dotPort, true);
                sslSock.startHandshake();
                // An SSLSocket made this way does not check the hostname itself, so the
                // certificate is checked against dotHost explicitly. If the check fails, nothing
                // is sent and rawResp stays null.
                if (HttpsURLConnection.getDefaultHostnameVerifier().verify(dotHost, sslSock.getSession())) {
                    // DNS over TCP/TLS: two-byte length prefix, then the message
                    OutputStream rawOut = sslSock.getOutputStream();
                    DataOutputStream dataOut = new DataOutputStream(rawOut);
                    // DNS over TLS frames each message with a two-byte big-endian length, so the
                    // reply's length is read first and then exactly that many bytes.
                    dataOut.writeShort(length);
                    dataOut.write(data, 0, length);
                    dataOut.flush();

                    InputStream rawIn = sslSock.getInputStream();
                    DataInputStream dataIn = new DataInputStream(rawIn);
                    int respLen = dataIn.readUnsignedShort();
                    // A length of 0 or 65535 is rejected, which leaves rawResp null.
                    if (respLen > 0 && respLen < 65535) {
                        rawResp = new byte[respLen];
                        dataIn.readFully(rawResp);
                    }
                }
            } catch (Exception e) {
                rawResp = null;
            } finally {
                if (sslSock != null) {
                    try {
                        sslSock.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        } else if ("UDP".equalsIgnoreCase(upstreamMode)) {
            String primary = this.prefs.getString("upstream_primary", "1.1.1.1");
            String secondary = this.prefs.getString("upstream_secondary", "8.8.8.8");
            provider = "UDP (" + primary + ")";
            rawResp = forwardQuery(primary, secondary, data, length);
        } else {
            // The host is used only for the provider label; a URL without a host, or one that
            // fails to parse, puts the whole URL in the label.
            String dohUrl = this.prefs.getString("doh_url", "https://cloudflare-dns.com/dns-query");
            String host;
            try {
                host = new URI(dohUrl).getHost();
                if (host == null) host = dohUrl;
            } catch (Exception e) {
                host = dohUrl;
            }
            provider = "DoH (" + host + ")";

            try {
                // The bytes come from the target field of the returned object. An IOException or
                // RuntimeException becomes a null result, which the failure check below handles.
                rawResp = (byte[]) DnsMessageClient.postDnsMessage(
                        Prefs.getNetworkClient(), dohUrl, data, length).target;
            } catch (IOException | RuntimeException e) {
                rawResp = null;
            }
        }

        // Measured once here, so the durations logged below include upstream time but not the
        // fallback, CNAME or caching work.
        long elapsed = SystemClock.elapsedRealtime() - startTs;
        // Anything shorter than the 12-byte DNS header counts as a failure. The plain UDP fallback
        // is tried only when the main mode is not UDP and allow_plain_udp_fallback is set. A
        // fallback reply is returned as is, without the CNAME check or caching. Every failure is
        // logged with "[Timeout]", whatever the cause.
        if (rawResp == null || rawResp.length < 12) {
            if (!"UDP".equalsIgnoreCase(upstreamMode) && this.prefs.getBoolean("allow_plain_udp_fallback", false)) {
                String fallbackPrimary = this.prefs.getString("udp_fallback_primary", "1.1.1.1");
                String fallbackSecondary = this.prefs.getString("udp_fallback_secondary", "8.8.8.8");
                byte[] fallback = forwardQuery(fallbackPrimary, fallbackSecondary, data, length);
                if (fallback != null) {
                    logQuery(domain, qTypeStr, "ALLOWED", elapsed, "Fallback UDP (" + fallbackPrimary + ")", clientIp);
                    return fallback;
                }
            }
            logQuery(domain, qTypeStr, "FAILED", elapsed, provider + " [Timeout]", clientIp);
            return null;
        }

        // Runs only for queries that are not allowed, when NativeCore is loaded and
        // cname_check_disabled is false.
        if (!allowed && NativeCore.loaded && !this.prefs.getBoolean("cname_check_disabled", false)) {
            // Collect CNAME targets from the answer section
            int respLength = rawResp.length;
            ArrayList<String> cnameList = new ArrayList<>();
            if (respLength >= 12) {
                try {
                    // Question entries are passed with skipName plus 4 bytes each for QTYPE and
                    // QCLASS.
                    int qdcount = ((rawResp[4] & 0xFF) << 8) | (rawResp[5] & 0xFF);
                    int ancount = ((rawResp[6] & 0xFF) << 8) | (rawResp[7] & 0xFF);
                    int pos = 12;

                    for (int i = 0; i < qdcount; i++) {
                        pos = NetworkUtils.skipName(rawResp, pos, respLength) + 4;
                    }

                    // Stops after 16 CNAMEs. Each record needs 10 fixed bytes after its name
                    // (type, class, TTL, RDLENGTH); RDLENGTH sits at offset 8 of those. pos moves
                    // past the record data before the type check, so non-CNAME records are simply
                    // stepped over.
                    for (int i = 0; i < ancount && pos < respLength; i++) {
                        if (cnameList.size() >= 16) break;
                        int namePos = NetworkUtils.skipName(rawResp, pos, respLength);
                        if (namePos + 10 > respLength) break;
                        int atype = ((rawResp[namePos] & 0xFF) << 8) | (rawResp[namePos + 1] & 0xFF);
                        int rdlen = ((rawResp[namePos + 8] & 0xFF) << 8) | (rawResp[namePos + 9] & 0xFF);
                        pos = namePos + 10 + rdlen;
                        if (pos > respLength) break;
                        if (atype != 5) continue;

                        StringBuilder cnameBuilder = new StringBuilder();
                        int cursor = namePos + 10;
                        int jumps = 0;
                        String cname = null;
                        // Reads the CNAME target label by label, starting at its RDATA. A name
                        // that is cut off or abandoned leaves cname null and is not added.
                        while (cursor < respLength) {
                            int len = rawResp[cursor] & 0xFF;
                            if (len == 0) {
                                cname = cnameBuilder.toString();
                                break;
                            }
                            // Compression pointer, limited to 8 jumps
                            if ((len & 0xC0) == 192) {
                                if (cursor + 1 >= respLength || ++jumps > 8) break;
                                cursor = ((len & 0x3F) << 8) | (rawResp[cursor + 1] & 0xFF);
                                continue;
                            }
                            // Label length bytes with top bits 01 or 10 are not plain lengths, so
                            // decoding stops there, as it does for a label running past the end.
                            if ((len & 0xC0) != 0 || cursor + 1 + len > respLength) break;
                            if (cnameBuilder.length() > 0) {
                                cnameBuilder.append('.');
                            }
                            // ISO-8859-1 turns each byte into exactly one char, so no byte is
                            // dropped or merged.
                            cnameBuilder.append(new String(rawResp, cursor + 1, len, StandardCharsets.ISO_8859_1));
                            // Names longer than 253 characters are abandoned.
                            if (cnameBuilder.length() > 253) break;
                            cursor += len + 1;
                        }
                        if (cname != null && !cname.isEmpty()) {
                            cnameList.add(cname);
                        }
                    }
                } catch (RuntimeException ignored) {
                }
            }

            // Skipped when the blocklist is paused. A result whose low byte is 2 and second byte
            // is 6, such as 0x0602, replaces the upstream answer with the same block reply the
            // blocklist path uses.
            if (!cnameList.isEmpty() && !this.localRecords.isPaused()) {
                int cnameResult = NativeCore.h(domain, cnameList.toArray(new String[0]));
                if ((cnameResult & 0xFF) == 2 && ((cnameResult >> 8) & 0xFF) == 6) {
                    String blockMode = this.prefs.getString("block_action", "ZERO_IP");
                    byte[] blockPage = null;
                    if (shouldShowBlockPage(blockMode, clientIp)) {
                        blockPage = Prefs.buildDnsResponseNoAnswer(data, length);
                    }
                    if (blockPage == null) {
                        blockPage = Prefs.buildDnsResponse(length, blockMode, data);
                    }
                    // The log names the last CNAME collected.
                    logQuery(domain, qTypeStr, "BLOCKED", elapsed, "CNAME cloaking (" + cnameList.get(cnameList.size() - 1) + ")", clientIp);
                    return blockPage;
                }
            }
        }

        if (cacheEnabled && rawResp.length >= 12) {
            // TC is bit 0x02 of byte 2 and RCODE is the low four bits of byte 3. Only complete
            // NOERROR (0) and NXDOMAIN (3) replies are cached. CNAME-blocked replies returned
            // earlier, so they are never cached.
            boolean isTruncated = (rawResp[2] & 2) != 0;
            int rcode = rawResp[3] & 15;
            // Only cache complete NOERROR / NXDOMAIN responses
            if (!isTruncated && (rcode == 0 || rcode == 3)) {
                int respLength = rawResp.length;
                long ttlSeconds = 60;
                int off = 12;

                try {
                    if (respLength >= 12) {
                        int qdcount = ((rawResp[4] & 0xFF) << 8) | (rawResp[5] & 0xFF);
                        int ancount = ((rawResp[6] & 0xFF) << 8) | (rawResp[7] & 0xFF);
                        // With no answers, the default of 60 s stays. Otherwise the question names
                        // and the first answer's name are skipped, and the TTL is read from the 4
                        // bytes after that record's type and class. A parse error also keeps 60 s.
                        if (ancount != 0) {
                            for (int i = 0; i < qdcount && off < respLength; i++) {
                                while (off < respLength) {
                                    int len = rawResp[off] & 0xFF;
                                    if (len == 0) { off++; break; }
                                    if ((len & 0xC0) == 0xC0) { off += 2; break; }
                                    off += len + 1;
                                }
                                off += 4;
                            }
                            if (off < respLength) {
                                if ((rawResp[off] & 0xC0) == 0xC0) {
                                    off += 2;
                                } else {
                                    while (off < respLength) {
                                        int len = rawResp[off] & 0xFF;
                                        if (len == 0) { off++; break; }
                                        off += len + 1;
                                    }
                                }
                                // TTL of the first answer record
                                if (off + 8 <= respLength) {
                                    long ttl = ((long)(rawResp[off + 4] & 0xFF) << 24)
                                            | ((long)(rawResp[off + 5] & 0xFF) << 16)
                                            | ((long)(rawResp[off + 6] & 0xFF) << 8)
                                            | (rawResp[off + 7] & 0xFF);
                                    ttlSeconds = ttl;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }

                DnsCacheManager cache = this.cache;
                synchronized (cache) {
                    if (domain != null) {
                        // Cache lifetime is clamped to 10 s .. 1 day: an answer TTL of 0 or 5 is
                        // cached for 10 s, and a response with no answers keeps the default 60 s.
                        long cappedTtl = Math.max(10L, Math.min(ttlSeconds, 86400L));
                        String cacheKey = (domain + "#" + qType).toLowerCase(Locale.ROOT);
                        LruCache cacheMap = cache.entries;
                        ByteSegment segment = new ByteSegment();
                        segment.data = rawResp.clone();
                        // The expiry is now plus the clamped TTL in milliseconds: a TTL of 300
                        // expires 300000 ms later, and a TTL of 200000 is cut to 86400 s.
                        segment.offset = cappedTtl * 1000L + System.currentTimeMillis();
                        cacheMap.put(cacheKey, segment);
                    }
                }
            }
        }

        // Logged as ALLOWED for every query that reaches here, including those that were only
        // filtered and let through.
        logQuery(domain, qTypeStr, "ALLOWED", elapsed, provider, clientIp);
        return rawResp;
    }

    public final boolean shouldShowBlockPage(String blockMode, String clientIp) {
        return "10.0.0.2".equals(clientIp) && "ZERO_IP".equalsIgnoreCase(blockMode) &&
                this.prefs.getBoolean("shield_blocklist_page", true);
    }
}
