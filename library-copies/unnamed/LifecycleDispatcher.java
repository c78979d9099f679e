/*
 * Counts onStart calls. When the count reaches 1 on the first run, it sends ON_RESUME through the
 * registry, which is also what getLifecycle returns. After the first run, reaching 1 instead
 * removes pauseRunnable from handler. One shared INSTANCE is built when the class loads.
 */
package unnamed;

import android.os.Handler;

public final class LifecycleDispatcher implements LifecycleOwner {
    public int startedCount;
    public int resumedCount;
    public boolean firstRun = true;
    public boolean paused = true;
    public final androidx.lifecycle.a registry;
    public final DelayedAction pauseRunnable;
    public final MultiTypeWrapper resumeRunnable;
    public Handler handler;

    public static final LifecycleDispatcher INSTANCE = new LifecycleDispatcher();

    public LifecycleDispatcher() {
        this.registry = new androidx.lifecycle.a(this);
        this.pauseRunnable = new DelayedAction(8, this);
        this.resumeRunnable = new MultiTypeWrapper(28, this);
    }

    public final void onStart() {
        this.resumedCount++;
        if (resumedCount == 1) {
            if (firstRun) {
                registry.d(LifecycleEvent.ON_RESUME);
                firstRun = false;
            } else {
                handler.removeCallbacks(pauseRunnable);
            }
        }
    }

    @Override
    public final androidx.lifecycle.a getLifecycle() {
        return this.registry;
    }
}
