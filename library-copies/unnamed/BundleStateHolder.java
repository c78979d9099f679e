/*
 * Holds a previously restored Bundle and a lazily created view model whose handles map decides
 * what saveState produces. saveState starts from a fresh Bundle holding a copy of any restored
 * entries; when the handles map is empty it clears the restored flag and returns that copy.
 */
package unnamed;

import android.os.Bundle;

import java.util.Iterator;
import java.util.Map;

public final class BundleStateHolder implements StateProvider {
    public boolean restored;
    public Bundle restoredState;
    public final StateRegistry registry;
    public final LazyValue viewModel;

    public BundleStateHolder(StateRegistry registry, BaseActivity owner) {
        this.registry = registry;
        // The view model is built from the owner only on the first getValue call, so nothing is
        // created until saveState first reads it.
        LazyInitializer initializer = new LazyInitializer(2, owner);
        this.viewModel = new LazyValue(initializer);
    }

    @Override
    public final Bundle saveState() {
        Bundle bundle = new Bundle();
        Bundle restoredState = this.restoredState;
        if (restoredState != null) {
            bundle.putAll(restoredState);
        }
        Iterator iterator = ((HandlesViewModel) viewModel.getValue()).handles.entrySet().iterator();
        if (!iterator.hasNext()) {
            restored = false;
            return bundle;
        }
        Map.Entry entry = (Map.Entry) iterator.next();
        String key = (String) entry.getKey();
        Errors.fail();
        return null;
    }
}
