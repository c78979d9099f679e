/*
 * Performs one of two status updates chosen by kind. Kind 0 refreshes a running DnsVpnService's
 * status text and notification 1001, picking the proxy-down string when flag is true. Every other
 * kind treats target as a SwitchRunnable whose target is a UiTask, stores flag as that activity's
 * isOnline, shows or hides the offline banner, and refreshes the connection status.
 */
package unnamed;

import android.app.NotificationManager;
import android.view.View;

import com.dorsaza.dns.psbdx.R;
import com.dorsaza.dns.psbdx.service.DnsVpnService;
import com.dorsaza.dns.psbdx.ui.MainActivity;

public final class VpnStatusTask implements Runnable {

    public final int kind;

    public final Object target;

    public final boolean flag;

    public VpnStatusTask(Object target, boolean flag, int kind) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // When the service's running flag is false, nothing is changed: no profile sync,
                // no status text and no notification.
                if (((DnsVpnService) this.target).running) {
                    ProfileUtils.syncProfile((DnsVpnService) this.target);
                    DnsVpnService dnsVpnService = (DnsVpnService) this.target;
                    int textId = this.flag ? R.string.status_vpn_proxy_down : R.string.status_vpn_proxy_running;
                    String text = dnsVpnService.getString(textId);

                    PrefsHelper.updateStatus(dnsVpnService, text);
                    NotificationManager notificationManager = (NotificationManager) dnsVpnService.getSystemService("notification");
                    if (notificationManager != null) {
                        notificationManager.notify(1001, PrefsHelper.buildNotification(dnsVpnService, text, -1.0d, -1.0d));
                    }

                }
                break;
            default:
                // Skipped when the activity is finishing or destroyed, so a connectivity result
                // that arrives late touches no views.
                if (!((UiTask) ((SwitchRunnable) this.target).target).activity.isFinishing() && !((UiTask) ((SwitchRunnable) this.target).target).activity.isDestroyed()) {
                    ((UiTask) ((SwitchRunnable) this.target).target).activity.isOnline = this.flag;
                    MainActivity mainActivity = ((UiTask) ((SwitchRunnable) this.target).target).activity;
                    View view = mainActivity.offlineBanner;
                    if (view != null) {
                        // The banner is visible only while offline; it is hidden when flag is
                        // true.
                        view.setVisibility(mainActivity.isOnline ? View.GONE : View.VISIBLE);
                    }

                    mainActivity.updateConnectionStatus();
                }
                break;
        }
    }
}
