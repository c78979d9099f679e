/*
 * Answers the buttons of the connection check's dialogs for one ConnectionCheckActivity, with the
 * mode fixed at construction choosing the reaction. Depending on mode a click resumes the check,
 * leaves for proxy setup, switches the app to server operation and starts its service, rewrites
 * the upstream resolvers, or closes the screen. Mode 2 only opens a further dialog whose callback
 * is a SwitchRunnable.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dorsaza.dns.psbdx.service.DnsServerService;
import com.dorsaza.dns.psbdx.ui.ConnectionCheckActivity;
import com.dorsaza.dns.psbdx.ui.ProxySetupActivity;

public final class ConnectionCheckDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final ConnectionCheckActivity activity;

    public ConnectionCheckDialogListener(ConnectionCheckActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ConnectionCheckActivity connectionCheckActivity = this.activity;
        // Modes 0 and 3 behave the same; any mode outside 0 to 6 takes the default branch.
        switch (mode) {
            case 0:
                // warningAcknowledged is set before continueCheck so the resumed check sees the
                // warning as already accepted.
                connectionCheckActivity.warningAcknowledged = true;
                ConnectionCheckActivity.continueCheck(connectionCheckActivity);
                return;
            case 1:
                connectionCheckActivity.startActivity(new Intent(connectionCheckActivity, ProxySetupActivity.class));
                // finish follows startActivity, so the check screen is removed once proxy setup
                // opens.
                connectionCheckActivity.finish();
                return;
            case 2:
                Prefs.showCoexistDialog(connectionCheckActivity, new SwitchRunnable(3, this));
                return;
            case 3:
                connectionCheckActivity.warningAcknowledged = true;
                ConnectionCheckActivity.continueCheck(connectionCheckActivity);
                return;
            case 4:
                // apply updates the in-memory preferences at once, so SERVER is already visible to
                // code in this process that reads them when the service starts.
                connectionCheckActivity.getSharedPreferences("dns_prefs", Context.MODE_PRIVATE).edit().putString("operation_mode", "SERVER").apply();
                Intent intent = new Intent(connectionCheckActivity, DnsServerService.class);
                connectionCheckActivity.launchService(1, intent);
                connectionCheckActivity.finish();
                return;
            case 5:
                connectionCheckActivity.proceed();
                return;
            case 6:
                connectionCheckActivity.finish();
                return;
            default:
                // Replaces the upstream settings with plain UDP and two fixed resolvers, then
                // resumes the check. The resolvers come from udp_fallback_primary/secondary when
                // those are set (runs point them at this machine).
                SharedPreferences dnsPrefs = connectionCheckActivity.getSharedPreferences("dns_prefs", Context.MODE_PRIVATE);
                dnsPrefs.edit().putString("upstream_mode", "UDP").putString("upstream_primary", dnsPrefs.getString("udp_fallback_primary", "8.8.8.8")).putString("upstream_secondary", dnsPrefs.getString("udp_fallback_secondary", "8.8.4.4")).apply();
                ConnectionCheckActivity.continueCheck(connectionCheckActivity);
                return;
        }
    }
}
