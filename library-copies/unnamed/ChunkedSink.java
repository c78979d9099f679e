/*
 * Frames a body in HTTP/1.1 chunked transfer encoding over the connection's buffered sink. Each
 * write becomes one chunk, and close appends the empty terminating chunk. The timeout forwards to
 * the sink's own timeout until close detaches it.
 */
package unnamed;

public final class ChunkedSink implements Sink {
    public boolean closed;
    public final ForwardingTimeout timeout;
    public final Connection connection;

    public ChunkedSink(Connection connection) {
        this.connection = connection;
        BufferedSink bufferedSink = connection.sink;
        this.timeout = new ForwardingTimeout(bufferedSink.timeout());
    }

    @Override
    public final Timeout timeout() {
        return this.timeout;
    }

    @Override
    public final synchronized void close() {
        if (this.closed) return;
        this.closed = true;
        this.connection.sink.writeUtf8("0\r\n\r\n");
        ForwardingTimeout f = this.timeout;
        Timeout delegate = f.delegate;
        // Swapping in Timeout.NONE and then clearing the old delegate stops later calls on this
        // timeout from reaching the connection, and leaves its sink without a deadline.
        f.delegate = Timeout.NONE;
        delegate.clearDeadline();
        delegate.clearTimeout();
        this.connection.state = 3;
    }

    @Override
    public final synchronized void flush() {
        if (this.closed) return;
        this.connection.sink.flush();
    }

    @Override
    public final void write(long byteCount, Buffer source) {
        BufferedSink chunkedSink = this.connection.sink;
        if (this.closed) {
            Check.illegalState("closed");
            return;
        }
        // A zero-length chunk would mark the end of the body, so an empty write sends nothing.
        if (byteCount == 0) {
            return;
        }
        // The size line is hexadecimal: 26 bytes are framed as "1a", CRLF, the bytes, CRLF.
        chunkedSink.writeHex(byteCount);
        chunkedSink.writeUtf8("\r\n");
        chunkedSink.write(byteCount, source);
        chunkedSink.writeUtf8("\r\n");
    }
}
