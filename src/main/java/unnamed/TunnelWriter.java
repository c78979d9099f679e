package unnamed;

import java.io.IOException;

/** Writes one whole IP packet into the tun. */
public interface TunnelWriter {
    void writeToTunnel(byte[] data, int length) throws IOException;
}
