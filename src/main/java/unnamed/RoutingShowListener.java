/*
 * Replaces the positive button's click handling once the dialog is on screen, so a tap writes the
 * split-tunnel choice under the scope's keys from labels, runs the optional callback and closes.
 * The one-element arrays loaded and include are read when the button is tapped, not when the
 * listener is built, so changes made to them after construction are seen.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import java.util.HashSet;

/**
 * Wires the split-tunnel dialog's save button once shown: it stores the mode and both app sets
 * (only after the list loaded, so an early tap cannot wipe them), runs onChanged and closes.
 */
public final class RoutingShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    /**
     * Only loaded[0] is checked; while it is false, a tap just dismisses the dialog.
     */
    public final boolean[] loaded;
    public final AppsAdapter adapter;
    /**
     * include[0] is stored as the scope's include-mode flag.
     */
    public final boolean[] include;
    public final HashSet includedSet;
    public final HashSet excludedSet;
    public final Activity activity;
    public final SplitTunnelLabels labels;
    public final SharedPreferences prefs;
    public final Runnable onChanged;

    public RoutingShowListener(AlertDialog dialog, boolean[] loaded, AppsAdapter adapter, boolean[] include, HashSet includedSet,
            HashSet excludedSet, Activity activity, SplitTunnelLabels labels, SharedPreferences prefs, Runnable onChanged) {
        this.dialog = dialog;
        this.loaded = loaded;
        this.adapter = adapter;
        this.include = include;
        this.includedSet = includedSet;
        this.excludedSet = excludedSet;
        this.activity = activity;
        this.labels = labels;
        this.prefs = prefs;
        this.onChanged = onChanged;
    }

    @Override
    public void onShow(DialogInterface d) {
        // AlertDialog.getButton returns null until the dialog is shown, which is why this wiring
        // waits for onShow.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (loaded[0]) {
                // Both sets are copied before putStringSet, because SharedPreferences must not be
                // handed a set that is later modified; apply writes in the background.
                prefs.edit().putBoolean(labels.includeModeKey, include[0])
                        .putStringSet(labels.includedAppsKey, new HashSet<String>(includedSet))
                        .putStringSet(labels.excludedAppsKey, new HashSet<String>(excludedSet)).apply();
                if (onChanged != null) {
                    onChanged.run();
                }
            }
            // Dismisses in both cases, saved or not.
            dialog.dismiss();
        });
    }
}
