package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The response direction of a relayed web-shield connection: pipes upstream to client. When
 * recording, the head of the first response read after each newly recorded request is appended
 * to that request's entry. The client socket is closed when upstream ends, which also ends the
 * request direction.
 */
public final class BackRelayTask implements Runnable {
    public final WebShieldProxy proxy;
    public final Socket upstream;
    public final Socket client;
    public final boolean record;
    public final TrafficEntry[] slot;

    public BackRelayTask(WebShieldProxy proxy, Socket upstream, Socket client, boolean record,
            TrafficEntry[] slot) {
        this.proxy = proxy;
        this.upstream = upstream;
        this.client = client;
        this.record = record;
        this.slot = slot;
    }

    @Override
    public void run() {
        TrafficEntry answered = null;
        try {
            InputStream in = upstream.getInputStream();
            OutputStream out = client.getOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) >= 0) {
                if (record) {
                    TrafficEntry entry;
                    synchronized (slot) {
                        entry = slot[0];
                    }
                    if (entry != null && entry != answered && n > 0) {
                        answered = entry;
                        int end = AllowListStore.findHeaderEnd(buf, n);
                        int len = Math.min(end > 0 ? end : n, 2048);
                        entry.payload = entry.payload.concat(
                                MultiTypeWrapper.toPrintableString(buf, len));
                    }
                }
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }
}
