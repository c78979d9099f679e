/*
 * Handles the proxy setup screen's buttons, plus the two follow-up steps that must run later or on
 * another thread. One class serves as both listener and Runnable. onClick either acts at once or
 * schedules this same object: restart posts it after a delay on the main looper, and test starts
 * it on a new worker thread. run() then continues according to action. The test path hands its
 * outcome back as a fresh instance with action 6, whose value field carries the detectProxyMode
 * status to the UI thread.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.dorsaza.dns.psbdx.R;
import com.dorsaza.dns.psbdx.ui.ConnectionCheckActivity;
import com.dorsaza.dns.psbdx.ui.VpnServersActivity;
import com.example.ui.ProxySetupActivity;

/**
 * The reduced proxy screen's buttons: 0 restart now, 1 back, 2 VPN settings, 3 open the proxy
 * app, 4 subscriptions, 5 test. As a Runnable: 0 opens the connection check, 5 runs the test off
 * the main thread with config, 6 shows its result (value).
 */
public final class ProxyClickListener implements View.OnClickListener, Runnable {
    public final ProxySetupActivity activity;
    public final int action;
    /**
     * Used only by the action-6 instance: it holds the status from detectProxyMode and is set
     * before that instance is posted.
     */
    public int value;
    /**
     * Set on the UI thread just before the worker thread starts; Thread.start makes this write
     * visible to run() on the worker.
     */
    public ProxyConfig config;

    public ProxyClickListener(ProxySetupActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                // Restart clears the pending flag and stops the services first. It then posts this
                // object with an 800 ms delay, so run() case 0 opens the connection check after
                // the stop requests have gone out. The screen finishes right away.
                activity.restartPending = false;
                PrefsHelper.stopService(activity);
                new Handler(Looper.getMainLooper()).postDelayed(this, 800L);
                activity.finish();
                return;
            case 1:
                activity.finish();
                return;
            case 2:
                try {
                    activity.startActivity(new Intent("android.settings.VPN_SETTINGS"));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, R.string.proxy_vpn_settings_failed, Toast.LENGTH_LONG).show();
                }
                return;
            case 3: {
                AppOption option = activity.getSelectedOption();
                // Every missing link (no selection, no proxy app, no installed package, or no
                // launch intent) ends in the same short toast.
                String packageName = option != null && option.proxyApp != null ? ActivityUtils.findInstalledPackage(activity, option.proxyApp) : null;
                Intent launch = packageName != null ? activity.getPackageManager().getLaunchIntentForPackage(packageName) : null;
                if (launch == null) {
                    Toast.makeText(activity, R.string.proxy_open_failed, Toast.LENGTH_SHORT).show();
                } else {
                    activity.startActivity(launch);
                }
                return;
            }
            case 4:
                activity.startActivity(new Intent(activity, VpnServersActivity.class));
                return;
            default:
                // Every action not listed above, the test button included, lands here. A null
                // config stops the test before any UI changes.
                config = activity.buildConfig(activity.swProxyEnabled.isChecked());
                if (config == null) {
                    return;
                }
                // The button stays disabled until the action-6 runnable enables it again, so a
                // second test cannot be started while one runs.
                activity.btnTestProxy.setEnabled(false);
                activity.pbTest.setVisibility(View.VISIBLE);
                activity.tvTestResult.setTextColor(activity.getResources().getColor(R.color.text_secondary));
                activity.tvTestResult.setText(R.string.proxy_testing);
                new Thread(this, "dorsaza-proxy-test").start();
        }
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                activity.startActivity(new Intent(activity, ConnectionCheckActivity.class));
                return;
            case 6: {
                // The result can arrive after the screen has closed; in that case nothing is
                // touched.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                // Pass or fail depends only on the result code of value, while the full value
                // still picks the message text.
                boolean passed = ErrorCodes.resultCodeOf(value) == 0;
                activity.testPassed = passed;
                activity.btnTestProxy.setEnabled(true);
                activity.pbTest.setVisibility(View.GONE);
                activity.tvTestResult.setTextColor(activity.getResources().getColor(passed ? R.color.colorAllowed : R.color.colorBlocked));
                activity.tvTestResult.setText(Prefs.getProxyResultString(value));
                return;
            }
            default: {
                // Runs on the worker thread. The blocking detectProxyMode call happens here, and a
                // separate action-6 instance carries the result to the UI thread.
                ProxyClickListener result = new ProxyClickListener(activity, 6);
                result.value = ActivityUtils.detectProxyMode(activity, config);
                activity.runOnUiThread(result);
            }
        }
    }
}
