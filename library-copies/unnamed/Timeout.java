/*
 * Holds an optional absolute deadline and a relative timeout, both in nanoseconds, with setters
 * that return the same instance so calls can be chained. The deadline is a System.nanoTime() value
 * guarded by deadlineSet, and throwIfReached checks thread interruption before it checks that
 * deadline. The timeout is only stored: nothing here compares it to the clock.
 */
package unnamed;

import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;

public class Timeout {
    public static final NoTimeout NONE = new NoTimeout();

    public long deadlineNanos;
    public boolean deadlineSet;
    public long timeoutNanos;

    public Timeout clearDeadline() {
        this.deadlineSet = false;
        return this;
    }

    public Timeout clearTimeout() {
        this.timeoutNanos = 0L;
        return this;
    }

    public long getDeadlineNanos() {
        if (!deadlineSet) {
            Check.illegalState("No deadline");
            return 0;
        }
        return deadlineNanos;
    }

    public Timeout setDeadlineNanos(long deadlineNanos) {
        this.deadlineSet = true;
        this.deadlineNanos = deadlineNanos;
        return  this;
    }

    public boolean hasDeadline() {
        return deadlineSet;
    }

    public void throwIfReached() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("interrupted");
        }

        // Subtracting and testing the sign stays correct even if nanoTime wraps around, and a
        // deadline equal to the current time already counts as reached.
        if (deadlineSet && (deadlineNanos - System.nanoTime()) <= 0L) {
            throw new InterruptedIOException("deadline reached");
        }
    }

    public Timeout setTimeout(long timeoutMillis) {
        TimeUnit unit = TimeUnit.MILLISECONDS;
        if (timeoutMillis < 0) {
            Check.illegalArgument("timeout < 0: ", timeoutMillis);
            return null;
        }

        this.timeoutNanos = unit.toNanos(timeoutMillis);
        return this;
    }
}
