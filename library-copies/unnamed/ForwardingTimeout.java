/*
 * Timeout that forwards every overridden call shown here to delegate, so deadlines and timeouts
 * are read from and stored on the delegate's state, not on this object. Methods that return a
 * Timeout pass back the delegate's result rather than this wrapper. delegate is public and
 * mutable, so reassigning it retargets all later calls.
 */
package unnamed;

import java.io.InterruptedIOException;

public final class ForwardingTimeout extends Timeout {
    public Timeout delegate;

    public ForwardingTimeout(Timeout timeout) {
        this.delegate = timeout;
    }

    @Override // unnamed.Timeout
    public final Timeout clearDeadline() {
        return this.delegate.clearDeadline();
    }

    @Override // unnamed.Timeout
    public final Timeout clearTimeout() {
        return this.delegate.clearTimeout();
    }

    @Override // unnamed.Timeout
    public final long getDeadlineNanos() {
        return this.delegate.getDeadlineNanos();
    }

    @Override // unnamed.Timeout
    public final Timeout setDeadlineNanos(long j) {
        return this.delegate.setDeadlineNanos(j);
    }

    @Override // unnamed.Timeout
    public final boolean hasDeadline() {
        return this.delegate.hasDeadline();
    }

    @Override // unnamed.Timeout
    public final void throwIfReached() throws InterruptedIOException {
        this.delegate.throwIfReached();
    }

    @Override // unnamed.Timeout
    public final Timeout setTimeout(long j) {
        return this.delegate.setTimeout(j);
    }
}
