/*
 * Exposes a BaseActivity's view-model store, saved-state registry and lifecycle through the three
 * provider interfaces by reading them from the activity on each call. It also holds a Handler
 * bound to the constructing thread's looper and a new HostFragmentManager.
 */
package unnamed;

import android.os.Handler;

public final class ActivityDelegate implements ViewModelStoreProvider, LifecycleProvider, SavedStateProvider {

    public final BaseActivity activity;
    public final BaseActivity owner;
    public final Handler handler;
    public final HostFragmentManager store;

    public ActivityDelegate(BaseActivity activity) {
        this.activity = activity;
        Handler handler = new Handler();
        this.store = new HostFragmentManager();
        this.owner = activity;
        this.handler = handler;
    }

    @Override
    public final ModelStore getViewModelStore() {
        // Read from the activity's holder on every call rather than cached, so the cast to
        // ModelStore also runs on every call.
        return (ModelStore) this.activity.modelStoreHolder.value;
    }

    @Override
    public final StateRegistry getSavedStateRegistry() {
        return this.activity.getStateRegistry();
    }

    @Override
    public final androidx.lifecycle.a getLifecycle() {
        return this.activity.lifecycle;
    }
}
