package unnamed;

import android.content.Context;
import android.app.Activity;

public final class ActivityUtils {

    /** The remote-sync switch (wizard and what's new): stores remote_sync_auto. */
    public static void applyToggle(Activity activity, boolean enabled) {
        activity.getSharedPreferences("dns_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("remote_sync_auto", enabled).apply();
    }

    /**
     * A complete HTTP/1.1 response that closes the connection: status line, the content type if
     * given, Content-Length, a Location if given, then the body.
     */
    public static byte[] buildResponse(int code, String reason, String contentType, byte[] body,
            String location) {
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(code).append(' ').append(reason).append("\r\n");
        if (contentType != null) {
            head.append("Content-Type: ").append(contentType).append("\r\n");
        }
        head.append("Content-Length: ").append(body.length).append("\r\n");
        if (location != null) {
            head.append("Location: ").append(location).append("\r\n");
        }
        head.append("Cache-Control: no-store\r\nConnection: close\r\n\r\n");
        byte[] h = head.toString().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        byte[] out = java.util.Arrays.copyOf(h, h.length + body.length);
        System.arraycopy(body, 0, out, h.length, body.length);
        return out;
    }

    /**
     * The web shield's page as a 200 response: mode 1 warns about plain HTTP, mode 2 says the host
     * is blocklisted. Its continue and never links redeem token and lead back to uri.
     */
    public static byte[] buildBlockPage(BlockPageRenderer r, int mode, String host, String uri,
            String token) {
        String next;
        try {
            next = java.net.URLEncoder.encode(uri, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            next = "%2F";
        }
        String heading = mode == 1 ? r.insecureHeading : r.blockedHeading;
        String body = mode == 1 ? r.insecureBody : r.blockedBody;
        String html = "<!DOCTYPE html><html lang=\"" + escapeHtml(r.language) + "\" dir=\""
                + (r.rtl ? "rtl" : "ltr") + "\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + escapeHtml(r.title) + "</title>"
                + "<style>body{font-family:sans-serif;margin:0;padding:24px;background:#f4f6f8;color:#1b1f24}"
                + "main{max-width:560px;margin:auto;background:#fff;border-radius:16px;padding:24px}"
                + "a.b{display:block;margin:12px 0;padding:12px;border-radius:24px;text-align:center;"
                + "text-decoration:none;border:1px solid #1565c0;color:#1565c0}"
                + "a.p{background:#1565c0;color:#fff}small{color:#5f6b7a}</style></head><body><main>"
                + "<h1>" + escapeHtml(heading) + "</h1>"
                + "<p>" + escapeHtml(body) + "</p>"
                + "<p>" + escapeHtml(r.siteLabel) + ": <b>" + escapeHtml(host) + "</b></p>"
                + "<a class=\"b p\" href=\"javascript:history.back()\">" + escapeHtml(r.backLabel) + "</a>"
                + "<a class=\"b\" href=\"/__dorsaza__/continue?t=" + token + "&amp;next=" + next + "\">"
                + escapeHtml(r.continueLabel) + "</a>"
                + "<a class=\"b\" href=\"/__dorsaza__/never?t=" + token + "&amp;next=" + next + "\">"
                + escapeHtml(r.neverLabel) + "</a>"
                + "<small>" + escapeHtml(r.footer) + "</small></main></body></html>";
        return buildResponse(200, "OK", "text/html; charset=utf-8",
                html.getBytes(java.nio.charset.StandardCharsets.UTF_8), null);
    }

    public static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    // ---- Proxy apps, the proxy test and the connection check ----

    public static final ProxyApp V2RAY_NG = new ProxyApp("v2rayNG", new String[]{"com.v2ray.ang"}, 10808, com.dorsaza.dns.psbdx.R.string.proxy_hint_v2rayng);
    public static final ProxyApp ORBOT = new ProxyApp("Orbot", new String[]{"org.torproject.android"}, 9050, com.dorsaza.dns.psbdx.R.string.proxy_hint_orbot);
    public static final ProxyApp INVIZIBLE = new ProxyApp("InviZible Pro", new String[]{"pan.alexander.tordnscrypt.stable", "pan.alexander.tordnscrypt", "pan.alexander.tordnscrypt.gp"}, 9050, com.dorsaza.dns.psbdx.R.string.proxy_hint_invizible);

    /** 2 while the VPN runs with its traffic routed through the proxy; set by the VPN service. */
    public static volatile int proxyMode;

    /** The first of the app's package names that is installed, or null. */
    public static String findInstalledPackage(Context context, ProxyApp app) {
        android.content.pm.PackageManager pm = context.getPackageManager();
        for (String packageName : app.packageNames) {
            try {
                pm.getPackageInfo(packageName, 0);
                return packageName;
            } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                // try the next name
            }
        }
        return null;
    }

    /** The known proxy app shipping under this package name, or null (custom or none). */
    public static ProxyApp findProxyApp(String packageName) {
        if (packageName == null) {
            return null;
        }
        for (ProxyApp app : new ProxyApp[]{V2RAY_NG, ORBOT, INVIZIBLE}) {
            for (String name : app.packageNames) {
                if (name.equals(packageName)) {
                    return app;
                }
            }
        }
        return null;
    }

    /**
     * Restart now on the proxy screen: stops the running protection so that the check that
     * follows starts it again with the saved proxy settings.
     */
    public static void applyProxySettings(com.dorsaza.dns.psbdx.ui.ProxySetupActivity activity) {
        activity.restartPending = false;
        PrefsHelper.stopService(activity);
    }

    /**
     * Tests the SOCKS5 proxy by asking it to connect to the probe address ("probe_host" and
     * "probe_port" in dns_prefs, 1.1.1.1:443 unless set). Returns 1 works, 2 not running,
     * 3 timeout, 4 not a SOCKS5 proxy, 5 login required, 6 login refused, 7 no internet through it.
     * Blocks for up to 5 s: call it off the main thread.
     */
    public static int detectProxyMode(Context context, ProxyConfig proxy) {
        android.content.SharedPreferences prefs = context.getSharedPreferences("dns_prefs", Context.MODE_PRIVATE);
        String host = prefs.getString("probe_host", "1.1.1.1");
        int port = prefs.getInt("probe_port", 443);
        try {
            Prefs.connectViaProxy(proxy, host, port, 5000).close();
            return 1;
        } catch (ProxyException e) {
            // Protocol errors (7) come from something that is not a working SOCKS5 proxy.
            return e.code == 7 ? 4 : e.code + 1;
        } catch (java.io.IOException | RuntimeException e) {
            return 7;
        }
    }

    /**
     * Sends one DNS question ("check_domain" in dns_prefs, example.com unless set) to the
     * upstream chosen in dns_prefs (DoH, DoT or UDP), through the global proxy when one is set.
     * Success is any well-formed answer to it; the log says what was tried and what failed.
     */
    public static AppContextHolder checkConnection(Context context) {
        android.content.SharedPreferences prefs = context.getSharedPreferences("dns_prefs", Context.MODE_PRIVATE);
        String domain = prefs.getString("check_domain", "example.com");
        String mode = prefs.getString("upstream_mode", "DOH");
        StringBuilder log = new StringBuilder();
        int id = new java.util.Random().nextInt(65536);
        byte[] query = buildQuery(id, domain);
        String label = mode;
        byte[] answer = null;
        long start = android.os.SystemClock.elapsedRealtime();
        log.append("Question: A ").append(domain).append('\n');
        if (Prefs.proxyConfig != null) {
            log.append("Through proxy: ").append(Prefs.proxyConfig.host).append(':').append(Prefs.proxyConfig.port).append('\n');
        }
        try {
            if ("DOT".equalsIgnoreCase(mode)) {
                // dot_host may carry its own port, as the resolver takes it
                String[] target = splitHostPort(prefs.getString("dot_host", "dns.google"), prefs.getInt("dot_port", 853));
                String host = target[0];
                int port = Integer.parseInt(target[1]);
                label = "DoT (" + host + ":" + port + ")";
                log.append("Upstream: ").append(label).append('\n');
                java.net.Socket plain = Prefs.openSocket(host, port, 5000);
                try (javax.net.ssl.SSLSocket ssl = (javax.net.ssl.SSLSocket) ((javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault()).createSocket(plain, host, port, true)) {
                    ssl.startHandshake();
                    if (!javax.net.ssl.HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ssl.getSession())) {
                        throw new java.io.IOException("The certificate does not match " + host);
                    }
                    java.io.DataOutputStream out = new java.io.DataOutputStream(ssl.getOutputStream());
                    out.writeShort(query.length);
                    out.write(query);
                    out.flush();
                    java.io.DataInputStream in = new java.io.DataInputStream(ssl.getInputStream());
                    answer = new byte[in.readUnsignedShort()];
                    in.readFully(answer);
                }
            } else if ("UDP".equalsIgnoreCase(mode)) {
                String primary = prefs.getString("upstream_primary", "1.1.1.1");
                String secondary = prefs.getString("upstream_secondary", "8.8.8.8");
                label = "UDP (" + primary + ")";
                log.append("Upstream: UDP ").append(primary).append(", ").append(secondary).append('\n');
                answer = DnsQueryHandler.forwardQuery(primary, secondary, query, query.length);
                if (answer == null) {
                    throw new java.io.IOException("No answer from " + primary + " or " + secondary);
                }
            } else {
                String url = prefs.getString("doh_url", "https://cloudflare-dns.com/dns-query");
                String host = android.net.Uri.parse(url).getHost();
                label = "DoH (" + (host != null ? host : url) + ")";
                log.append("Upstream: ").append(url).append('\n');
                answer = (byte[]) DnsMessageClient.postDnsMessage(Prefs.getNetworkClient(), url, query, query.length).target;
            }
        } catch (java.io.IOException | RuntimeException e) {
            log.append("Error: ").append(e.getClass().getSimpleName()).append(": ").append(e.getMessage()).append('\n');
        }
        long elapsed = android.os.SystemClock.elapsedRealtime() - start;
        boolean ok = false;
        if (answer != null) {
            int rcode = answer.length >= 12 ? answer[3] & 15 : -1;
            // Any answer to this question counts: NXDOMAIN (3) still proves that DNS works.
            ok = answer.length >= 12 && (answer[0] & 255) == (id >> 8) && (answer[1] & 255) == (id & 255)
                    && (answer[2] & 128) != 0 && (rcode == 0 || rcode == 3);
            log.append("Answer: ").append(answer.length).append(" bytes, rcode ").append(rcode)
                    .append(ok ? "" : " (not an answer to the question)").append('\n');
        }
        log.append("Time: ").append(elapsed).append(" ms");
        return new AppContextHolder(ok, label, log.toString());
    }

    /** A DNS query with the given id for the A record of name, recursion desired. */
    public static byte[] buildQuery(int id, String name) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(id >> 8);
        out.write(id & 255);
        out.write(1);
        out.write(0);
        out.write(0);
        out.write(1);
        for (int i = 0; i < 6; i++) {
            out.write(0);
        }
        for (String labelPart : name.split("\\.")) {
            if (labelPart.isEmpty()) {
                continue;
            }
            byte[] bytes = labelPart.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
            out.write(bytes.length);
            out.write(bytes, 0, bytes.length);
        }
        out.write(0);
        out.write(0);
        out.write(1);
        out.write(0);
        out.write(1);
        return out.toByteArray();
    }

    // ---- DNS engine: plain UDP upstream. ----

    /**
     * Splits an upstream setting into {host, port}: "host:port", "[v6]:port", or a bare host or
     * IPv6 literal, which gets defaultPort.
     */
    public static String[] splitHostPort(String spec, int defaultPort) {
        String s = spec == null ? "" : spec.trim();
        int port = defaultPort;
        if (s.startsWith("[")) {
            int close = s.indexOf(']');
            if (close > 0) {
                String rest = s.substring(close + 1);
                if (rest.startsWith(":")) {
                    try {
                        port = Integer.parseInt(rest.substring(1));
                    } catch (NumberFormatException ignored) {
                    }
                }
                s = s.substring(1, close);
            }
        } else {
            int colon = s.indexOf(':');
            if (colon > 0 && colon == s.lastIndexOf(':')) {
                try {
                    port = Integer.parseInt(s.substring(colon + 1));
                } catch (NumberFormatException ignored) {
                }
                s = s.substring(0, colon);
            }
        }
        return new String[]{s, String.valueOf(port)};
    }

    /**
     * Sends the first len bytes of query to server (host, host:port or [v6]:port; port 53 when
     * none) over UDP on the active non-VPN network, and returns the first reply with the query's
     * id, or null after 3 s or on any error.
     */
    public static byte[] queryUdp(int len, String server, byte[] query) {
        if (server == null || server.trim().isEmpty() || len < 2) {
            return null;
        }
        String[] target = splitHostPort(server, 53);
        java.net.DatagramSocket socket = null;
        try {
            java.net.InetAddress address = java.net.InetAddress.getByName(target[0]);
            int port = Integer.parseInt(target[1]);
            socket = new java.net.DatagramSocket();
            android.net.Network network = Prefs.findActiveNetwork();
            if (network != null) {
                network.bindSocket(socket);
            }
            socket.setSoTimeout(3000);
            socket.send(new java.net.DatagramPacket(query, len, address, port));
            long deadline = System.currentTimeMillis() + 3000L;
            byte[] buffer = new byte[65535];
            while (true) {
                java.net.DatagramPacket reply = new java.net.DatagramPacket(buffer, buffer.length);
                socket.receive(reply);
                // Stray datagrams (another sender or an older id) are skipped until the deadline.
                if (reply.getLength() >= 2 && buffer[0] == query[0] && buffer[1] == query[1]
                        && address.equals(reply.getAddress()) && reply.getPort() == port) {
                    return java.util.Arrays.copyOf(buffer, reply.getLength());
                }
                int left = (int) (deadline - System.currentTimeMillis());
                if (left <= 0) {
                    return null;
                }
                socket.setSoTimeout(left);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    // ---- Service state and its notification (VPN service and DNS server) ----

    /** 0 while no service runs, 2 while the VPN or the DNS server runs. */
    public static volatile int serviceState;
    /** Main-thread handler of the running service; ServiceStatsNotifier reposts itself on it. */
    public static volatile android.os.Handler handler;

    /** Notification 1001 with the current status line and the query rate and latency. */
    public static android.app.Notification buildStatsNotification(android.app.Service service, String channelId,
            double queriesPerSecond, double avgMs) {
        return PrefsHelper.buildNotification(service, channelId, PrefsHelper.statusText(service), queriesPerSecond, avgMs);
    }

    /** This device's first site-local IPv4 address (what other devices use as DNS server), else 127.0.0.1. */
    public static String localAddress(Context context) {
        try {
            for (java.net.NetworkInterface nif : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
                for (java.net.InetAddress address : java.util.Collections.list(nif.getInetAddresses())) {
                    if (address instanceof java.net.Inet4Address && address.isSiteLocalAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "127.0.0.1";
    }

    /** A dialog button's action: opens the screen that the intent action names. */
    public static void performAction(Activity activity, String action) {
        try {
            activity.startActivity(new android.content.Intent(action));
        } catch (RuntimeException e) {
            android.widget.Toast.makeText(activity, action, android.widget.Toast.LENGTH_SHORT).show();
        }
    }
}
