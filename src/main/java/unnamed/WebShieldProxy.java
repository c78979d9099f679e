/*
 * Runs a loopback HTTP relay: handleClient sniffs each client's opening bytes, answers reserved
 * action links minted by createToken, serves warning or block pages, and otherwise hands the
 * socket to forwardConnection. forwardConnection gates risky downloads through shouldScanDownload,
 * opens the upstream socket, starts a back-relay thread, and forwards client data with relayBody
 * or pipe on the calling thread. Page tokens live in dorsaZaLinks from createToken until their
 * one-time redemption, and download decisions pass to the UI through ShieldNotifier's shared
 * pending map and main-thread handler. Settings are re-read from preferences per request, so
 * changes apply without a restart.
 */
package unnamed;

import android.content.Context;
import android.net.Network;
import android.os.Handler;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The web-shield proxy on a loopback port: reads each client's first bytes,
 * serves warning pages and their /__dorsaza__/ actions, asks the user
 * before risky downloads, optionally records request payloads, and relays
 * the traffic to the upstream server.
 */
public final class WebShieldProxy implements Closeable {

    /** Connectivity-check hosts that never get the plain-HTTP warning page. */
    public static final java.util.HashSet<String> CONNECTIVITY_CHECK_HOSTS =
            new java.util.HashSet<>(Arrays.asList(
                    "connectivitycheck.gstatic.com",
                    "connectivitycheck.android.com",
                    "clients3.google.com",
                    "clients1.google.com",
                    "www.gstatic.com",
                    "www.google.com",
                    "detectportal.firefox.com",
                    "captive.apple.com",
                    "www.msftconnecttest.com",
                    "www.msftncsi.com",
                    "nmcheck.gnome.org",
                    "network-test.debian.org",
                    "connectivity-check.ubuntu.com",
                    "play.googleapis.com",
                    "android.clients.google.com"));

    public final AppContextHolder context;
    public final ShieldNotifier downloads;
    public final SocketConnector socketConnector;
    public final BlockPageRenderer blockPageRenderer;
    public final MultiTypeWrapper trafficLog;
    public final String shieldAddress;
    public final ServerSocket serverSocket;
    public final ConcurrentHashMap<Integer, ConnectionRequest> pendingTokens =
            new ConcurrentHashMap<>();
    /**
     * Maps each page-link token to the host, mode and expiry it was minted for; entries leave on
     * redemption or in the expiry sweep inside createToken.
     */
    public final ConcurrentHashMap<String, PendingLink> dorsaZaLinks =
            new ConcurrentHashMap<>();
    /**
     * Supplies the 16 random bytes behind each page-link token.
     */
    public final SecureRandom random = new SecureRandom();
    // Up to 96 concurrent connections; idle workers time out after 30s.
    public final ThreadPoolExecutor executor = new ThreadPoolExecutor(
            0,
            96,
            30L,
            TimeUnit.SECONDS,
            new SynchronousQueue<>(),
            new DaemonThreadFactory(2));
    /**
     * Set once by close; volatile so other threads see the change without locking.
     */
    public volatile boolean closed;

    public WebShieldProxy(
            AppContextHolder context,
            ShieldNotifier downloads,
            SocketConnector socketConnector,
            BlockPageRenderer blockPageRenderer,
            MultiTypeWrapper trafficLog
    ) throws IOException {
        this.context = context;
        this.downloads = downloads;
        this.socketConnector = socketConnector;
        this.blockPageRenderer = blockPageRenderer;
        this.trafficLog = trafficLog;
        this.shieldAddress = "10.0.0.1";
        // Port 0 lets the OS choose a free port, backlog 64 bounds queued connections, and binding
        // to loopback means only local clients can connect.
        this.serverSocket = new ServerSocket(
                0,
                64,
                InetAddress.getLoopbackAddress());
    }

    /**
     * Handles one accepted client. With connection.transparent set, the destination can come only
     * from the Host header, so non-HTTP or host-less traffic is dropped; otherwise connection
     * already names the destination and unparseable data is relayed raw.
     */
    public static void handleClient(
            WebShieldProxy proxy,
            Socket client,
            ConnectionRequest connection
    ) throws IOException {
        boolean transparent = connection.transparent;
        var blockPageRenderer = proxy.blockPageRenderer;
        var context = proxy.context;
        // The 8 s timeout bounds only the sniffing reads; it is reset to 0 (no timeout) below so
        // long-lived relays are not cut off.
        client.setSoTimeout(8000);
        InputStream clientIn = client.getInputStream();
        byte[] first = new byte[16384];
        int total = 0;
        int headerEnd = -1;
        boolean isHttp = true; // not HTTP → opaque stream
        try {
            // Reads until the 16384-byte buffer is full, the stream ends, 8 or more bytes fail the
            // HTTP check, or the blank line ending the header appears; a header larger than the
            // buffer leaves headerEnd at -1.
            while (total < first.length) {
                int n = clientIn.read(first, total, first.length - total);
                if (n < 0) {
                    break;
                }
                total += n;
                if (total >= 8 && !AllowListStore.looksLikeHttp(first, total)) {
                    isHttp = false;
                    break;
                }
                headerEnd = AllowListStore.findHeaderEnd(first, total);
                if (headerEnd >= 0) {
                    break;
                }
            }
        } catch (SocketTimeoutException ignored) {
            // On timeout whatever arrived is kept; it still counts as HTTP only if some bytes came
            // and they look like HTTP.
            if (total <= 0 || !AllowListStore.looksLikeHttp(first, total)) {
                isHttp = false;
            }
        }
        client.setSoTimeout(0);
        // Nothing was received, so there is nothing to parse or forward.
        if (total == 0) {
            return;
        }

        // A parse is tried only when a complete header was seen; a headerEnd of 0 or -1 leaves
        // request null.
        AllowListStore request = isHttp && headerEnd > 0
                ? AllowListStore.parse(first, headerEnd)
                : null;
        if (request == null) {
            if (!transparent) {
                // Raw relay: headerEnd 0 and isHttp false make forwardConnection skip the download
                // check and pipe the buffered bytes unchanged.
                proxy.forwardConnection(client, connection, first, total, 0, null, false);
            }
            return; // transparent + non-HTTP → drop
        }

        // Block-page actions.
        if (request.getUri().startsWith("/__dorsaza__/")) {
            // Only the continue and never actions are honoured; any other path under the reserved
            // prefix lands in the 403 branch below.
            String action = request.getUri();
            boolean doContinue = action.startsWith("/__dorsaza__/continue");
            boolean always = action.startsWith("/__dorsaza__/never");
            OutputStream out = client.getOutputStream();
            String token = getQueryParam(action, "t");
            // remove makes each token single-use: it is consumed even when the checks below then
            // reject it.
            PendingLink link = token != null
                    ? proxy.dorsaZaLinks.remove(token)
                    : null;
            String host = request.getHost();
            // The token must exist, be unexpired and have been minted for this same Host, so a
            // link from one host's page cannot allow a different host.
            if ((!doContinue && !always)
                    || link == null
                    || link.exp < System.currentTimeMillis()
                    || !link.host.equals(host)) {
                byte[] body =
                        "DorsaZa: this link has expired. Open the page again."
                                .getBytes(StandardCharsets.UTF_8);
                out.write(ActivityUtils.buildResponse(
                        403,
                        "Forbidden",
                        "text/plain; charset=utf-8",
                        body,
                        null));
                out.flush();
                return;
            }
            // Mode 1 links come from the plain-HTTP warning page: never stores the host in the
            // persisted shield_http_allow set, continue allows it for this session only.
            if (link.mode == 1) {
                if (always) {
                    Context appContext = context.appContext;
                    String lowerHost = host.toLowerCase(Locale.ROOT);
                    // A string set returned by SharedPreferences must not be modified in place, so
                    // the stored set is copied before the host is added.
                    HashSet<String> allow = new HashSet<>(
                            NetworkUtils.getPreferences(appContext).getStringSet(
                                    "shield_http_allow",
                                    Collections.emptySet()));
                    allow.add(lowerHost);
                    appContext.getApplicationContext()
                            .getSharedPreferences("dns_prefs", Context.MODE_PRIVATE)
                            .edit()
                            .putStringSet("shield_http_allow", allow)
                            .apply();
                } else {
                    context.sessionAllowedHosts.add(host.toLowerCase(Locale.ROOT));
                }
            } else {
                // Other modes come from the blocked-host page: never queues a BlocklistManager
                // task of kind 6 for the host on its executor, continue adds a temporary allow.
                if (always) {
                    BlocklistManager blocklist =
                            BlocklistManager.getInstance(context.appContext);
                    if (!host.isEmpty()) {
                        String lowerHost = host.toLowerCase(Locale.ROOT);
                        blocklist.executor.execute(new TaskRunnable(blocklist, 6, lowerHost));
                    }
                } else {
                    BlocklistManager blocklist = BlocklistManager.getInstance(context.appContext);
                    String lowerHost = host.toLowerCase(Locale.ROOT);
                    // Expiry is now plus 30 × 60000 = 1,800,000 ms, i.e. 30 minutes.
                    blocklist.temporaryAllows.put(lowerHost, System.currentTimeMillis() + 30 * 60_000L);
                }
            }
            String next = getQueryParam(action, "next");
            // next must be a path on the same site: a leading // would be read as another host,
            // and CR or LF would break the Location header line; anything else falls back to /.
            if (next == null
                    || !next.startsWith("/")
                    || next.startsWith("//")
                    || next.contains("\r")
                    || next.contains("\n")) {
                next = "/";
            }
            // A 302 with an empty body sends the browser back to the page it came from, which is
            // now allowed.
            out.write(ActivityUtils.buildResponse(
                    302,
                    "Found",
                    "text/plain; charset=utf-8",
                    new byte[0],
                    next));
            out.flush();
            return;
        }

        String host = request.getHost();
        if (transparent) {
            // Transparent traffic has no destination other than Host, so a request without one is
            // dropped.
            if (host.isEmpty()) {
                return;
            }
            BlocklistManager blocklist = BlocklistManager.getInstance(context.appContext);
            if (blocklist.isBlocked(host)) {
                OutputStream out = client.getOutputStream();
                // Clients that accept HTML get a mode 2 block page with a fresh token; other
                // clients get an empty 204.
                if (request.acceptsHtml()) {
                    out.write(ActivityUtils.buildBlockPage(
                            blockPageRenderer,
                            2,
                            host,
                            request.getUri(),
                            proxy.createToken(2, host)));
                } else {
                    out.write(ActivityUtils.buildResponse(
                            204,
                            "No Content",
                            null,
                            new byte[0],
                            null));
                }
                out.flush();
                return;
            }
            // Connect to the host's first IPv4 address on port 80.
            String realIp = null;
            try {
                Network network = Prefs.findActiveNetwork();
                InetAddress[] addresses = proxy.upstreamPort() > 0
                        ? new InetAddress[]{InetAddress.getByName("127.0.0.1")}
                        : network != null
                        ? network.getAllByName(host)
                        : InetAddress.getAllByName(host);
                for (InetAddress address : addresses) {
                    if (address instanceof Inet4Address) {
                        realIp = address.getHostAddress();
                        break;
                    }
                }
                // Having no IPv4 address, like any resolution failure, ends the connection
                // silently through the catch below.
                if (realIp == null) {
                    throw new UnknownHostException(host);
                }
            } catch (IOException e) {
                return;
            }
            // Port 80 here lets forwardConnection redirect to the upstream port when that setting
            // is on.
            proxy.forwardConnection(
                    client,
                    new ConnectionRequest(realIp, 80, false),
                    first,
                    total,
                    headerEnd,
                    request,
                    true);
            return;
        }

        // Plain HTTP page loads get a warning page unless the host is exempt
        // or already allowed.
        if (NetworkUtils.getPreferences(context.appContext).getBoolean("shield_http_warning", true)
                && request.acceptsHtml()
                && !host.isEmpty()
                && !CONNECTIVITY_CHECK_HOSTS.contains(host)) {
            // Connectivity-probe paths, local names and hosts already allowed for the session or
            // permanently are exempt; for example a GET for / on a host found in neither allow set
            // gets the mode 1 warning page.
            String rawPath = request.getPath();
            if (!rawPath.equals("/generate_204")
                    && !rawPath.equals("/gen_204")
                    && !rawPath.equals("/hotspot-detect.html")
                    && !rawPath.equals("/connecttest.txt")
                    && !host.equals("localhost")
                    && !host.endsWith(".local")
                    && !host.endsWith(".lan")
                    && !host.endsWith(".home.arpa")
                    && !ShieldUtils.matchesTrustedDomain(context.sessionAllowedHosts, host)
                    && !ShieldUtils.matchesTrustedDomain(
                    new TreeSet<>(NetworkUtils.getPreferences(context.appContext).getStringSet(
                            "shield_http_allow",
                            Collections.emptySet())), host)) {
                OutputStream out = client.getOutputStream();
                out.write(ActivityUtils.buildBlockPage(
                        blockPageRenderer,
                        1,
                        host,
                        request.getUri(),
                        proxy.createToken(1, host)));
                out.flush();
                return;
            }
        }
        // Allowed traffic goes to the destination in connection, passing on the bytes and header
        // already read so nothing is read twice.
        proxy.forwardConnection(client, connection, first, total, headerEnd, request, true);
    }

    /**
     * Relays one client connection: upstream-to-client runs on a new daemon thread via
     * BackRelayTask, while this thread carries client-to-upstream data until the client stream
     * ends or fails, then closes the upstream socket. Failures end the call quietly.
     */
    public void forwardConnection(
            Socket client,
            ConnectionRequest connection,
            byte[] firstPacket,
            int firstLen,
            int headerEnd,
            AllowListStore request,
            boolean isHttp
    ) {
        // Risky downloads wait for the user's decision first.
        if (isHttp && request != null && !shouldScanDownload(request)) {
            // A refused download drops the connection without sending any response.
            return;
        }
        Socket upstream;
        try {
            // Only port-80 destinations are redirected; with the setting at 0, mapped stays 0 and
            // the real host and port are used.
            int mapped = connection.port == 80 ? upstreamPort() : 0;
            upstream = mapped > 0
                    ? socketConnector.connect(mapped, "127.0.0.1")
                    : socketConnector.connect(connection.port, connection.host);
        } catch (IOException e) {
            return;
        }
        // One-slot holder handed to the back-relay thread too; relayBody stores the current log
        // entry in it.
        final TrafficEntry[] logSlot = new TrafficEntry[1];
        // Recording needs a parsed HTTP request and the shield_record_payloads setting, which
        // defaults to off.
        boolean record = isHttp
                && request != null
                && NetworkUtils.getPreferences(context.appContext)
                .getBoolean("shield_record_payloads", false);
        Thread back = new Thread(new BackRelayTask(
                this,
                upstream,
                client,
                record,
                logSlot), "web-shield-back");
        back.setDaemon(true);
        back.start();
        try {
            // Non-HTTP or unparsed traffic is sent as-is: the sniffed bytes first, then everything
            // else the client sends.
            if (!isHttp || request == null) {
                upstream.getOutputStream().write(firstPacket, 0, firstLen);
                upstream.getOutputStream().flush();
                pipe(client.getInputStream(), upstream.getOutputStream());
            } else {
                relayBody(
                        client.getInputStream(),
                        upstream.getOutputStream(),
                        firstPacket,
                        firstLen,
                        request,
                        headerEnd,
                        logSlot,
                        record);
            }
        } catch (IOException ignored) {
        } finally {
            try {
                upstream.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The setting "shield_upstream_port" (0, off, by default) maps port 80 of every real host to
     * that port on 127.0.0.1, so tests and runs reach a local server instead of the network.
     */
    public int upstreamPort() {
        return NetworkUtils.getPreferences(context.appContext)
                .getInt("shield_upstream_port", 0);
    }

    /** Decide on an explicit download if scanning is on; true = let it through. */
    public boolean shouldScanDownload(AllowListStore request) {
        // Scanning defaults to on; with it off, or for any method other than GET, the request
        // passes straight through.
        boolean enabled = NetworkUtils
                .getPreferences(context.appContext)
                .getBoolean("shield_download", true);
        if (!enabled || !"GET".equals(request.method)) {
            return true;
        }
        String rawPath = request.getPath();
        try {
            // Turning + into %2B first keeps a literal plus from being decoded as a space; a
            // malformed escape makes decode throw and the raw path is kept.
            rawPath = URLDecoder.decode(
                    rawPath.replace("+", "%2B"),
                    "UTF-8");
        } catch (Exception ignored) {
        }
        String lowerPath = rawPath.toLowerCase(Locale.ROOT);
        String ext = null;
        // Only paths ending in .exe, .iso or .apk after decoding and lowercasing count as risky;
        // e.g. /files/Setup.EXE matches exe.
        for (String candidate : new String[]{"exe", "iso", "apk"}) {
            if (lowerPath.endsWith("." + candidate)) {
                ext = candidate;
                break;
            }
        }
        String host = request.getHost();
        if (ext == null || host.isEmpty()) {
            return true;
        }
        Context appContext = this.context.appContext;
        // Built-in trusted domains and both allow lists skip the prompt.
        if (ShieldUtils.matchesTrustedDomain(ShieldUtils.trustedDomains, host)
                || AllowListStore.getInstance(appContext).isAllowed(host)
                || BlocklistManager.getInstance(appContext).isAllowed(host)) {
            return true;
        }
        String fileName = request.getPath();
        try {
            fileName = URLDecoder.decode(
                    fileName.replace("+", "%2B"),
                    "UTF-8");
        } catch (Exception ignored) {
        }
        // The prompt shows only the last path segment: /a/b/tool.apk becomes tool.apk, an empty
        // segment becomes download, and longer names are cut to 80 characters.
        int slash = fileName.lastIndexOf('/');
        if (slash >= 0) {
            fileName = fileName.substring(slash + 1);
        }
        if (fileName.isEmpty()) {
            fileName = "download";
        } else if (fileName.length() > 80) {
            fileName = fileName.substring(0, 80);
        }
        ShieldNotifier downloads = this.downloads;
        // The decision is registered under a fresh id before the prompt is posted, so the UI side
        // can find it as soon as its task runs.
        int requestId = ShieldNotifier.nextId.getAndIncrement();
        DownloadDecision decision = new DownloadDecision();
        ConcurrentHashMap pending = ShieldNotifier.pendingDecisions;
        pending.put(requestId, decision);
        Handler handler = ShieldNotifier.mainHandler;
        handler.post(new ShieldTask(downloads, requestId, host, fileName));
        // Wait up to 45 s for the user's choice; without one the download stays blocked.
        int choice = 2;
        // choice stays 2 (block) on timeout or interrupt; the interrupt flag is restored so
        // callers still see it.
        try {
            if (decision.latch.await(45000L, TimeUnit.MILLISECONDS)) {
                choice = decision.choice;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            // Runs on every path: the id is unregistered and a NotifierTask with 2 is posted for
            // it on the main thread.
            pending.remove(requestId);
            handler.post(new NotifierTask(downloads, requestId, 2));
        }
        // Choice 3 allows the host permanently via the allow list, choice 1 allows this one
        // download, and anything else blocks it.
        if (choice == 3) {
            AllowListStore.getInstance(appContext)
                    .addDomain(host.toLowerCase(Locale.ROOT));
            return true;
        }
        return choice == 1;
    }

    /**
     * Forwards the client's requests one by one: each request head is checked
     * for risky downloads and optionally recorded, bodies with a known length
     * are forwarded exactly, and chunked or non-HTTP data is piped through as-is.
     */
    public void relayBody(
            InputStream fromClient,
            OutputStream toUpstream,
            byte[] firstPacket,
            int firstLen,
            AllowListStore request,
            int headerEnd,
            TrafficEntry[] logSlot,
            boolean record
    ) throws IOException {
        // The working buffer starts with the sniffed bytes and is at least 16384 long; len counts
        // the unconsumed bytes at its start.
        byte[] buf = Arrays.copyOf(firstPacket, Math.max(firstLen, 16384));
        int len = firstLen;
        AllowListStore req = request;
        int end = headerEnd;
        while (true) {
            // req is null for every request after the first, whose header must be found and parsed
            // here.
            if (req == null) {
                end = AllowListStore.findHeaderEnd(buf, len);
                if (end < 0) {
                    // A header that fills the buffer without ending is given up on, and the rest
                    // of the connection is relayed raw.
                    if (len >= 16384) {
                        toUpstream.write(buf, 0, len);
                        pipe(fromClient, toUpstream);
                        return;
                    }
                    int more = fromClient.read(
                            buf,
                            len,
                            buf.length - len);
                    if (more < 0) {
                        return;
                    }
                    len += more;
                    continue;
                }
                req = AllowListStore.parse(buf, end);
                if (req == null) {
                    toUpstream.write(buf, 0, len);
                    pipe(fromClient, toUpstream);
                    return;
                }
                // Each further request on the connection gets its own download check; a refusal
                // ends the relay.
                if (!shouldScanDownload(req)) {
                    return;
                }
            }
            // Record the request head in the traffic log, newest first,
            // keeping at most 200 entries.
            TrafficEntry entry = null;
            if (record) {
                MultiTypeWrapper log = this.trafficLog;
                String host = req.getHost();
                // Only the header bytes are logged, at most 4096 of them; the log lock guards the
                // shared deque against other connections.
                byte[] head = Arrays.copyOf(buf, end);
                synchronized (log) {
                    String text = MultiTypeWrapper.toPrintableString(head, Math.min(head.length, 4096));
                    entry = new TrafficEntry(
                            System.currentTimeMillis(),
                            host,
                            req.method,
                            req.version,
                            text);
                    ArrayDeque entries = (ArrayDeque) log.target;
                    entries.addFirst(entry);
                    while (entries.size() > 200) {
                        entries.removeLast();
                    }
                }
                // Written under the slot's own lock because the back-relay thread holds the same
                // array.
                synchronized (logSlot) {
                    logSlot[0] = entry;
                }
            }
            toUpstream.write(buf, 0, end);
            toUpstream.flush();
            // Moves the bytes after the header to the buffer start; e.g. end 300 and len 1000
            // leave 700 bytes at index 0.
            len -= end;
            System.arraycopy(buf, end, buf, 0, len);
            String te = req.headers.get("transfer-encoding");
            // A chunked body has no length to count, so the rest of the connection is piped raw
            // and later requests are not inspected.
            if (te != null && te.toLowerCase(Locale.ROOT).contains("chunked")) {
                toUpstream.write(buf, 0, len);
                toUpstream.flush();
                pipe(fromClient, toUpstream);
                return;
            }
            // A missing, unparsable or negative Content-Length is treated as no body.
            long clen = -1;
            String cl = req.headers.get("content-length");
            if (cl != null) {
                try {
                    long v = Long.parseLong(cl.trim());
                    if (v >= 0) {
                        clen = v;
                    }
                } catch (NumberFormatException ignored) {
                }
            }
            long remaining = Math.max(0, clen);
            boolean endOfStream = false;
            boolean entryCaptured = false;
            // Forwards exactly the body length, reading at most remaining bytes so a following
            // request stays in the buffer; continuing the example with length 500, 500 of the 700
            // bytes go out and 200 remain as the next request's start.
            while (remaining > 0) {
                if (len == 0) {
                    len = fromClient.read(
                            buf,
                            0,
                            (int) Math.min(buf.length, remaining));
                    if (len < 0) {
                        endOfStream = true;
                        break;
                    }
                }
                int n = (int) Math.min(len, remaining);
                // Only the first body slice, up to 2048 bytes, is appended to the log entry's
                // payload.
                if (record && !entryCaptured) {
                    if (entry != null && n > 0) {
                        String preview = MultiTypeWrapper.toPrintableString(buf, Math.min(n, 2048));
                        entry.payload = entry.payload.concat(preview);
                    }
                    entryCaptured = true;
                }
                toUpstream.write(buf, 0, n);
                toUpstream.flush();
                len -= n;
                System.arraycopy(buf, n, buf, 0, len);
                remaining -= n;
            }
            if (endOfStream) {
                return;
            }
            // With no leftover bytes, one more read decides whether another request follows.
            if (len == 0) {
                len = fromClient.read(buf, 0, buf.length);
                if (len < 0) {
                    return;
                }
            }
            if (!AllowListStore.looksLikeHttp(buf, len)) {
                // Not another HTTP request: forward the rest as-is.
                toUpstream.write(buf, 0, len);
                toUpstream.flush();
                pipe(fromClient, toUpstream);
                return;
            }
            // Clearing req makes the next pass find and parse the following header.
            req = null;
        }
    }

    /**
     * Copies until end of stream, flushing each chunk so interactive traffic is not held back;
     * read or write failures propagate to the caller.
     */
    public static void pipe(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) >= 0) {
            out.write(buf, 0, n);
            out.flush();
        }
    }

    /**
     * Mint a one-time page-link token, valid for 15 minutes, and record it for
     * redemption.
     *
     * @param mode 1 = plain-HTTP warning, 2 = blocked-host page.
     */
    public String createToken(int mode, String host) {
        // Expired links are swept out first; if 256 or more unexpired ones remain, all are dropped
        // and older pages' links stop working.
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<String, PendingLink>> it =
                dorsaZaLinks.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue().exp < now) {
                it.remove();
            }
        }
        if (dorsaZaLinks.size() >= 256) {
            dorsaZaLinks.clear();
        }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        // Each byte becomes two lowercase hex digits, giving a 32-character token.
        for (byte value : bytes) {
            sb.append(String.format(Locale.ROOT, "%02x", value));
        }
        String token = sb.toString();
        // Expiry is now plus 900,000 ms, i.e. 15 minutes.
        dorsaZaLinks.put(
                token,
                new PendingLink(host, mode, now + 15 * 60_000L));
        return token;
    }

    @Override
    public void close() {
        // closed is set first; shutdownNow then interrupts the worker threads.
        closed = true;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        executor.shutdownNow();
    }

    /** Read one URL-decoded query parameter out of a request target. */
    public static String getQueryParam(String uri, String name) {
        // Only text after the first ? is searched; pairs without = or with an empty name are
        // skipped and the first matching name wins, e.g. ?t=ab12&next=%2Fdocs gives /docs for
        // next. A decode failure yields null, just like a missing parameter.
        int q = uri.indexOf('?');
        if (q < 0) {
            return null;
        }
        for (String pair : uri.substring(q + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                try {
                    return URLDecoder.decode(
                            pair.substring(eq + 1),
                            "UTF-8");
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }
}
