/*
 * Forwards b(long, g8) to the parent's c and returns its result unchanged. If that call throws an
 * IOException, the parent's b.k() runs and then p() runs, and the same exception is rethrown
 * afterwards. p() puts f10.d into the hh that a() returns and moves the parent's state e from 5 to
 * 6.
 */
package unnamed;

import java.io.IOException;

public abstract class mj implements ly {
    public boolean c;
    public final sj d;
    public final hh b;

    public mj(sj it) {
        this.d = it;
        this.b = new hh(it.c.a());
    }

    @Override
    public final f10 a() {
        return this.b;
    }

    @Override
    public long b(long j, g8 buffer) {
        long result;
        sj parent = this.d;
        try {
            result = parent.c.b(j, buffer);
        } catch (Throwable t) {
            if (t instanceof IOException) {
                parent.b.k();
                this.p();
            }
            throw sneakyThrow(t);
        }
        return result;
    }

    // Swaps in the f10.d timeout, clears the old one and moves the state from 5 to 6.
    public final void p() {
        sj parent = this.d;
        int i = parent.e;
        // A call made after state 6 is reached returns at once, so a second failure passes through
        // without error. Any state other than 5 or 6 throws.
        if (i == 6) {
            return;
        }
        if (i != 5) {
            throw new IllegalStateException("state: " + parent.e);
        }
        hh forwarding = this.b;
        f10 previous = forwarding.e;
        forwarding.e = f10.d;
        previous.a();
        previous.b();
        parent.e = 6;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
