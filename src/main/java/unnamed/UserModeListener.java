package unnamed;

import android.content.Context;
import android.widget.RadioGroup;

import com.dorsaza.dns.psbdx.R;

/**
 * Radio groups: 1 the proxy setup's app choice, 2 the wizard's DNS provider (a DoH preset), 3 the standard or advanced user mode.
 */
public final class UserModeListener implements RadioGroup.OnCheckedChangeListener {

    public final int kind;
    public final Object target;

    public UserModeListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (kind) {
            case 1: {
                // A user pick of another proxy app invalidates the last test and switches a saved
                // proxy off, then shows the new app's hint, guide and open button.
                com.dorsaza.dns.psbdx.ui.ProxySetupActivity activity = (com.dorsaza.dns.psbdx.ui.ProxySetupActivity) target;
                if (!activity.updatingUi) {
                    com.dorsaza.dns.psbdx.ui.ProxySetupActivity.disableProxyAndSave(activity);
                    activity.updateSelectedApp();
                    activity.updateVpnWarning();
                }
                break;
            }
            case 2: {
                Context context = (Context) target;
                String url = checkedId == R.id.rb_wizard_dns_adguard ? "https://dns.adguard-dns.com/dns-query"
                        : checkedId == R.id.rb_wizard_dns_google ? "https://dns.google/dns-query"
                        : "https://cloudflare-dns.com/dns-query";
                context.getSharedPreferences("dns_prefs", Context.MODE_PRIVATE).edit()
                        .putString("upstream_mode", "DOH").putString("doh_url", url).apply();
                break;
            }
            case 3: {
                Context context = (Context) target;
                context.getApplicationContext().getSharedPreferences("ui_prefs", Context.MODE_PRIVATE).edit()
                        .putString("user_mode", checkedId == R.id.rb_user_mode_advanced ? "advanced" : "standard")
                        .apply();
                break;
            }
        }
    }
}
