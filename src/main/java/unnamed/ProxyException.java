package unnamed;

import java.io.IOException;

/**
 * A SOCKS5 proxy failure. code: 1 unreachable, 2 timeout, 3 not a SOCKS5 proxy, 4 login needed,
 * 5 login refused, 6 target unreachable through the proxy, 7 protocol error.
 */
public final class ProxyException extends IOException {
    public final int code;

    public ProxyException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }
}
