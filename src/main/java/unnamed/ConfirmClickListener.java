package unnamed;

import android.content.DialogInterface;

import com.dorsaza.dns.psbdx.ui.ListDetailActivity;

/**
 * Positive button of a confirm dialog. Kind 1 (list screen): drops every edit of the list and saves
 * that (TaskRunnable 18). Kind 2 (main screen, target the MainActivityClickListener): clears the
 * query log off the main thread (SwitchRunnable 15).
 */
public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public ConfirmClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 1: {
                ListDetailActivity activity = (ListDetailActivity) target;
                EditSet edits = activity.ruleSet;
                edits.added.clear();
                edits.removed.clear();
                activity.pendingApply = true;
                activity.executor.execute(new TaskRunnable(activity, 18, edits));
                return;
            }
            default: {
                MainActivityClickListener listener = (MainActivityClickListener) target;
                listener.activity.executor.execute(new SwitchRunnable(15, new CallbackHolder(listener)));
                return;
            }
        }
    }
}
