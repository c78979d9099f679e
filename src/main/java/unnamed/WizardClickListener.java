/*
 * Runs one wizard action per button, chosen by the kind code given at construction, against the
 * SetupWizardActivity passed in: stepping between panels through its step, panels and showStep,
 * finishing through completeWizard, or opening system screens and permission requests through its
 * launchers.
 */
package unnamed;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.provider.Settings;
import android.view.View;

import com.dorsaza.dns.psbdx.ui.SetupWizardActivity;

/**
 * The wizard's buttons: 0 battery optimisation list, 1 skip, 2 back, 3 next or finish,
 * 4 VPN consent, 5 notification permission, 6 the app's settings (battery), 7 overlay permission.
 */
public final class WizardClickListener implements View.OnClickListener {

    public final SetupWizardActivity wizard;
    public final int kind;

    public WizardClickListener(SetupWizardActivity wizard, int kind) {
        this.wizard = wizard;
        this.kind = kind;
    }

    @Override
    public final void onClick(View v) {
        SetupWizardActivity w = wizard;
        switch (kind) {
            case 0:
                w.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                break;
            case 1:
                SetupWizardActivity.completeWizard(w);
                break;
            case 2:
                // Back on the first panel does nothing, so step never goes below 0.
                if (w.step > 0) w.showStep(w.step - 1);
                break;
            case 3:
                // On the last panel, next finishes the wizard: with 4 panels, step 3 completes it
                // and step 2 shows panel 3; using >= also finishes if step is ever past the end.
                if (w.step >= w.panels.length - 1) {
                    SetupWizardActivity.completeWizard(w);
                } else {
                    w.showStep(w.step + 1);
                }
                break;
            case 4: {
                // VpnService.prepare returns null when consent was already given, so no consent
                // screen is launched and only the shown VPN state is refreshed.
                Intent consent = VpnService.prepare(w);
                if (consent != null) {
                    w.vpnRequestLauncher.launch(consent);
                } else {
                    w.updateVpnState();
                }
                break;
            }
            case 5:
                // The person's answer comes back through the callback registered with
                // notifRequestLauncher, not through this listener.
                w.notifRequestLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                break;
            case 6:
                Prefs.openAppSettings(w);
                break;
            case 7:
                // The package: URI opens the overlay permission page for this app rather than the
                // list of all apps.
                w.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + w.getPackageName())));
                break;
        }
    }
}
