/*
 * Picks one small click action by kind and casts target to what that action needs.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;

import com.dorsaza.dns.psbdx.ui.SplashActivity;

/** Small click actions: 5 dismisses a dialog (tour skip), 7 leaves the splash at once. */
public final class ClickListener implements View.OnClickListener {

    public final int kind;
    /**
     * A Dialog for kind 5 and a SplashActivity for kind 7; a mismatch throws ClassCastException on
     * click.
     */
    public final Object target;

    public ClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        // Any other kind does nothing.
        switch (kind) {
            case 5:
                ((Dialog) target).dismiss();
                break;
            case 7:
                SplashActivity.navigateNext((SplashActivity) target);
                break;
        }
    }
}
