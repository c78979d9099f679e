/*
 * Writes a wizard switch's state into its FilterSource and saves it at once through the given
 * AppDatabase.
 */
package unnamed;

import android.widget.CompoundButton;

import com.dorsaza.dns.psbdx.ui.SetupWizardActivity;

/** A blocklist source's switch in the wizard: stores the source's enabled flag. */
public final class ListCheckListener implements CompoundButton.OnCheckedChangeListener {

    public final SetupWizardActivity wizard;
    public final FilterSource source;
    public final AppDatabase config;

    public ListCheckListener(SetupWizardActivity wizard, FilterSource source, AppDatabase config) {
        this.wizard = wizard;
        this.source = source;
        this.config = config;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        // The flag is set on the shared object before updateSource, so the saved row holds the new
        // value.
        source.enabled = checked;
        config.updateSource(source);
    }
}
