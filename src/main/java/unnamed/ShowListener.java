package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

/**
 * Wires the unsupported-Android dialog once shown: app info (positive) and the battery
 * optimisation list (neutral) open their settings screens, store the acknowledgement when the
 * box is ticked, and close the dialog.
 */
public final class ShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final SharedPreferences prefs;
    public final CheckBox dontShow;
    public final Activity activity;

    public ShowListener(AlertDialog dialog, SharedPreferences prefs, CheckBox dontShow, Activity activity) {
        this.dialog = dialog;
        this.prefs = prefs;
        this.dontShow = dontShow;
        this.activity = activity;
    }

    @Override
    public void onShow(DialogInterface d) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            Prefs.saveUnsupportedAck(prefs, dontShow.isChecked());
            Prefs.openAppSettings(activity);
            dialog.dismiss();
        });
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> {
            Prefs.saveUnsupportedAck(prefs, dontShow.isChecked());
            try {
                activity.startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
            } catch (RuntimeException e) {
                Prefs.openAppSettings(activity);
            }
            dialog.dismiss();
        });
    }
}
