/*
 * Submits the terminal input when the keyboard's send action fires or a hardware Enter is pressed,
 * and consumes the event; any other action returns false so default handling applies.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.dorsaza.dns.psbdx.ui.TerminalActivity;

public final class EditorActionHandler implements TextView.OnEditorActionListener {
    public final TerminalActivity activity;

    public EditorActionHandler(TerminalActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Enter counts only on key down, so the key-up of the same press does not submit a second
        // time.
        if (actionId != EditorInfo.IME_ACTION_SEND && (keyEvent == null || keyEvent.getKeyCode() != KeyEvent.KEYCODE_ENTER || keyEvent.getAction() != KeyEvent.ACTION_DOWN)) {
            return false;
        }
        this.activity.submitInput();
        return true;
    }
}
