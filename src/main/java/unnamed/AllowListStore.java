package unnamed;

public final class AllowListStore {

    // ---- HTTP request head role (web shield): one parsed request head. ----
    public String method;
    public String uri;
    public String version;
    /** Header names in lower case; a repeated header keeps its first value. */
    public java.util.HashMap<String, String> headers;

    public AllowListStore(String method, String uri, String version,
            java.util.HashMap<String, String> headers) {
        this.method = method;
        this.uri = uri;
        this.version = version;
        this.headers = headers;
    }

    public static final String[] HTTP_METHODS = {
            "GET ", "POST ", "HEAD ", "PUT ", "DELETE ", "OPTIONS ", "PATCH ", "TRACE ", "CONNECT "};

    /** True when the first len bytes start like an HTTP request line (compared as far as read). */
    public static boolean looksLikeHttp(byte[] buf, int len) {
        if (len <= 0) {
            return false;
        }
        for (String m : HTTP_METHODS) {
            int n = Math.min(len, m.length());
            boolean same = true;
            for (int k = 0; k < n; k++) {
                if (buf[k] != m.charAt(k)) {
                    same = false;
                    break;
                }
            }
            if (same) {
                return true;
            }
        }
        return false;
    }

    /** The index just past the first CRLFCRLF in the first len bytes, or -1. */
    public static int findHeaderEnd(byte[] buf, int len) {
        for (int k = 0; k + 3 < len; k++) {
            if (buf[k] == '\r' && buf[k + 1] == '\n' && buf[k + 2] == '\r' && buf[k + 3] == '\n') {
                return k + 4;
            }
        }
        return -1;
    }

    /** Parses the request head buf[0, end), or returns null if it is not an HTTP request. */
    public static AllowListStore parse(byte[] buf, int end) {
        String head = new String(buf, 0, end, java.nio.charset.StandardCharsets.ISO_8859_1);
        String[] lines = head.split("\r\n");
        String[] first = lines[0].split(" ");
        if (first.length != 3 || first[0].isEmpty() || first[1].isEmpty()
                || !first[2].startsWith("HTTP/")) {
            return null;
        }
        AllowListStore request = new AllowListStore(first[0], first[1], first[2],
                new java.util.HashMap<>());
        for (int k = 1; k < lines.length; k++) {
            int colon = lines[k].indexOf(':');
            if (colon > 0) {
                String name = lines[k].substring(0, colon).trim().toLowerCase(java.util.Locale.ROOT);
                request.headers.putIfAbsent(name, lines[k].substring(colon + 1).trim());
            }
        }
        return request;
    }

    public String getUri() {
        return uri;
    }

    /**
     * The Host header in lower case without its port ("" if absent); an absolute-form target's
     * host otherwise.
     */
    public String getHost() {
        String host = headers.get("host");
        if (host == null && uri.regionMatches(true, 0, "http://", 0, 7)) {
            int slash = uri.indexOf('/', 7);
            host = slash < 0 ? uri.substring(7) : uri.substring(7, slash);
        }
        if (host == null) {
            return "";
        }
        host = host.trim().toLowerCase(java.util.Locale.ROOT);
        if (host.startsWith("[")) {
            int close = host.indexOf(']');
            return close > 0 ? host.substring(1, close) : host;
        }
        int colon = host.indexOf(':');
        return colon >= 0 ? host.substring(0, colon) : host;
    }

    /** The target's path without query or fragment, "/" for an absolute-form target with none. */
    public String getPath() {
        String path = uri;
        if (path.regionMatches(true, 0, "http://", 0, 7)) {
            int slash = path.indexOf('/', 7);
            path = slash < 0 ? "/" : path.substring(slash);
        }
        int cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        return path;
    }

    /** True when the Accept header asks for an HTML page. */
    public boolean acceptsHtml() {
        String accept = headers.get("accept");
        if (accept == null) {
            return false;
        }
        accept = accept.toLowerCase(java.util.Locale.ROOT);
        return accept.contains("text/html") || accept.contains("application/xhtml+xml");
    }

    // ---- Trusted-list role (DNS engine, trusted apps/domains screen, web shield): packages and
    // domains that skip filtering, kept in dns_prefs as JSON arrays trusted_apps_json and
    // trusted_domains_json. A trusted domain also covers its subdomains.
    public static AllowListStore instance;
    public android.content.SharedPreferences trustedPrefs;
    public final java.util.concurrent.ConcurrentHashMap.KeySetView<String, Boolean> allowedApps =
            java.util.concurrent.ConcurrentHashMap.newKeySet();
    public final java.util.concurrent.ConcurrentHashMap.KeySetView<String, Boolean> allowedDomains =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    public AllowListStore(android.content.Context context) {
        trustedPrefs = context.getSharedPreferences("dns_prefs", android.content.Context.MODE_PRIVATE);
        loadSet("trusted_apps_json", allowedApps);
        loadSet("trusted_domains_json", allowedDomains);
    }

    public static synchronized AllowListStore getInstance(android.content.Context context) {
        if (instance == null) {
            instance = new AllowListStore(context.getApplicationContext());
        }
        return instance;
    }

    /** True when the domain or one of its parent domains is trusted. */
    public boolean isAllowed(String domain) {
        if (domain == null || allowedDomains.isEmpty()) {
            return false;
        }
        String d = domain.trim().toLowerCase(java.util.Locale.ROOT);
        while (d.endsWith(".")) {
            d = d.substring(0, d.length() - 1);
        }
        while (!d.isEmpty()) {
            if (allowedDomains.contains(d)) {
                return true;
            }
            int dot = d.indexOf('.');
            if (dot < 0) {
                break;
            }
            d = d.substring(dot + 1);
        }
        return false;
    }

    /** Trusts the domain (trimmed, lower case) and saves the set; blank input is ignored. */
    public void addDomain(String domain) {
        if (domain == null) {
            return;
        }
        String d = domain.trim().toLowerCase(java.util.Locale.ROOT);
        if (d.isEmpty()) {
            return;
        }
        allowedDomains.add(d);
        save("trusted_domains_json", allowedDomains);
    }

    /** Writes the set under key as a JSON array. */
    public void save(String key, java.util.Set set) {
        trustedPrefs.edit().putString(key, new org.json.JSONArray(new java.util.ArrayList<Object>(set)).toString()).apply();
    }

    private void loadSet(String key, java.util.Set<String> into) {
        try {
            org.json.JSONArray array = new org.json.JSONArray(trustedPrefs.getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                String item = array.optString(i, "").trim();
                if (!item.isEmpty()) {
                    into.add(item);
                }
            }
        } catch (org.json.JSONException ignored) {
        }
    }
}
