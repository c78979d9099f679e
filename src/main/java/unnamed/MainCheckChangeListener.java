/*
 * Handles the switches by action code. Codes 0 and 2, and any other code, save the checked state
 * under cache_enabled, auto_start_on_boot and server_listen_all_interfaces respectively. Code 1
 * passes the state to ActivityUtils.applyToggle.
 */
package unnamed;

import android.widget.CompoundButton;

import com.dorsaza.dns.psbdx.ui.MainActivity;

/** Listener for the main screen's option switches. */
public final class MainCheckChangeListener implements CompoundButton.OnCheckedChangeListener {
        public final int action;
        public final MainActivity activity;

        public MainCheckChangeListener(MainActivity activity, int action) {
            this.action = action;
            this.activity = activity;
        }

        @Override
        public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (this.action) {
                case 0:
                    // apply() writes asynchronously, so the value changes in memory at once but
                    // may reach disk later.
                    this.activity.prefs.edit().putBoolean("cache_enabled", isChecked).apply();
                    break;
                case 1:
                    ActivityUtils.applyToggle(this.activity, isChecked);
                    break;

                case 2:
                    this.activity.prefs.edit().putBoolean("auto_start_on_boot", isChecked).apply();
                    return;

                default:
                    this.activity.prefs.edit().putBoolean("server_listen_all_interfaces", isChecked).apply();
                    return;
            }
        }
    }
