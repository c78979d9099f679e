/*
 * Stands in for VpnService.protect() of the system VPN (which marks a socket to bypass the tun):
 * on this machine there is no tun to bypass, so every socket counts as protected.
 * Use with ShadowVpnServiceBuilder.
 */
package tun;

import android.net.VpnService;

import java.net.DatagramSocket;
import java.net.Socket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowTunVpnService extends ShadowVpnService {
    @Implementation
    protected boolean protect(int socket) {
        return true;
    }

    @Implementation
    @Override
    protected boolean protect(Socket socket) {
        return true;
    }

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
