package unnamed;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

/**
 * Kind 2: withdraws download prompt id, removing its overlay card (ShieldNotifier.activeDialogs)
 * and cancelling its notification 7100 + id % 1000. Posted to the main thread once the answer
 * came or the wait ended.
 */
public final class NotifierTask implements Runnable {
    public final ShieldNotifier notifier;
    public final int id;
    public final int kind;

    public NotifierTask(ShieldNotifier notifier, int id, int kind) {
        this.notifier = notifier;
        this.id = id;
        this.kind = kind;
    }

    @Override
    public void run() {
        dismiss(notifier.appContext, id);
    }

    public static void dismiss(Context context, int id) {
        View card = (View) ShieldNotifier.activeDialogs.remove(id);
        if (card != null) {
            try {
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                wm.removeView(card);
            } catch (RuntimeException ignored) {
            }
        }
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(7100 + id % 1000);
        }
    }
}
