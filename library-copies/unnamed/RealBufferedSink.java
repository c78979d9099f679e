/*
 * Buffers writes in an in-memory Buffer and passes them on to a wrapped Sink. Each write method
 * first rejects use after close, appends to the buffer, then calls emitCompleteSegments. That call
 * forwards all buffered bytes except those in a tail segment that can still take more. flush
 * forwards everything and then flushes the sink. close forwards the remaining bytes, closes the
 * sink, marks this object closed and rethrows the first failure.
 */
package unnamed;

import java.nio.ByteBuffer;

public final class RealBufferedSink implements BufferedSink {
    public final Sink sink;
    public final Buffer buffer = new Buffer();
    /**
     * Set only by close; once true, every write method, flush and emitCompleteSegments go to
     * Check.fail.
     */
    public boolean closed;

    public RealBufferedSink(final Sink sink) {
        this.sink = sink;
    }

    @Override
    public final Timeout timeout() {
        return this.sink.timeout();
    }

    @Override
    public final BufferedSink writeDecimalLong(final long longValue) {
        if (this.closed) {
            // If Check.fail returns, the method returns null instead of this sink, so a chained
            // call would not get a usable object.
            Check.fail("closed");
            return null;
        }
        this.buffer.writeDecimalLong(longValue);
        return this.emitCompleteSegments();
    }

    @Override
    public final void close() {
        final Sink sink = this.sink;
        if (this.closed) {
            return;
        }
        // The first failure is kept so that the sink is still closed after a failed final write,
        // and a later close error cannot replace it.
        Throwable error = null;
        try {
            final Buffer buffer = this.buffer;
            final long size = buffer.size;
            if (size > 0L) {
                sink.write2(size, buffer);
            }
        } catch (final Throwable t) {
            error = t;
        }
        try {
            sink.close();
        } catch (final Throwable t) {
            if (error == null) {
                error = t;
            }
        }
        // Marked closed even when a step failed, so a second close returns at once without
        // touching the sink again.
        this.closed = true;
        if (error != null) {
            throw sneakyThrow(error);
        }
    }

    @Override
    public final void flush() {
        if (this.closed) {
            Check.fail("closed");
            return;
        }
        final Buffer buffer = this.buffer;
        final long size = buffer.size;
        if (size > 0L) {
            this.sink.write2(size, buffer);
        }
        // Buffered bytes go out before the sink's own flush so that the flush covers them.
        this.sink.flush();
    }

    @Override
    public final void write2(final long byteCount, final Buffer source) {
        if (this.closed) {
            Check.fail("closed");
            return;
        }
        this.buffer.write2(byteCount, source);
        this.emitCompleteSegments();
    }

    @Override
    public final boolean isOpen() {
        return !this.closed;
    }

    @Override
    public final BufferedSink writeUtf8(final String s) {
        if (this.closed) {
            Check.fail("closed");
            return null;
        }
        this.buffer.writeUtf8(s);
        return this.emitCompleteSegments();
    }

    @Override
    public final BufferedSink writeAll(final TrieEntry trieEntry) {
        if (this.closed) {
            Check.fail("closed");
            return null;
        }
        // The whole entry, size() bytes of it, is copied into the buffer before emitting.
        trieEntry.writeTo(this.buffer, trieEntry.size());
        return this.emitCompleteSegments();
    }

    public final BufferedSink emitCompleteSegments() {
        if (this.closed) {
            Check.fail("closed");
            return null;
        }
        final Buffer buffer = this.buffer;
        final long size = buffer.size;
        long byteCount = 0L;
        computeCount: {
            if (size != 0L) {
                final Segment head = buffer.head;
                final Segment prev = head.prev;
                boolean writable;
                // The tail segment can still take data when its position is below 8192 and this
                // buffer owns it; otherwise every buffered byte is sent.
                if (prev.position < 8192 && prev.owner) {
                    writable = true;
                }
                else {
                    writable = false;
                }
                byteCount = size;
                if (!writable) {
                    break computeCount;
                }
                // keep the bytes of a tail segment that can still take more data
                byteCount = size - (prev.position - prev.start);
            }
        }
        // Example: 10000 bytes buffered with a writable tail whose position minus start is 1808
        // gives byteCount 8192, and the 1808 bytes stay buffered; an empty buffer gives 0 and
        // nothing is written.
        if (byteCount > 0L) {
            this.sink.write2(byteCount, this.buffer);
        }
        return this;
    }

    @Override
    public final String toString() {
        return "buffer(" + this.sink + ')';
    }

    @Override
    public final int write(final ByteBuffer byteBuffer) {
        if (this.closed) {
            Check.fail("closed");
            return 0;
        }
        // Returns the count the buffer reported, not how many bytes reached the sink.
        final int write = this.buffer.write(byteBuffer);
        this.emitCompleteSegments();
        return write;
    }

    @Override
    public final BufferedSink writeByte(final int b) {
        if (this.closed) {
            Check.fail("closed");
            return null;
        }
        this.buffer.writeByte(b);
        return this.emitCompleteSegments();
    }

    @Override
    public final BufferedSink writeInt(final int i) {
        if (this.closed) {
            Check.fail("closed");
            return null;
        }
        this.buffer.writeInt(i);
        return this.emitCompleteSegments();
    }

    @Override
    public final BufferedSink write(final byte[] array) {
        if (this.closed) {
            Check.fail("closed");
            return null;
        }
        this.buffer.write(array, array.length);
        return this.emitCompleteSegments();
    }

    @Override
    public final BufferedSink writeShort(final int s) {
        if (this.closed) {
            Check.fail("closed");
            return null;
        }
        this.buffer.writeShort(s);
        return this.emitCompleteSegments();
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // Never returns normally; the RuntimeException return type only lets callers write throw
        // sneakyThrow(error) as a statement.
        throw (T) thrown;
    }
}
