package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

public final class ProxyConfig {
    public final boolean enabled;
    public final String packageName;
    public final String host;
    public final int port;
    public final String username;
    public final String password;

    public ProxyConfig(boolean enabled, String packageName, String host, int port, String username, String password) {
        this.enabled = enabled;
        this.packageName = packageName;
        this.host = host == null || host.trim().isEmpty() ? "127.0.0.1" : host.trim();
        this.port = port;
        this.username = username == null ? "" : username;
        this.password = password == null ? "" : password;
    }

    public static boolean isLoopbackHost(String host) {
        // A null host becomes an empty string, so it fails both checks without throwing; "
        // LocalHost " normalizes to "localhost" and matches.
        String safeHost = host == null ? "" : host.trim().toLowerCase(Locale.ROOT);
        return safeHost.equals("localhost") || safeHost.startsWith("127.");
    }

    public static ProxyConfig load(Context context) {
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences("proxy_settings", Context.MODE_PRIVATE);
        return new ProxyConfig(
                preferences.getBoolean("enabled", false),
                preferences.getString("package", null),
                preferences.getString("host", "127.0.0.1"),
                preferences.getInt("port", 10808),
                preferences.getString("username", ""),
                preferences.getString("password", ""));
    }

    /** The proxy endpoint and login that the proxy test and Prefs.setProxyConfig use. */
    public final ProxyConfig toProxyInfo() {
        // Returns the same instance, not a copy.
        return this;
    }

    // Only an enabled proxy on a loopback host with a valid port is accepted
    public final boolean isValid() {
        return enabled && port >= 1 && port <= 65535 && isLoopbackHost(host);
    }
}
