/*
 * Runs the emoji manager's load inside a named trace section, and only when a manager instance
 * exists.
 */
package unnamed;

import android.os.Trace;

import java.lang.reflect.Method;

public final class EmojiInitTask implements Runnable {
    @Override
    public final void run() {
        // endSection sits in finally so the section opened here is closed even when load throws.
        try {
            Method method = TraceSupport.traceMethod;
            Trace.beginSection("EmojiCompat.EmojiCompatInitializer.run");
            if (EmojiManager.instance != null) {
                EmojiManager.get().load();
            }
        } finally {
            Method method = TraceSupport.traceMethod;
            Trace.endSection();
        }
    }
}
