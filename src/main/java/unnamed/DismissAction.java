/*
 * Reacts to a dialog being dismissed according to kind: kinds 0 and 1 both cast target to
 * TrustedAppPicker and stop its executor when one is set, and any other kind runs target as a
 * Runnable when it isn't null.
 */
package unnamed;

import android.content.DialogInterface;

import java.util.concurrent.ExecutorService;

/** Dismiss listener: shuts down a dialog's executor or runs a callback. */
public final class DismissAction implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object target;

    public DismissAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        switch (kind) {
            case 0 -> {
                ExecutorService executor = ((TrustedAppPicker) target).executor;
                if (executor != null) {
                    // shutdownNow interrupts running tasks and discards queued ones, so the
                    // picker's background work stops with the dialog.
                    executor.shutdownNow();
                }
            }
            case 1 -> {
                ExecutorService executor = ((TrustedAppPicker) target).executor;
                if (executor != null) {
                    executor.shutdownNow();
                }
            }
            default -> {
                Runnable post = (Runnable) target;
                if (post != null) {
                    post.run();
                }
            }
        }
    }
}
