package unnamed;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.RejectedExecutionException;

/**
 * Kind 5: the web shield's accept loop. Each accepted socket is matched to the ConnectionRequest
 * registered under its client port by MultiTypeWrapper.openProxySocket and handed to
 * WebShieldProxy.handleClient on the proxy's executor (BackgroundTask2's default case).
 */
public final class AcceptRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public AcceptRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        WebShieldProxy proxy = (WebShieldProxy) this.target;
        while (!proxy.closed) {
            Socket sock;
            try {
                sock = proxy.serverSocket.accept();
            } catch (IOException e) {
                if (proxy.closed || proxy.serverSocket.isClosed()) {
                    return;
                }
                continue;
            }
            // The accepted socket's remote port is the local port the client bound before
            // connecting, which is the key of its request.
            ConnectionRequest request = proxy.pendingTokens.remove(sock.getPort());
            if (request == null) {
                closeQuietly(sock);
                continue;
            }
            try {
                proxy.executor.execute(new BackgroundTask2(proxy, sock, request, 6));
            } catch (RejectedExecutionException e) {
                closeQuietly(sock);
            }
        }
    }

    public static void closeQuietly(Socket sock) {
        try {
            sock.close();
        } catch (IOException ignored) {
        }
    }
}
