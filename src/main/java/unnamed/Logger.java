package unnamed;

import android.util.Log;

/** Log lines of the VPN engine, under the tag "DnsVpn". */
public final class Logger {
    public static void warn(String message) {
        Log.w("DnsVpn", message);
    }
}
