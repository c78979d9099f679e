/*
 * Declares the operations a TLS socket helper offers: setting up a socket for a host and protocol
 * list, reading the chosen protocol, and checking support.
 */
package unnamed;

import java.io.IOException;
import java.util.List;

import javax.net.ssl.SSLSocket;

public interface TlsSocketAdapter {
    void configureTls(SSLSocket socket, String hostname, List protocols) throws IOException, NoSuchMethodException;

    String getSelectedProtocol(SSLSocket socket) throws NoSuchMethodException;

    boolean supportsAlpn(SSLSocket socket);

    boolean isSupported();
}
