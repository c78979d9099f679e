package unnamed;

import android.widget.Toast;

import com.dorsaza.dns.psbdx.R;
import com.dorsaza.dns.psbdx.ui.ListDetailActivity;

/**
 * Result of saving a list's edits (TaskRunnable 18), on the main thread. Kind 1: saved, so the
 * block tables are rebuilt and the list shown again. Kind 0: the save failed; the screen goes back
 * to the edits on disk.
 */
public final class EditResultTask implements Runnable {
    public final TaskRunnable task;
    public final int kind;

    public EditResultTask(TaskRunnable task, int kind) {
        this.task = task;
        this.kind = kind;
    }

    @Override
    public final void run() {
        ListDetailActivity activity = (ListDetailActivity) task.target;
        activity.pendingApply = false;
        if (kind == 1) {
            BlocklistManager.getInstance(activity).scheduleReload();
        } else {
            Toast.makeText(activity, R.string.list_detail_save_failed, Toast.LENGTH_LONG).show();
        }
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            ListDetailActivity.resetList(activity);
        }
    }
}
