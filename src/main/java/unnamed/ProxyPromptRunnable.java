package unnamed;

import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.dorsaza.dns.psbdx.R;
import com.dorsaza.dns.psbdx.ui.ConnectionCheckActivity;

/**
 * On the UI thread, after the connection check found the saved proxy not working (mode is the
 * status of ActivityUtils.detectProxyMode): says why and offers to turn the proxy off and check
 * again, to open the proxy app when it is installed, or to close.
 */
public final class ProxyPromptRunnable implements Runnable {
    public final TaskRunnable owner;
    public final int mode;
    public final ProxyConfig config;
    public final int kind;

    public ProxyPromptRunnable(TaskRunnable owner, int mode, ProxyConfig config, int kind) {
        this.owner = owner;
        this.mode = mode;
        this.config = config;
        this.kind = kind;
    }

    @Override
    public final void run() {
        ConnectionCheckActivity activity = (ConnectionCheckActivity) owner.target;
        if (activity.cancelled || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        activity.hideProgress();
        Intent launch = config.packageName != null ? activity.getPackageManager().getLaunchIntentForPackage(config.packageName) : null;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.conn_proxy_prompt_title)
                .setMessage(activity.getString(R.string.conn_proxy_prompt_body, activity.getString(Prefs.getProxyResultString(mode))))
                .setCancelable(false)
                .setPositiveButton(R.string.conn_disable_proxy_check, new DialogClickListener(config, 1, activity))
                .setNegativeButton(android.R.string.cancel, new ConnectionCheckDialogListener(activity, 6));
        if (launch != null) {
            builder.setNeutralButton(R.string.conn_open_proxy_app, new DialogClickListener(launch, 2, activity));
        }
        activity.dialog = builder.create();
        activity.dialog.show();
    }
}
