/*
 * Supplies TLS setup through the OpenJSSE security provider. A static check records whether the
 * provider class can be found, and the constructor creates one provider instance. SSL contexts and
 * the default trust manager are both requested from that provider. Protocol configuration does
 * nothing, and no selected protocol is reported.
 */
package unnamed;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.openjsse.net.ssl.OpenJSSE;

/** TLS platform backed by the OpenJSSE provider. */
public final class OpenJsseTlsPlatform extends TlsPlatform {
    public static final boolean openJsseAvailable;

    public final Provider provider;

    static {
        boolean available;
        try {
            // Passing false checks only that the class can be found through NetworkUtils' class
            // loader, without running its static initializer.
            Class.forName("org.openjsse.net.ssl.OpenJSSE", false,
                    NetworkUtils.class.getClassLoader());
            available = true;
        } catch (ClassNotFoundException notAvailable) {
            available = false;
        }
        openJsseAvailable = available;
    }

    public OpenJsseTlsPlatform() {
        this.provider = new OpenJSSE();
    }

    @Override
    public final void configureProtocols(SSLSocket sslSocket,
                                   String hostname,
                                   List protocols) {
    }

    @Override
    public final String selectedProtocol(SSLSocket sslSocket) {
        return null;
    }

    @Override
    public final SSLContext newSslContext()
            throws NoSuchAlgorithmException {
        // The context is requested for TLSv1.3 from this provider; if the provider lacks it,
        // NoSuchAlgorithmException reaches the caller.
        SSLContext context = SSLContext.getInstance("TLSv1.3", this.provider);
        return context;
    }

    @Override
    public final X509TrustManager platformTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm(), this.provider);
            // A null KeyStore makes the factory use its default trust source.
            factory.init((KeyStore) null);
            TrustManager[] managers = factory.getTrustManagers();
            // Exactly one X509TrustManager is accepted. Any other result, such as two managers or
            // one that is not X509, throws IllegalStateException listing them.
            if (managers.length == 1 && managers[0] instanceof X509TrustManager) {
                return (X509TrustManager) managers[0];
            }
            String errorMessage = "Unexpected default trust managers: "
                    + Arrays.toString(managers);
            throw new IllegalStateException(errorMessage);
        } catch (GeneralSecurityException e) {
            // Security failures are rethrown unchanged, as checked exceptions that the method does
            // not declare.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
