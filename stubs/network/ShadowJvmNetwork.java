/*
 * Stand-in for the phone's network (android.net.Network) when the app binds its lookups to it:
 * Robolectric's Network has no resolver behind getAllByName (NoSuchMethodError), so DoH
 * (Prefs.getNetworkClient) and DoT (Prefs.openSocket) failed on the start's Wi-Fi. Names are looked
 * up by the JVM's own resolver (runs point every address at this machine), and sockets come from
 * the JVM's own factory. Registered in the start's @Config and in the tests that need it.
 */
package network;

import android.net.Network;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

@Implements(Network.class)
public class ShadowJvmNetwork extends ShadowNetwork {
    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }

    @Implementation
    @Override
    protected SocketFactory getSocketFactory() {
        return SocketFactory.getDefault();
    }
}
