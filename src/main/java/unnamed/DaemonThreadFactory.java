/*
 * Creates daemon threads, so they never keep the process alive. Kind 1 names them udp-relay and
 * every other kind names them web-shield.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

public final class DaemonThreadFactory implements ThreadFactory {
    /**
     * Fixed at construction; it selects only the thread name.
     */
    public final int kind;

    public DaemonThreadFactory(final int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(final Runnable runnable) {
        switch (this.kind) {
            case 1: {
                final Thread thread = new Thread(runnable, "udp-relay");
                thread.setDaemon(true);
                return thread;
            }
            default: {
                final Thread thread = new Thread(runnable, "web-shield");
                thread.setDaemon(true);
                return thread;
            }
        }
    }
}
