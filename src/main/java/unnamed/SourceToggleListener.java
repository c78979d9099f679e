/*
 * The listener carries its own background step. onCheckedChanged stores the activity from the
 * button's context, then passes this object to the executor, and run() reads that same field, so
 * it must be set before execute. The item's flag is changed in memory first, so the database write
 * picks up the new value.
 */
package unnamed;

import android.content.ContentValues;
import android.widget.CompoundButton;

import com.dorsaza.dns.psbdx.ui.MainActivity;

/**
 * Enable switch of a main-screen row. Kind 1: a remote source (MultiViewAdapter type 0); kind 2:
 * a custom rule (DomainListAdapter type 0). The new state is saved off the main thread, the
 * blocklists are rebuilt, and SwitchRunnable 16 reloads the lists.
 */
public final class SourceToggleListener implements CompoundButton.OnCheckedChangeListener, Runnable {
    public final Object adapter;
    public final Object item;
    public final int kind;
    /**
     * Set on every check change; run() depends on it.
     */
    public MainActivity activity;

    public SourceToggleListener(Object adapter, Object item, int kind) {
        this.adapter = adapter;
        this.item = item;
        this.kind = kind;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The cast assumes the switch lives in a MainActivity.
        this.activity = (MainActivity) buttonView.getContext();
        switch (kind) {
            // Kind 1 is a FilterSource; any other kind is treated as a DnsRule.
            case 1:
                ((FilterSource) item).enabled = isChecked;
                break;
            default:
                ((DnsRule) item).enabled = isChecked;
                break;
        }
        activity.executor.execute(this);
    }

    @Override
    public final void run() {
        AppDatabase config = AppDatabase.getInstance(activity);
        switch (kind) {
            case 1:
                config.updateSource((FilterSource) item);
                break;
            default:
                DnsRule rule = (DnsRule) item;
                // Only the enabled column changes, and the row is chosen by the rule's id.
                ContentValues values = new ContentValues();
                // SQLite has no boolean type, so the flag is stored as 1 or 0.
                values.put("enabled", rule.enabled ? 1 : 0);
                // Holds the AppDatabase instance's lock during the write, so it cannot overlap
                // other code that locks the same object.
                synchronized (config) {
                    config.getWritableDatabase().update("custom_rules", values, "id = ?", new String[]{String.valueOf(rule.id)});
                }
                break;
        }
        // Scheduled only after the write, so the rebuild sees the new state.
        BlocklistManager.getInstance(activity).scheduleReload();
        // Posted to the main handler because the list views may only be touched on the main
        // thread.
        activity.mainHandler.post(new SwitchRunnable(16, new ListChangeCallback(this)));
    }
}
