/*
 * Routes an activity result back to the setup wizard, which rechecks the matching state rather
 * than reading the result object.
 */
package unnamed;

import androidx.activity.result.ActivityResultCallback;

import com.dorsaza.dns.psbdx.ui.SetupWizardActivity;

/** The wizard's activity results: 0 the VPN consent, 1 the notification permission. */
public final class ResultCallback implements ActivityResultCallback {

    public final SetupWizardActivity wizard;
    public final int kind;

    public ResultCallback(SetupWizardActivity wizard, int kind) {
        this.wizard = wizard;
        this.kind = kind;
    }

    @Override
    public final void onActivityResult(Object result) {
        // Any kind other than 0 takes the notification path.
        if (kind == 0) {
            wizard.updateVpnState();
        } else {
            wizard.updateNotifState();
        }
    }
}
