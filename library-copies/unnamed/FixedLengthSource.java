package unnamed;

import java.io.IOException;
import java.net.ProtocolException;

/** A source that reads a fixed number of bytes from another source. */
public final class FixedLengthSource extends ForwardingSource {

    public final Connection connection2;
    public long bytesRemaining;

    public FixedLengthSource(Connection connection, long bytesRemaining) {
        super(connection);
        this.connection2 = connection;
        this.bytesRemaining = bytesRemaining;
        // A zero-length body releases the connection at once, because no read will ever reach
        // zero.
        if (bytesRemaining == 0L) {
            releaseConnection();
        }
    }

    @Override
    public final long read(long byteCount, Buffer sink) {
        if (this.closed) {
            Check.fail("closed");
            return 0L;
        }
        long bytesRemaining = this.bytesRemaining;
        if (bytesRemaining == 0L) {
            return -1L;
        }
        // Each read asks for at most the bytes asked for and never more than are left.
        long bytesRead = super.read(Math.min(bytesRemaining, byteCount), sink);
        // If the stream ends before the declared length, the connection takes no new exchanges and
        // is released, and the read fails.
        if (bytesRead == -1L) {
            this.connection2.activeConnection.markNoNewExchanges();
            ProtocolException protocolException = new ProtocolException("unexpected end of stream");
            releaseConnection();
            throw sneakyThrow(protocolException);
        } else {
            this.bytesRemaining -= bytesRead;
            if (this.bytesRemaining == 0L) {
                releaseConnection();
            }

            return bytesRead;
        }
    }

    @Override
    public final void close() {
        if (this.closed) return;
        // Unread bytes are discarded, with 100 passed to Util.discard. If that fails, the
        // connection is not reused.
        if (this.bytesRemaining != 0L) {
            boolean discarded = false;
            try {
                discarded = Util.discard(this, 100);
            } catch (Exception e) {
                // An IOException while discarding counts as a failed discard.
                if (!(e instanceof IOException)) {
                    throw sneakyThrow(e);
                }
            }
            if (!discarded) {
                this.connection2.activeConnection.markNoNewExchanges();
                releaseConnection();
            }
        }
        // This is set last, so a second close does nothing.
        this.closed = true;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
