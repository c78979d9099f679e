/*
 * Singleton bridge to the platform OnBackInvokedDispatcher. createCallback wraps a BackCallback in
 * a CallbackAdapter, and register and unregister cast their untyped arguments. Callers must
 * therefore pass a dispatcher and a callback from createCallback. In register, i is passed as the
 * dispatcher's priority.
 */
package unnamed;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public final class BackCallbackHelper {
    public static final BackCallbackHelper instance = new BackCallbackHelper();

    public final OnBackInvokedCallback createCallback(BackCallback backCallback) {
        return new CallbackAdapter(1, backCallback);
    }

    public final void register(Object obj, int i, Object obj2) {
        ((OnBackInvokedDispatcher) obj).registerOnBackInvokedCallback(i, (OnBackInvokedCallback) obj2);
    }

    public final void unregister(Object obj, Object obj2) {
        ((OnBackInvokedDispatcher) obj).unregisterOnBackInvokedCallback((OnBackInvokedCallback) obj2);
    }
}
