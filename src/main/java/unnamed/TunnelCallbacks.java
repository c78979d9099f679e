/*
 * Bridges a tunnel engine to DnsVpnService. Packets are written to the service's tunnel output
 * stream, tunnel up and down events are posted to the service's main handler as status tasks, and
 * DNS queries are passed to the service's query handler, whose answer is returned.
 */
package unnamed;

import com.dorsaza.dns.psbdx.service.DnsVpnService;

import java.io.FileOutputStream;
import java.io.IOException;

public final class TunnelCallbacks implements TunnelWriter, TunnelListener {
    public final int kind;
    public final DnsVpnService service;

    public TunnelCallbacks(DnsVpnService svc, int kind) {
        this.kind = kind;
        this.service = svc;
    }

    /**
     * Both branches behave the same. A null tunOutput means the tunnel is closed, so the data
     * is dropped with a warning and nothing is thrown.
     */
    public void writeToTunnel(byte[] data, int length) throws IOException {
        switch (this.kind) {
            case 1:
                // Read once into a local so the null check and the write use the same stream;
                // synchronizing on it serializes writers that share that stream.
                FileOutputStream out = this.service.tunOutput;
                if (out != null) {
                    synchronized (out) {
                        out.write(data, 0, length);
                    }
                } else {
                    Logger.warn("tunnel closed");
                }
                break;
            default:
                FileOutputStream stream = this.service.tunOutput;
                if (stream != null) {
                    synchronized (stream) {
                        stream.write(data, 0, length);
                    }
                } else {
                    Logger.warn("tunnel closed");
                }
                break;
        }
    }

    @Override
    public void onTunnelUp() {
        DnsVpnService svc = this.service;
        // Posted rather than run inline, so the status update runs on the handler's thread instead
        // of the tunnel's callback thread.
        svc.mainHandler.post(new VpnStatusTask(svc, true, 0));
    }

    @Override
    public void onTunnelDown() {
        DnsVpnService svc = this.service;
        svc.mainHandler.post(new VpnStatusTask(svc, false, 0));
    }

    @Override
    public byte[] forwardDnsQuery(byte[] queryPayload, int payloadLength, String destinationIp, int destinationUdpPort, String sourceIp, int sourceUdpPort) {
        // Answered by the service's DnsQueryHandler, which takes the client (source) first.
        return this.service.queryHandler.resolve(queryPayload, payloadLength, sourceIp, sourceUdpPort, destinationIp, destinationUdpPort);
    }
}
