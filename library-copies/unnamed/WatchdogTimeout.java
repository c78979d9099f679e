/*
 * Keeps pending timeouts in one static singly linked list, ordered by due time, behind a sentinel
 * head and guarded by a single ReentrantLock. schedule links this node in and, on first use,
 * starts a daemon watchdog thread. cancel unlinks it. Scheduling a node that is still listed
 * throws.
 */
package unnamed;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/** A timeout kept in a deadline-ordered list that a watchdog thread checks. */
public class WatchdogTimeout extends IoTimeout {
    public static WatchdogTimeout head;
    public static final ReentrantLock lock = new ReentrantLock();
    public static final Condition condition = lock.newCondition();
    public static final long IDLE_TIMEOUT_MILLIS = 60000L;
    public static final long TIMEOUT_THRESHOLD_NANOS = 60000000000L;

    /** True while this timeout is in the watchdog's list. */
    public boolean inWatchList;
    public WatchdogTimeout next;
    public long scheduledTimeoutNanos;

    /** Schedules this timeout on the watchdog's list, starting the watchdog thread if needed. */
    public final void schedule() {
        long timeoutNanos = this.timeoutNanos;
        boolean hasDeadline = this.hasDeadline;
        // With no timeout and no deadline there is nothing to watch, so the node is never listed
        // and a later cancel returns false.
        if (timeoutNanos == 0 && !hasDeadline) {
            return;
        }
        lock.lock();
        try {
            if (inWatchList) {
                throw new IllegalStateException("Unbalanced enter/exit");
            }
            inWatchList = true;
            if (head == null) {
                // The sentinel and the thread are created together, so a non-null head also marks
                // that the thread was started.
                head = new WatchdogTimeout();
                Thread watchdog = new WatchdogThread("Okio Watchdog");
                watchdog.setDaemon(true);
                watchdog.start();
            }
            long startNanos = System.nanoTime();
            if (timeoutNanos != 0 && hasDeadline) {
                // Takes the earlier of timeout and deadline; a 5 s timeout with a deadline 3 s
                // away gives start + 3 s.
                this.scheduledTimeoutNanos = startNanos + Math.min(timeoutNanos, this.deadlineNanoTime() - startNanos);
            } else if (timeoutNanos != 0) {
                this.scheduledTimeoutNanos = startNanos + timeoutNanos;
            } else if (hasDeadline) {
                this.scheduledTimeoutNanos = this.deadlineNanoTime();
            } else {
                throw new AssertionError();
            }
            // Entries are compared as offsets from one start time, a subtraction that stays
            // correct if nanoTime values wrap.
            long remainingNanos = this.scheduledTimeoutNanos - startNanos;
            WatchdogTimeout prev = head;
            while (true) {
                // Stops at the first node due strictly later, so equal due times keep insertion
                // order.
                if (prev.next == null || remainingNanos < prev.next.scheduledTimeoutNanos - startNanos) {
                    this.next = prev.next;
                    prev.next = this;
                    break;
                } else {
                    prev = prev.next;
                }
            }
            // Only a new earliest entry changes when the watchdog must wake, so only then is it
            // signalled.
            if (prev == head) {
                condition.signal();
            }
        } finally {
            lock.unlock();
        }
    }

    /** Returns true if the timeout occurred. */
    public final boolean cancel() {
        lock.lock();
        try {
            WatchdogTimeout prev;
            if (!this.inWatchList) return false;
            this.inWatchList = false;
            for (prev = head; prev != null; prev = prev.next) {
                if (prev.next == this) {
                    prev.next = this.next;
                    this.next = null;
                    return false;
                }
            }
            // Still flagged as listed but no longer linked, so this is reported as a timeout that
            // occurred.
            return true;
        } finally {
            lock.unlock();
        }
    }

    /** Invoked when the timeout elapses. */
    public void timedOut() {
    }
}
