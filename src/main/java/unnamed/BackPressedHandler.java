package unnamed;

import androidx.activity.OnBackPressedCallback;

import com.dorsaza.dns.psbdx.ui.SetupWizardActivity;

/** Back in the wizard goes to the previous step, and leaves the wizard from the first one. */
public final class BackPressedHandler extends OnBackPressedCallback {

    public final SetupWizardActivity wizard;

    public BackPressedHandler(SetupWizardActivity wizard) {
        super(true);
        this.wizard = wizard;
    }

    @Override
    public final void handleOnBackPressed() {
        if (wizard.step > 0) {
            wizard.showStep(wizard.step - 1);
        } else {
            wizard.finish();
        }
    }
}
