/*
 * Forwards a long press on a log row to MainActivity with the activity held by the adapter's
 * listener and this row's entry.
 */
package unnamed;

import android.view.View;

import com.dorsaza.dns.psbdx.ui.MainActivity;

public final class ItemLongClickListener implements View.OnLongClickListener {
    public final MultiViewAdapter adapter;
    public final LogEntry entry;

    public ItemLongClickListener(MultiViewAdapter adapter, LogEntry entry) {
        this.adapter = adapter;
        this.entry = entry;
    }

    @Override
    public final boolean onLongClick(View view) {
        // The cast expects an ActivityRef; with no listener the press isn't consumed and false is
        // returned.
        ActivityRef host = (ActivityRef) adapter.listener;
        if (host != null) {
            MainActivity.onLogEntryLongClick(host.activity, entry);
            return true;
        }
        return false;
    }
}
