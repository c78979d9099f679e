/*
 * Reacts to two firewall switches chosen by kind: kind 0 turns the firewall on or off, and any
 * other kind sets lockdown. Each writes to the "firewall" preferences, then updates the status or
 * applies lockdown.
 */
package unnamed;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.dorsaza.dns.psbdx.R;
import com.dorsaza.dns.psbdx.nativecore.NativeCore;
import com.dorsaza.dns.psbdx.ui.FirewallActivity;

public final class FirewallToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final FirewallActivity activity;

    public FirewallToggleListener(FirewallActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (kind) {
            case 0:
                // setChecked(false) below fires this same listener again; the flag makes that
                // nested call return at once.
                if (!activity.suppressToggle) {
                    // Turning on without the native core is undone and reported, while turning off
                    // is always saved.
                    if (isChecked && !NativeCore.available) {
                        activity.suppressToggle = true;
                        activity.firewallSwitch.setChecked(false);
                        activity.suppressToggle = false;
                        Toast.makeText(activity, R.string.firewall_status_unavailable, Toast.LENGTH_LONG).show();
                    } else {
                        activity.getApplicationContext().getSharedPreferences("firewall", Context.MODE_PRIVATE).edit().putBoolean("enabled", isChecked).apply();
                        FirewallActivity.updateStatus(activity);
                        NetworkUtils.refreshStatus(activity);
                    }
                }
                return;
            default:
                // Any kind other than 0 stores the lockdown state before applyLockdown is called.
                activity.getApplicationContext().getSharedPreferences("firewall", Context.MODE_PRIVATE).edit().putBoolean("lockdown", isChecked).apply();
                NetworkUtils.applyLockdown(activity);
                return;
        }
    }
}
