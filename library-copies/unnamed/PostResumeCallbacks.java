/*
 * Per-activity callbacks registered by LifecycleCallbacks.onActivityPreCreated. Post-started
 * increments the shared startedCount. When the count reaches 1 while paused is set, it dispatches
 * ON_START and clears paused, which undoes the stop state. Post-resumed forwards to
 * dispatcher.onStart.
 */
package unnamed;

import android.app.Activity;

public final class PostResumeCallbacks extends ActivityLifecycleAdapter {
    final LifecycleDispatcher dispatcher;

    public PostResumeCallbacks(LifecycleDispatcher lifecycleDispatcher) {
        this.dispatcher = lifecycleDispatcher;
    }

    @Override // unnamed.ActivityLifecycleAdapter
    public void onActivityPostResumed(Activity activity) {
        this.dispatcher.onStart();
    }

    @Override // unnamed.ActivityLifecycleAdapter
    public void onActivityPostStarted(Activity activity) {
        LifecycleDispatcher lifecycleDispatcher = this.dispatcher;
        lifecycleDispatcher.startedCount++;
        if (lifecycleDispatcher.startedCount == 1 && lifecycleDispatcher.paused) {
            lifecycleDispatcher.registry.handleLifecycleEvent(LifecycleEvent.ON_START);
            lifecycleDispatcher.paused = false;
        }
    }
}
