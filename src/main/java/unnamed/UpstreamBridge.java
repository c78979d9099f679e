package unnamed;

import android.net.ConnectivityManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** Set on a PacketRelay when the native firewall judges packets; gives it the owner lookup. */
public final class UpstreamBridge {
    public final ConnectivityManager connectivity;

    public UpstreamBridge(ConnectivityManager connectivity) {
        this.connectivity = connectivity;
    }

    /** The IPv4 address in the 4 bytes at pos. */
    public static InetAddress addressAt(byte[] data, int pos) {
        try {
            return InetAddress.getByAddress(new byte[]{data[pos], data[pos + 1], data[pos + 2], data[pos + 3]});
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
