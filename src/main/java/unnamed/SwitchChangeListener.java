/*
 * Runs on every change of swProxyEnabled, including the change this code makes itself, which is
 * why isLoading guards both the entry and the forced switch-back. An accepted change saves all six
 * proxy fields to "proxy_settings", sets restartPending and refreshes the screen state.
 */
package unnamed;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.dorsaza.dns.psbdx.R;
import com.example.ui.ProxySetupActivity;

/**
 * The reduced proxy screen's enable switch (kind 3): on only after a passed test, with a valid
 * form; off keeps the other saved values.
 */
public final class SwitchChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final ProxySetupActivity activity;
    public final int kind;

    public SwitchChangeListener(ProxySetupActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        // isLoading marks a change made by code rather than by the user; such a change is ignored.
        if (activity.isLoading) {
            return;
        }
        // buildConfig is called only after a passed test. A null result with a passed test means
        // the form is invalid, and no toast is shown in that case.
        ProxyConfig config = checked && activity.testPassed ? activity.buildConfig(true) : null;
        if (checked && config == null) {
            if (!activity.testPassed) {
                Toast.makeText(activity, R.string.proxy_test_first, Toast.LENGTH_SHORT).show();
            }
            // setChecked(false) calls this listener again; isLoading makes that nested call return
            // at once.
            activity.isLoading = true;
            activity.swProxyEnabled.setChecked(false);
            activity.isLoading = false;
            activity.updateProxyState();
            return;
        }
        if (!checked) {
            ProxyConfig saved = ProxyConfig.load(activity);
            // Switching off keeps the saved package, host, port and credentials, and only enabled
            // becomes false.
            config = new ProxyConfig(false, saved.packageName, saved.host, saved.port, saved.username, saved.password);
        }
        activity.getApplicationContext().getSharedPreferences("proxy_settings", Context.MODE_PRIVATE).edit()
                .putBoolean("enabled", config.enabled).putString("package", config.packageName)
                .putString("host", config.host).putInt("port", config.port)
                .putString("username", config.username).putString("password", config.password).apply();
        // The saved settings are not applied here; restartPending records that a restart is still
        // due.
        activity.restartPending = true;
        activity.updateProxyState();
    }
}
