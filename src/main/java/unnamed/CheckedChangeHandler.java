/*
 * One checked-change listener class shared by several switches: kind picks the branch, and target
 * is cast to the matching type. Kind 0 expects FirewallRuleViewHolder, 1 ProxySetupActivity, 2
 * SetupWizardActivity, and any other an Activity; a mismatched target fails the cast. Kind 0 packs
 * four checkboxes into flag bits and saves a per-package firewall rule. Kind 1 writes the proxy
 * settings to "proxy_settings" and marks a restart pending, and flips the switch back when
 * enabling is refused. Kind 2 and the default pass the new state to ActivityUtils.applyToggle.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.dorsaza.dns.psbdx.R;
import com.dorsaza.dns.psbdx.ui.FirewallActivity;
import com.dorsaza.dns.psbdx.ui.ProxySetupActivity;
import com.dorsaza.dns.psbdx.ui.SetupWizardActivity;

public final class CheckedChangeHandler implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final Object target;

    public CheckedChangeHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (this.kind) {
            case 0:
                FirewallRuleViewHolder firewallRuleViewHolder = (FirewallRuleViewHolder) target;
                // Nothing is saved while binding is set, or when there is no package name to key
                // the rule on.
                if (!firewallRuleViewHolder.binding && firewallRuleViewHolder.subtitle != null) {
                    // Bits: wifi 1, mobile 2, roaming 4, background 8. Example: wifi and roaming
                    // checked gives 5.
                    int flags = 0;
                    if (firewallRuleViewHolder.wifiCheckBox.isChecked()) {
                        flags = 1;
                    }
                    if (firewallRuleViewHolder.mobileCheckBox.isChecked()) {
                        flags |= 2;
                    }
                    if (firewallRuleViewHolder.roamingCheckBox.isChecked()) {
                        flags |= 4;
                    }
                    if (firewallRuleViewHolder.backgroundCheckBox.isChecked()) {
                        flags |= 8;
                    }
                    FirewallActivity firewallActivity = firewallRuleViewHolder.adapter.activity;
                    String packageName = firewallRuleViewHolder.subtitle;
                    NetworkUtils.saveFirewallRule(firewallActivity, packageName, flags);
                    // Rules are flagged as changed only after the new flags are saved.
                    NetworkUtils.markRulesChanged(firewallActivity);
                }
                return;
            case 1:
                ProxySetupActivity proxySetupActivity = (ProxySetupActivity) target;
                // updatingUi is set while the switch is changed from code, so the callback that
                // setChecked(false) triggers is ignored instead of re-entering this branch.
                if (!proxySetupActivity.updatingUi) {
                    if (isChecked) {
                        // Enabling is accepted only after a passed connection test; otherwise a
                        // toast is shown and the switch is turned back off.
                        if (proxySetupActivity.testPassed) {
                            ProxyConfig config = proxySetupActivity.buildProxyConfig(true);
                            // A null config also reverts the switch. Neither early return sets
                            // restartPending.
                            if (config == null) {
                                proxySetupActivity.updatingUi = true;
                                proxySetupActivity.enabledSwitch.setChecked(false);
                                proxySetupActivity.updatingUi = false;
                                proxySetupActivity.updateState();
                                return;
                            } else {
                                // Every field is stored from the built config, with enabled taken
                                // from it.
                                proxySetupActivity.getApplicationContext().getSharedPreferences("proxy_settings", Context.MODE_PRIVATE).edit()
                                        .putBoolean("enabled", config.enabled)
                                        .putString("package", config.packageName)
                                        .putString("host", config.host)
                                        .putInt("port", config.port)
                                        .putString("username", config.username)
                                        .putString("password", config.password)
                                        .apply();
                            }
                        } else {
                            Toast.makeText(proxySetupActivity, R.string.proxy_test_first, Toast.LENGTH_SHORT).show();
                            proxySetupActivity.updatingUi = true;
                            proxySetupActivity.enabledSwitch.setChecked(false);
                            proxySetupActivity.updatingUi = false;
                            proxySetupActivity.updateState();
                            return;
                        }
                    } else {
                        // Turning off keeps the saved values but forces enabled to false.
                        ProxyConfig saved = ProxyConfig.load(proxySetupActivity);
                        String savedPackage = saved.packageName;
                        String savedHost = saved.host;
                        int savedPort = saved.port;
                        String savedUsername = saved.username;
                        String savedPassword = saved.password;
                        String hostValue;
                        if (savedHost == null || savedHost.trim().isEmpty()) {
                            hostValue = "127.0.0.1";
                        } else {
                            hostValue = savedHost.trim();
                        }
                        proxySetupActivity.getApplicationContext().getSharedPreferences("proxy_settings", Context.MODE_PRIVATE).edit()
                                .putBoolean("enabled", false).putString("package", savedPackage).putString("host", hostValue)
                                .putInt("port", savedPort).putString("username", savedUsername)
                                .putString("password", savedPassword).apply();
                    }
                    // Both the enable and disable paths reach here after saving.
                    proxySetupActivity.restartPending = true;
                    proxySetupActivity.updateState();
                }
                return;
            case 2:
                SetupWizardActivity setupWizardActivity = (SetupWizardActivity) target;
                // The toggle is applied before any permission request, whichever way the switch
                // moved.
                ActivityUtils.applyToggle(setupWizardActivity, isChecked);
                // POST_NOTIFICATIONS needs a runtime request only from API 33. It is requested
                // only when switching on and the permission is not granted yet.
                if (isChecked && Build.VERSION.SDK_INT >= 33 && NetworkUtils.checkPermission(setupWizardActivity, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                    setupWizardActivity.notifRequestLauncher.launch("android.permission.POST_NOTIFICATIONS");
                    return;
                }
                return;
            default:
                // Every kind other than 0 to 2 only applies the toggle to the target activity.
                ActivityUtils.applyToggle((Activity) target, isChecked);
                return;
        }
    }
}
