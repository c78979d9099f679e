/*
 * Stands in for the system side of VpnService.Builder (the VPN settings service that creates the
 * tun), which Robolectric does not provide. Records the builder's settings in a FakeTun, and
 * establish() returns that FakeTun's descriptor. Use with
 * @Config(shadows = {ShadowVpnServiceBuilder.class, ShadowTunVpnService.class}).
 */
package tun;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject
    private VpnService.Builder realBuilder;
    private FakeTun tun;

    private FakeTun tun() {
        if (tun == null) {
            try {
                tun = new FakeTun();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return tun;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        tun().session = session;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        tun().mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        tun().addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        tun().routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        tun().dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        tun().allowedApps.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        tun().disallowedApps.add(packageName);
        return realBuilder;
    }

    /**
     * Ignores blocking, unlike Android's builder, which applies it to the descriptor.
     */
    @Implementation
    protected VpnService.Builder setBlocking(boolean blocking) {
        return realBuilder;
    }

    /**
     * Ignores metered, which Android's builder passes to the system.
     */
    @Implementation
    protected VpnService.Builder setMetered(boolean metered) {
        return realBuilder;
    }

    /**
     * Always returns a descriptor and clears tun, so later settings start a new FakeTun; Android
     * returns null when the app isn't prepared.
     */
    @Implementation
    protected ParcelFileDescriptor establish() {
        FakeTun t = tun();
        tun = null;
        FakeTun.last = t;
        return t.newParcelFileDescriptor();
    }
}
