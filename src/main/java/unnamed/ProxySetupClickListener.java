/*
 * Handles the proxy setup screen's buttons, chosen by an action code. The codes apply the settings
 * and close, close, open the system VPN settings, open the split-tunnel dialog, launch the
 * selected proxy app, or open the VPN server list. Any other code tests the proxy on a background
 * thread. Each branch works through the owning activity's fields and helpers.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.dorsaza.dns.psbdx.R;
import com.dorsaza.dns.psbdx.ui.ProxySetupActivity;
import com.dorsaza.dns.psbdx.ui.VpnServersActivity;

public final class ProxySetupClickListener implements View.OnClickListener {
    public final int action;
    public final ProxySetupActivity activity;

    public ProxySetupClickListener(ProxySetupActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0: {
                // The follow-up task is posted to the main looper 800 ms ahead, so it is queued
                // independently of the finish() call below that closes this screen.
                ActivityUtils.applyProxySettings(this.activity);

                (new Handler(Looper.getMainLooper())).postDelayed(new SwitchRunnable(23, this.activity), 800L);
                this.activity.finish();
                break;
            }
            case 1: {
                this.activity.finish();
                break;
            }
            case 2: {
                try {
                    // Devices without a VPN settings screen throw ActivityNotFoundException, which
                    // shows a long toast instead of crashing.
                    this.activity.startActivity(new Intent("android.settings.VPN_SETTINGS"));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, R.string.proxy_vpn_settings_failed,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 3: {
                // The split-tunnel dialog uses the proxy scope, and SwitchRunnable code 24
                // receives this listener.
                Prefs.showSplitTunnelDialog(this.activity, this.activity.dnsPrefs,
                        this.activity.backgroundExecutor, SplitTunnelLabels.PROXY,
                        new SwitchRunnable(24, this));
                break;
            }
            case 4: {
                ProxyApp app;
                AppOption selection = this.activity.getSelectedOption();
                // Any missing link ends with a null intent and the open-failed toast: no
                // selection, no proxy app, no installed package, or no launch intent.
                String packageName = selection != null && (app = selection.proxyApp) != null
                        ? ActivityUtils.findInstalledPackage(this.activity, app) : null;
                Intent launchIntent = packageName != null
                        ? this.activity.getPackageManager().getLaunchIntentForPackage(packageName) : null;

                if (launchIntent == null) {
                    Toast.makeText(activity, R.string.proxy_open_failed,
                            Toast.LENGTH_SHORT).show();
                } else {

                    this.activity.startActivity(launchIntent);
                }
                break;
            }
            case 5: {
                this.activity.startActivity(new Intent(activity, VpnServersActivity.class));
                break;
            }
            default: {
                // A null config ends the click without starting a test.
                ProxyConfig config = this.activity.buildProxyConfig(this.activity.enabledSwitch.isChecked());
                if (config != null) {
                    ProxyConfig proxyInfo = config.toProxyInfo();
                    AppOption selection = this.activity.getSelectedOption();
                    ProxyApp app;
                    // Without a selected proxy app, the result is labeled with the short
                    // custom-app string.
                    String appLabel = selection != null && (app = selection.proxyApp) != null ? app.label :
                            this.activity.getString(R.string.proxy_app_custom_short);

                    // The button is disabled and progress is shown before the test thread starts,
                    // so the button takes no further taps while the test runs. The test itself
                    // runs in BackgroundTask2 with code 3.
                    this.activity.testButton.setEnabled(false);
                    this.activity.testProgress.setVisibility(View.VISIBLE);
                    this.activity.testResultView.setTextColor(this.activity.getResources().getColor(R.color.text_secondary));
                    this.activity.testResultView.setText(R.string.proxy_testing);

                    (new Thread(new BackgroundTask2( this.activity,
                            proxyInfo, appLabel, 3), "dorsaza-proxy-test")).start();
                }
            }
        }

    }
}
