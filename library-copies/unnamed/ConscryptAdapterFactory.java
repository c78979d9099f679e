/*
 * Provides TLS socket adapters for Conscrypt: a socket is supported only when
 * ConscryptSupport.available is set and Conscrypt recognizes it, and each request gets a new
 * ConscryptTlsAdapter.
 */
package unnamed;

import javax.net.ssl.SSLSocket;

import org.conscrypt.Conscrypt;

public final class ConscryptAdapterFactory implements PlatformSocketHelper {
    @Override
    public final boolean isSupported(SSLSocket sslSocket) {
        return ConscryptSupport.available && Conscrypt.isConscrypt(sslSocket);
    }

    @Override
    public final TlsSocketAdapter createSocketAdapter(SSLSocket socket) {
        return new ConscryptTlsAdapter();
    }
}
