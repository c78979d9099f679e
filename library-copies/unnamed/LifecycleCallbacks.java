/*
 * Activity lifecycle callbacks that feed shared counters in a LifecycleDispatcher. Pre-create
 * registers a PostResumeCallbacks on each activity. Pause and stop decrement resumedCount and
 * startedCount. When the last resumed activity pauses, pauseRunnable is posted rather than run.
 * When the last started activity stops while firstRun is set, ON_STOP is dispatched and paused is
 * set, which PostResumeCallbacks checks before emitting ON_START again.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

public final class LifecycleCallbacks extends ActivityLifecycleAdapter {
    final LifecycleDispatcher dispatcher;

    public LifecycleCallbacks(LifecycleDispatcher lifecycleDispatcher) {
        this.dispatcher = lifecycleDispatcher;
    }

    @Override // unnamed.ActivityLifecycleAdapter
    public void onActivityPreCreated(Activity activity, Bundle bundle) {
        LifecycleRegistrar.register(activity, new PostResumeCallbacks(this.dispatcher));
    }

    @Override // unnamed.ActivityLifecycleAdapter
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // Below API 29 the listener is handed to the activity's report fragment, which must
        // already be attached under this tag because its field is set without a null check.
        if (Build.VERSION.SDK_INT < 29) {
            Fragment findFragmentByTag = activity.getFragmentManager().findFragmentByTag("androidx.lifecycle.LifecycleDispatcher.report_fragment_tag");
            ((LifecycleFragment) findFragmentByTag).dispatcher = this.dispatcher.listener;
        }
    }

    @Override // unnamed.ActivityLifecycleAdapter
    public void onActivityPaused(Activity activity) {
        LifecycleDispatcher lifecycleDispatcher = this.dispatcher;
        lifecycleDispatcher.resumedCount--;
        if (lifecycleDispatcher.resumedCount == 0) {
            Handler handler = lifecycleDispatcher.handler;
            // Pausing is deferred by 700 ms instead of being reported at once.
            handler.postDelayed(lifecycleDispatcher.pauseRunnable, 700L);
        }
    }

    @Override // unnamed.ActivityLifecycleAdapter
    public void onActivityStopped(Activity activity) {
        LifecycleDispatcher lifecycleDispatcher = this.dispatcher;
        lifecycleDispatcher.startedCount--;
        if (lifecycleDispatcher.startedCount == 0 && lifecycleDispatcher.firstRun) {
            lifecycleDispatcher.registry.handleLifecycleEvent(LifecycleEvent.ON_STOP);
            lifecycleDispatcher.paused = true;
        }
    }
}
