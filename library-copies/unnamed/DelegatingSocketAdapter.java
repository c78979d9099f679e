/*
 * Wraps a TLS socket adapter that is built on first use. Each call that picks or configures the
 * application protocol goes through getDelegate, which asks the platform helper whether the socket
 * matches and, if so, creates and caches the real adapter. Until a matching socket arrives,
 * configuration is skipped and the selected protocol is null.
 */
package unnamed;

import java.io.IOException;
import java.util.List;

import javax.net.ssl.SSLSocket;

public final class DelegatingSocketAdapter implements TlsSocketAdapter {
    /**
     * Set once under the lock in getDelegate, then returned for every later socket, matching or
     * not.
     */
    public TlsSocketAdapter delegate;
    public final PlatformSocketHelper platform;

    public DelegatingSocketAdapter(PlatformSocketHelper platform) {
        this.platform = platform;
    }

    @Override
    public final String getSelectedProtocol(SSLSocket sslSocket) throws NoSuchMethodException {
        TlsSocketAdapter delegate = getDelegate(sslSocket);
        if (delegate != null) {
            return delegate.getSelectedProtocol(sslSocket);
        }
        return null;
    }

    @Override
    public final boolean supportsAlpn(SSLSocket sslSocket) {
        // Answers from the platform helper alone, without creating the delegate.
        return this.platform.matchesSocket(sslSocket);
    }

    @Override
    public final boolean isSupported() {
        return true;
    }

    @Override
    public final void configureTls(SSLSocket sslSocket, String hostname, List list) throws IOException, NoSuchMethodException {
        // A null protocol list throws NullPointerException here, before any delegate is created.
        list.getClass();
        TlsSocketAdapter delegate = getDelegate(sslSocket);
        if (delegate != null) {
            delegate.configureTls(sslSocket, hostname, list);
        }
    }

    // Creates the real adapter lazily, once a matching socket is seen
    public final synchronized TlsSocketAdapter getDelegate(SSLSocket sslSocket) throws NoSuchMethodException {
        if (this.delegate == null && this.platform.matchesSocket(sslSocket)) {
            this.delegate = this.platform.createAdapter(sslSocket);
        }
        return this.delegate;
    }
}
