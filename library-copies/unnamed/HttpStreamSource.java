/*
 * Reads the incoming data of one HTTP/2 stream from a buffer filled elsewhere, blocking on the
 * stream's monitor until bytes arrive, the stream finishes, or it fails. Each read holds the
 * stream lock inside the stream's read timeout, and sends a window update to the peer once enough
 * consumed bytes are unacknowledged. close discards buffered bytes, reports their count to
 * connection-level flow control, wakes waiting readers and lets the stream cancel itself if
 * needed.
 */
package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;

public final class HttpStreamSource implements Source {
    public boolean closed;
    public final long byteCount;
    /**
     * When true, reads never wait for more data and stream errors are not reported; the buffer is
     * drained and then -1 is returned.
     */
    public boolean finished;
    public final Buffer sinkBuffer;
    /**
     * Received bytes not yet handed to callers; read and skipped only while holding the stream's
     * monitor.
     */
    public final Buffer buffer;
    public final Http2Stream stream;

    public HttpStreamSource(Http2Stream stream, long maxByteCount, boolean finished) {
        this.stream = stream;
        this.byteCount = maxByteCount;
        this.finished = finished;
        this.sinkBuffer = new Buffer();
        this.buffer = new Buffer();
    }

    @Override
    public final Timeout timeout() {
        return this.stream.readTimeout;
    }

    @Override
    public final long read(long byteCount, Buffer sink) {
        try {
            sink.getClass();
            while (true) {
                Http2Stream http2Stream = this.stream;
                boolean waited = false;
                IOException errorException = null;
                long result;
                synchronized (http2Stream) {
                    // The timeout covers the whole locked section; the finally block exits it and
                    // throws if it expired, including while waiting.
                    http2Stream.readTimeout.enter();
                    try {
                        int errorCode;
                        synchronized (http2Stream) {
                            errorCode = http2Stream.errorCode;
                        }
                        // An error counts only while the stream isn't finished; its saved
                        // exception is preferred, otherwise one is built from the error code.
                        if (errorCode != 0 && !this.finished) {
                            errorException = http2Stream.errorException;
                            if (errorException == null) {
                                int currentErrorCode;
                                synchronized (http2Stream) {
                                    currentErrorCode = http2Stream.errorCode;
                                }
                                if (currentErrorCode == 0) {
                                    throw null;
                                }
                                errorException = new Http2ErrorException(currentErrorCode);
                            }
                        }
                        if (this.closed) {
                            throw new IOException("stream closed");
                        }
                        Buffer buffer = this.buffer;
                        if (buffer.size > 0) {
                            // Each call returns at most the bytes asked for.
                            long read = buffer.read(Math.min(byteCount, buffer.size), sink);
                            long total = http2Stream.readBytesTotal + read;
                            http2Stream.readBytesTotal = total;
                            // Counts bytes consumed since the last window update; e.g. with a
                            // 65535-byte initial window an update goes out once this reaches
                            // 32767, unless an error is pending, and then the acknowledged mark
                            // catches up to the total.
                            long unacknowledged = total - http2Stream.readBytesAcknowledged;
                            // Acknowledge consumed bytes once half the window has been read
                            if (errorException == null && unacknowledged >= http2Stream.connection.localSettings.getInitialWindowSize() / 2) {
                                http2Stream.connection.writeWindowUpdateLater(http2Stream.id, unacknowledged);
                                http2Stream.readBytesAcknowledged = http2Stream.readBytesTotal;
                            }
                            result = read;
                        } else {
                            if (!this.finished && errorException == null) {
                                try {
                                    // Releases the lock until another thread calls notify; waited
                                    // then makes the loop retry the read from the start.
                                    http2Stream.wait();
                                    waited = true;
                                } catch (InterruptedException ignored) {
                                    // Restores the interrupt flag before reporting the
                                    // interruption as an I/O error.
                                    Thread.currentThread().interrupt();
                                    throw new InterruptedIOException();
                                }
                            }
                            result = -1;
                        }
                    } finally {
                        http2Stream.readTimeout.exitAndThrowIfTimedOut();
                    }
                }
                if (waited) {
                    continue;
                }
                // Buffered data wins over a pending error: bytes are returned first, and the error
                // is thrown only once the buffer is empty.
                if (result != -1) {
                    return result;
                }
                if (errorException != null) {
                    throw errorException;
                }
                return -1L;
            }
        } catch (Throwable thrown) {
            // Lets checked IOExceptions leave read even though it declares none.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final void close() {
        Http2Stream stream = this.stream;
        long skipped;
        synchronized (stream) {
            // Set under the lock so a blocked reader, woken by notifyAll, sees closed and throws.
            this.closed = true;
            Buffer buffer = this.buffer;
            skipped = buffer.size;
            buffer.skip(skipped);
            stream.notifyAll();
        }
        // Discarded bytes were never read by a caller, so their count is handed to the
        // connection's flow control here, outside the stream lock.
        if (skipped > 0L) {
            byte[] emptyBytes = Util.EMPTY_BYTE_ARRAY;
            this.stream.connection.updateConnectionFlowControl(skipped);
        }
        this.stream.cancelStreamIfNecessary();
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
