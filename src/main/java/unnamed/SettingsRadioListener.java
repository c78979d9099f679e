/*
 * Stores radio-group choices from the settings screen and updates the matching parts of
 * MainActivity. One class serves four groups, and the section number given at construction picks
 * the branch. Each branch maps the checked button id to a fixed string and writes it with apply().
 * Three branches write to activity.prefs, while the theme branch writes to a separate "ui_prefs"
 * file. The mode and upstream branches also show or hide the related settings views, and the
 * upstream branch refreshes the activity's upstream label afterward.
 */
package unnamed;

import android.view.View;
import android.widget.RadioGroup;

import com.dorsaza.dns.psbdx.R;
import com.dorsaza.dns.psbdx.ui.MainActivity;

public final class SettingsRadioListener implements RadioGroup.OnCheckedChangeListener {
    // Selects which settings group this listener handles
    public final int section;
    public final MainActivity activity;

    public SettingsRadioListener(MainActivity activity, int section) {
        this.section = section;
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        // Section 0 is the block action, 1 is the theme and 2 is the operation mode; any other
        // value, including negative numbers, is treated as the upstream choice.
        switch (section) {
            case 0:
                // Any id other than the NXDOMAIN button stores "ZERO_IP".
                activity.prefs.edit().putString("block_action", checkedId == R.id.rb_block_nxdomain ? "NXDOMAIN" : "ZERO_IP").apply();
                return;
            case 1:
                // An unknown id falls through to "system".
                String selectedTheme = checkedId == R.id.rb_theme_light
                        ? "light"
                        : checkedId == R.id.rb_theme_dark ? "dark" : "system";
                // Writes and applies the theme only when it differs from the current one, so
                // re-checking the already selected button does nothing.
                if (!selectedTheme.equals(AppUiUtils.getAppTheme(activity))) {
                    // The theme is read back through AppUiUtils.getAppTheme, so it goes to the
                    // application-level "ui_prefs" file rather than activity.prefs.
                    activity.getApplicationContext().getSharedPreferences("ui_prefs", MainActivity.MODE_PRIVATE)
                            .edit()
                            .putString("app_theme", selectedTheme)
                            .apply();
                    AppUiUtils.applyTheme(selectedTheme);
                }
                return;
            case 2:
                // Only the server button selects SERVER; any other id stores VPN and hides the
                // server settings.
                if (checkedId == R.id.rb_mode_server) {
                    activity.prefs.edit().putString("operation_mode", "SERVER").apply();
                    activity.serverSettingsView.setVisibility(View.VISIBLE);
                } else {
                    activity.prefs.edit().putString("operation_mode", "VPN").apply();
                    activity.serverSettingsView.setVisibility(View.GONE);
                }
                return;
            default:
                // DOT and UDP each need a match; every other id, including an unknown one, selects
                // DOH. Exactly one of the three settings views is left visible.
                if (checkedId == R.id.rb_upstream_dot) {
                    activity.prefs.edit().putString("upstream_mode", "DOT").apply();
                    activity.dohSettingsView.setVisibility(View.GONE);
                    activity.dotSettingsView.setVisibility(View.VISIBLE);
                    activity.udpSettingsView.setVisibility(View.GONE);
                } else if (checkedId == R.id.rb_upstream_udp) {
                    activity.prefs.edit().putString("upstream_mode", "UDP").apply();
                    activity.dohSettingsView.setVisibility(View.GONE);
                    activity.dotSettingsView.setVisibility(View.GONE);
                    activity.udpSettingsView.setVisibility(View.VISIBLE);
                } else {
                    activity.prefs.edit().putString("upstream_mode", "DOH").apply();
                    activity.dohSettingsView.setVisibility(View.VISIBLE);
                    activity.dotSettingsView.setVisibility(View.GONE);
                    activity.udpSettingsView.setVisibility(View.GONE);
                }
                // Runs after the preference write, so the label can read the newly stored mode.
                activity.refreshUpstreamLabel();
                return;
        }
    }
}
