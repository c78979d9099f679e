/*
 * Watches an input of the proxy setup screen and, after each change made while the activity is not
 * loading, calls stopTestAndDisable on it; the kind value is only stored.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import com.example.ui.ProxySetupActivity;

/** The reduced proxy screen's inputs (kind 6): a user edit resets the test and the switch. */
public final class ValidationTextWatcher implements TextWatcher {
    public final ProxySetupActivity activity;
    public final int kind;

    public ValidationTextWatcher(ProxySetupActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // The activity's own setText calls while it loads saved values also reach this watcher,
        // and this check keeps them from counting as user edits.
        if (!activity.isLoading) {
            ProxySetupActivity.stopTestAndDisable(activity);
        }
    }
}
