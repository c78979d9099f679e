/*
 * Runs a cleanup step when a dialog closes; which step is fixed by the kind and target given at
 * construction.
 */
package unnamed;

import android.content.DialogInterface;

import java.util.concurrent.ExecutorService;

/** Kind 0 stops the split-tunnel adapter's icon loading; other kinds run the target Runnable. */
public final class DismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object target;

    public DismissListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Any kind other than 0 with a null target does nothing.
        if (kind == 0) {
            ExecutorService executor = ((AppsAdapter) target).iconExecutor;
            if (executor != null) {
                // shutdownNow interrupts running icon tasks and drops queued ones; a null executor
                // is skipped.
                executor.shutdownNow();
            }
        } else if (target != null) {
            ((Runnable) target).run();
        }
    }
}
