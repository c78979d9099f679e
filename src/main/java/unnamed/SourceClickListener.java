package unnamed;

import android.view.View;

import com.dorsaza.dns.psbdx.ui.ListDetailActivity;
import com.dorsaza.dns.psbdx.ui.MainActivity;

/**
 * Remote-source row (MultiViewAdapter type 0). Kind 0, the row: opens the list in
 * ListDetailActivity. Kind 1, the delete button: deletes the source, its downloaded and edited
 * files off the main thread, rebuilds the blocklists and reloads the lists (SwitchRunnable 17).
 */
public final class SourceClickListener implements View.OnClickListener, Runnable {
    public final MultiViewAdapter adapter;
    public final FilterSource source;
    public final int kind;
    public MainActivity activity;

    public SourceClickListener(MultiViewAdapter adapter, FilterSource source, int kind) {
        this.adapter = adapter;
        this.source = source;
        this.kind = kind;
    }

    @Override
    public final void onClick(View v) {
        this.activity = (MainActivity) v.getContext();
        switch (kind) {
            case 0:
                ListDetailActivity.open(activity, source);
                return;
            default:
                activity.executor.execute(this);
                return;
        }
    }

    @Override
    public final void run() {
        AppDatabase.getInstance(activity).removeEntry(source);
        BlocklistManager manager = BlocklistManager.getInstance(activity);
        manager.cacheFile(source.url).delete();
        manager.editsFile(source.url).delete();
        manager.scheduleReload();
        activity.mainHandler.post(new SwitchRunnable(17, new ListRemoveCallback(this)));
    }
}
