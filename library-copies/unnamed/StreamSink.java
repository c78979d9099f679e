/*
 * Outgoing data sink for one HTTP/2 stream. write buffers bytes in sendBuffer and emits frames
 * once 16384 bytes are held, flush emits everything, and close emits the rest with end-of-stream
 * set. emitFrame is where data leaves: under the stream's lock it waits for flow-control window,
 * reserves bytes, then writes outside the lock. The stream object is the monitor guarding closed,
 * errorCode and the window counters.
 */
package unnamed;

import java.io.InterruptedIOException;

public final class StreamSink implements Sink {
    public boolean closed;
    public final boolean finished;
    public final Buffer sendBuffer;
    public final Http2Stream stream;

    public StreamSink(Http2Stream http2Stream, boolean z) {
        this.stream = http2Stream;
        this.finished = z;
        this.sendBuffer = new Buffer();
    }

    @Override // unnamed.Sink
    public final Timeout timeout() {
        return this.stream.timeout;
    }

    @Override // unnamed.Sink
    public final void close() {
        Http2Stream http2Stream = this.stream;
        boolean z;
        synchronized (http2Stream) {
            // A repeated close returns here without sending anything.
            if (this.closed) {
                return;
            }
            synchronized (http2Stream) {
                // Records whether the stream has no error; only then is an empty end-of-stream
                // frame sent.
                z = http2Stream.errorCode == 0;
            }
        }
        http2Stream = this.stream;
        // When finished is true, close sends no further data, only the flush and clean-up.
        if (!this.finished) {
            // emitFrame(true) sets end-of-stream only on the frame that empties the buffer.
            if (this.sendBuffer.size > 0) {
                while (this.sendBuffer.size > 0) {
                    emitFrame(true);
                }
            } else if (z) {
                // An empty DATA frame with the end flag ends the stream when nothing is buffered.
                http2Stream.writer.data(http2Stream.id, true, null, 0L);
            }
        }
        synchronized (this.stream) {
            this.closed = true;
        }
        this.stream.writer.flush();
        // The writer is flushed before cleanUp so the final frames go out first.
        this.stream.cleanUp();
    }

    @Override // unnamed.Sink
    public final void flush() {
        Http2Stream http2Stream = this.stream;
        synchronized (http2Stream) {
            http2Stream.checkOutputOpen();
        }
        while (this.sendBuffer.size > 0) {
            emitFrame(false);
            this.stream.writer.flush();
        }
    }

    @Override // unnamed.Sink
    public final void write(long j, Buffer buffer) {
        Buffer sendBuffer = this.sendBuffer;
        sendBuffer.write(j, buffer);
        // Sending begins once at least 16384 bytes are buffered, and each emitFrame sends up to
        // the free window, not one frame size. Example: 40000 bytes with a 65535-byte window go
        // out in a single call.
        while (sendBuffer.size >= 16384L) {
            emitFrame(false);
        }
    }

    public final void emitFrame(boolean z) {
        try {
            Http2Stream http2Stream = this.stream;
            long min;
            boolean z2;
            synchronized (http2Stream) {
                http2Stream.timeout.enter();
                try {
                    // Blocks while the window is used up, unless the sink is finished, closed or
                    // the stream has an error. An interrupt restores the thread's flag and
                    // surfaces as InterruptedIOException.
                    while (http2Stream.unacknowledgedBytes >= http2Stream.writeWindow && !this.finished && !this.closed) {
                        int errorCode;
                        synchronized (http2Stream) {
                            errorCode = http2Stream.errorCode;
                        }
                        if (errorCode != 0) {
                            break;
                        }
                        try {
                            http2Stream.wait();
                        } catch (InterruptedException unused) {
                            Thread.currentThread().interrupt();
                            throw new InterruptedIOException();
                        }
                    }
                } finally {
                    // The timeout is entered around the wait so a deadline can end a blocked wait.
                    http2Stream.timeout.exit();
                }
                http2Stream.checkOutputOpen();
                // Example: window 65535, unacknowledged 60000, buffer 10000 sends 5535, and
                // unacknowledgedBytes becomes 65535.
                min = Math.min(http2Stream.writeWindow - http2Stream.unacknowledgedBytes, this.sendBuffer.size);
                http2Stream.unacknowledgedBytes += min;
                // End-of-stream is set only when the caller asks for it and this frame drains the
                // buffer.
                z2 = z && min == this.sendBuffer.size;
            }
            this.stream.timeout.enter();
            try {
                Http2Stream http2Stream2 = this.stream;
                http2Stream2.writer.data(http2Stream2.id, z2, this.sendBuffer, min);
            } finally {
                this.stream.timeout.exit();
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unwrapped, so checked I/O exceptions pass through
            // undeclared.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
