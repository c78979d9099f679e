package unnamed;

import androidx.core.content.ContextCompat;
import android.content.Context;

public final class NetworkUtils {

    public static int checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    /** The app's main settings file, "dns_prefs". */
    public static android.content.SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences("dns_prefs", Context.MODE_PRIVATE);
    }

    // ---- firewall: "firewall" prefs hold "enabled", "lockdown" and "ip_rules"; "firewall_rules"
    // holds one int per package (wifi 1, mobile 2, roaming 4, background 8: each set bit blocks).

    /** Saves one app's firewall flags; 0 removes its rule. */
    public static void saveFirewallRule(Context context, String packageName, int flags) {
        android.content.SharedPreferences.Editor editor = context.getApplicationContext()
                .getSharedPreferences("firewall_rules", Context.MODE_PRIVATE).edit();
        if (flags == 0) {
            editor.remove(packageName);
        } else {
            editor.putInt(packageName, flags);
        }
        editor.commit();
    }

    /** The saved flags of one app, 0 when it has no rule. */
    public static int getFirewallRule(Context context, String packageName) {
        return context.getApplicationContext().getSharedPreferences("firewall_rules", Context.MODE_PRIVATE)
                .getInt(packageName, 0);
    }

    /** Loads the saved per-app and IP rules into the packet core (none while the firewall is off). */
    public static void markRulesChanged(Context context) {
        Context app = context.getApplicationContext();
        boolean enabled = app.getSharedPreferences("firewall", Context.MODE_PRIVATE).getBoolean("enabled", false);
        com.dorsaza.dns.psbdx.nativecore.NativeCore.clearAppRules();
        String ipRules = "";
        if (enabled) {
            android.content.pm.PackageManager pm = app.getPackageManager();
            for (java.util.Map.Entry<String, ?> e : app.getSharedPreferences("firewall_rules", Context.MODE_PRIVATE)
                    .getAll().entrySet()) {
                if (!(e.getValue() instanceof Integer)) {
                    continue;
                }
                try {
                    int uid = pm.getApplicationInfo(e.getKey(), 0).uid;
                    com.dorsaza.dns.psbdx.nativecore.NativeCore.setAppRule(uid, (Integer) e.getValue());
                } catch (android.content.pm.PackageManager.NameNotFoundException ignored) {
                    // an uninstalled app keeps its saved rule but has no uid to block
                }
            }
            // The core gets each IP rule with its package replaced by the app's uid ("*" stays: all apps).
            StringBuilder lines = new StringBuilder();
            for (Object o : IpRuleParser.parseRules(
                    app.getSharedPreferences("firewall", Context.MODE_PRIVATE).getString("ip_rules", ""))) {
                IpRule rule = (IpRule) o;
                String owner = rule.name;
                if (!owner.equals("*")) {
                    try {
                        owner = String.valueOf(pm.getApplicationInfo(owner, 0).uid);
                    } catch (android.content.pm.PackageManager.NameNotFoundException ignored) {
                        continue;
                    }
                }
                if (lines.length() > 0) {
                    lines.append('\n');
                }
                lines.append(new IpRule(rule.proto, rule.minPort, rule.maxPort, owner, rule.ip, rule.block).toLine());
            }
            ipRules = lines.toString();
        }
        com.dorsaza.dns.psbdx.nativecore.NativeCore.setIpRules(ipRules);
    }

    /** Applies the saved lockdown: every app but this one is blocked while the firewall is on. */
    public static void applyLockdown(Context context) {
        Context app = context.getApplicationContext();
        android.content.SharedPreferences prefs = app.getSharedPreferences("firewall", Context.MODE_PRIVATE);
        boolean on = prefs.getBoolean("enabled", false) && prefs.getBoolean("lockdown", false);
        com.dorsaza.dns.psbdx.nativecore.NativeCore.setLockdown(on, app.getApplicationInfo().uid);
    }

    /** Brings the packet core in line with the saved firewall settings and the current network. */
    public static void refreshStatus(Context context) {
        updateNetwork(context);
        markRulesChanged(context);
        applyLockdown(context);
    }

    /** Tells the packet core which network is in use (wifi or mobile, roaming or not). */
    public static void updateNetwork(Context context) {
        int type = com.dorsaza.dns.psbdx.nativecore.NativeCore.NET_NONE;
        boolean roaming = false;
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkCapabilities caps = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (caps != null) {
            if (caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)
                    || caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET)) {
                type = com.dorsaza.dns.psbdx.nativecore.NativeCore.NET_WIFI;
            } else if (caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR)) {
                type = com.dorsaza.dns.psbdx.nativecore.NativeCore.NET_MOBILE;
                roaming = !caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
            }
        }
        com.dorsaza.dns.psbdx.nativecore.NativeCore.setNetwork(type, roaming);
    }

    /** The uid owning a TCP/UDP connection (API 29+), -1 when unknown. */
    public static int lookupUid(android.net.ConnectivityManager cm, int proto, java.net.InetAddress src, int srcPort,
            java.net.InetAddress dst, int dstPort) {
        if (cm == null || android.os.Build.VERSION.SDK_INT < 29) {
            return -1;
        }
        try {
            return cm.getConnectionOwnerUid(proto, new java.net.InetSocketAddress(src, srcPort),
                    new java.net.InetSocketAddress(dst, dstPort));
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * DNS engine: the offset just past the domain name that starts at pos in the first len bytes of
     * a DNS message (a compression pointer ends the name after its two bytes). Never beyond len.
     */
    public static int skipName(byte[] msg, int pos, int len) {
        while (pos < len) {
            int labelLen = msg[pos] & 0xFF;
            if (labelLen == 0) {
                return pos + 1;
            }
            if ((labelLen & 0xC0) == 0xC0) {
                return Math.min(pos + 2, len);
            }
            pos += labelLen + 1;
        }
        return len;
    }

    /** The uid owning a connection (Android 10+), or -1 when it can't be found. */
    public static int findUid(Context context, int protocol, String localAddress, int localPort,
                              String remoteAddress, int remotePort) {
        if (android.os.Build.VERSION.SDK_INT < 29) return -1;
        try {
            android.net.ConnectivityManager cm = context.getSystemService(android.net.ConnectivityManager.class);
            return cm.getConnectionOwnerUid(protocol,
                    new java.net.InetSocketAddress(localAddress, localPort),
                    new java.net.InetSocketAddress(remoteAddress, remotePort));
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** Offset just past QTYPE and QCLASS of a DNS message's first question, or -1. */
    public static int questionEnd(byte[] msg, int len) {
        if (len < 12) return -1;
        int end = skipName(msg, 12, len) + 4;
        return end <= len ? end : -1;
    }

    /** The IPv4 addresses of a DNS answer's A records, as ints. */
    public static java.util.ArrayList<Integer> toEntries(byte[] msg, int len) {
        java.util.ArrayList<Integer> out = new java.util.ArrayList<>();
        int pos = questionEnd(msg, len);
        if (pos < 0) return out;
        int answers = (msg[6] & 0xFF) << 8 | (msg[7] & 0xFF);
        for (int i = 0; i < answers && pos < len; i++) {
            pos = skipName(msg, pos, len);
            if (pos + 10 > len) break;
            int type = (msg[pos] & 0xFF) << 8 | (msg[pos + 1] & 0xFF);
            int rdLength = (msg[pos + 8] & 0xFF) << 8 | (msg[pos + 9] & 0xFF);
            pos += 10;
            if (type == 1 && rdLength == 4 && pos + 4 <= len) {
                out.add((msg[pos] & 0xFF) << 24 | (msg[pos + 1] & 0xFF) << 16 | (msg[pos + 2] & 0xFF) << 8 | (msg[pos + 3] & 0xFF));
            }
            pos += rdLength;
        }
        return out;
    }
}
