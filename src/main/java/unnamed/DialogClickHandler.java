/*
 * One click listener reused for three behaviours chosen by the type field. Type 0 counts taps
 * toward enabling developer options, type 1 opens a picker listing every app in the firewall
 * adapter, and any other type runs an activity action and then dismisses a dialog. The three
 * Object fields are cast differently for each type, so constructor arguments must match the
 * classes that the chosen branch expects.
 */
package unnamed;

import androidx.appcompat.app.AlertDialog;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.dorsaza.dns.psbdx.R;
import com.dorsaza.dns.psbdx.ui.FirewallActivity;
import com.dorsaza.dns.psbdx.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;

public final class DialogClickHandler implements View.OnClickListener {
    public final int type;
    public final Object owner;
    public final Object payload;
    public final Object extra;

    public DialogClickHandler(Object payload, Object extra, Object owner, int type) {
        this.type = type;
        this.owner = owner;
        this.payload = payload;
        this.extra = extra;
    }

    public DialogClickHandler(FirewallActivity activity, String[] labels, Button btnMode) {
        this.type = 1;
        this.owner = activity;
        this.payload = labels;
        this.extra = btnMode;
    }

    @Override
    public final void onClick(View v) {
        int type = this.type;
        Object extra = this.extra;
        Object payload = this.payload;
        Object owner = this.owner;
        switch (type) {
            case 0:
                // Seven taps unlock the developer options
                MainActivity mainActivity = (MainActivity) extra;
                // A one-slot array shared across clicks, so the previous toast can be cancelled
                // before a new one replaces it and toasts do not pile up.
                Toast[] toastContainer = (Toast[]) payload;
                Toast toast = toastContainer[0];
                if (toast != null) {
                    toast.cancel();
                }
                // Once the flag is set, each tap only shows the already-on message.
                if (mainActivity.getSharedPreferences("developer", Context.MODE_PRIVATE).getBoolean("enabled", false)) {
                    toastContainer[0] = Toast.makeText(mainActivity, R.string.dev_already_on, Toast.LENGTH_SHORT);
                } else {
                    CounterHolder counterHolder = (CounterHolder) owner;
                    int count = counterHolder.count;
                    // Count is capped at 7, so tapsLeft never goes below zero.
                    if (count < 7) {
                        count++;
                        counterHolder.count = count;
                    }
                    int tapsLeft = 7 - count;
                    // Example: the third tap makes count 3 and tapsLeft 4, so the countdown toast
                    // appears, while taps one and two return without a toast. The seventh tap
                    // resets the counter, saves the flag and reveals the developer layout.
                    if (tapsLeft == 0) {
                        counterHolder.count = 0;
                        mainActivity.getSharedPreferences("developer", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).apply();
                        View developerLayout = mainActivity.findViewById(R.id.layout_developer);
                        if (developerLayout != null) {
                            developerLayout.setVisibility(mainActivity.getSharedPreferences("developer", Context.MODE_PRIVATE).getBoolean("enabled", false) ? View.VISIBLE : View.GONE);
                        }
                        toastContainer[0] = Toast.makeText(mainActivity, R.string.dev_enabled, Toast.LENGTH_SHORT);
                    } else if (tapsLeft <= 4) {
                        toastContainer[0] = Toast.makeText(mainActivity, mainActivity.getString(R.string.dev_taps_left, tapsLeft), Toast.LENGTH_SHORT);
                    } else {
                        // Returning here skips show(), because the slot still holds the old
                        // cancelled toast, or null on the first taps.
                        return;
                    }
                }
                toastContainer[0].show();
                return;
            case 1:
                FirewallActivity firewallActivity = (FirewallActivity) owner;
                // Copied so the dialog's positions map onto a fixed snapshot of the adapter's
                // items.
                List<AppInfo> apps = firewallActivity.appAdapter.items;
                ArrayList<AppInfo> appList = new ArrayList<>(apps);
                // Index 0 is the all-apps entry, so app i sits at label i + 1.
                String[] labels = new String[appList.size() + 1];
                labels[0] = firewallActivity.getString(R.string.firewall_rule_all_apps);
                for (int idx = 0; idx < appList.size(); idx++) {
                    labels[idx + 1] = appList.get(idx).label;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(firewallActivity);
                DialogClickListener radioListener = new DialogClickListener(this, appList, 4, false);
                builder.setItems(labels, radioListener);
                builder.show();
                return;
            default:
                // This branch expects payload to be an Activity, extra a String and owner the
                // AlertDialog to close after the action.
                ActivityUtils.performAction((Activity) payload, (String) extra);
                ((AlertDialog) owner).dismiss();
                return;
        }
    }
}
