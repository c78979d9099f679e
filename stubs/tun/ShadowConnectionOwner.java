/*
 * Stands in for the kernel's socket table behind ConnectivityManager.getConnectionOwnerUid (which
 * app owns a TCP/UDP connection), which Robolectric does not provide. A test or the start says
 * which uid owns the connections from a local port with own(); other lookups return -1 (unknown,
 * as on a device). Use with @Config(shadows = ShadowConnectionOwner.class).
 */
package tun;

import android.net.ConnectivityManager;

import java.net.InetSocketAddress;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

@Implements(ConnectivityManager.class)
public class ShadowConnectionOwner extends ShadowConnectivityManager {
    private static final ConcurrentHashMap<String, Integer> owners = new ConcurrentHashMap<>();

    /** The connections of protocol proto (OsConstants.IPPROTO_TCP/UDP) from localPort belong to uid. */
    public static void own(int proto, int localPort, int uid) {
        owners.put(proto + "/" + localPort, uid);
    }

    @Implementation
    protected int getConnectionOwnerUid(int protocol, InetSocketAddress local, InetSocketAddress remote) {
        Integer uid = owners.get(protocol + "/" + local.getPort());
        return uid == null ? -1 : uid;
    }
}
