/*
 * Creates threads for an executor, numbering each from a shared counter.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Daemon threads named prefix-1, prefix-2, ... from the given counter. */
public final class NamedThreadFactory implements ThreadFactory {
    public final String prefix;
    /**
     * Passed in, so factories sharing one counter never reuse a number.
     */
    public final AtomicInteger counter;

    public NamedThreadFactory(String prefix, AtomicInteger counter) {
        this.prefix = prefix;
        this.counter = counter;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // incrementAndGet numbers the first thread 1 when the counter starts at 0.
        Thread thread = new Thread(runnable, prefix + "-" + counter.incrementAndGet());
        // Daemon threads don't keep the process alive on their own.
        thread.setDaemon(true);
        return thread;
    }
}
