/*
 * Copies the checkbox state into the app adapter's system-app filter and rebuilds its list.
 */
package unnamed;

import android.widget.CompoundButton;

/** Kind 0: the split-tunnel dialog's "show system apps" box. */
public final class CheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final AppsAdapter adapter;
    public final int kind;

    public CheckedListener(AppsAdapter adapter, int kind) {
        this.adapter = adapter;
        this.kind = kind;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        adapter.showSystemApps = checked;
        // Reloading after the flag is stored lets the rebuilt list follow the new setting.
        adapter.reload();
    }
}
