package unnamed;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Gives the SOCKS proxy login to java.net sockets (used by OkHttp's SOCKS proxy path).
 */
public final class ProxyAuthenticator extends Authenticator {
    public final String username;
    public final String password;

    public ProxyAuthenticator(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // Only proxies get the login, never a web server that asks.
        if (getRequestorType() != RequestorType.PROXY && !"SOCKS5".equalsIgnoreCase(getRequestingProtocol())) {
            return null;
        }
        return new PasswordAuthentication(username, password.toCharArray());
    }
}
