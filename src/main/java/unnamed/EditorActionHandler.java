package unnamed;

import android.view.KeyEvent;
import android.widget.TextView;

import com.dorsaza.dns.psbdx.ui.TerminalActivity;

public final class EditorActionHandler implements TextView.OnEditorActionListener {
    public final TerminalActivity activity;

    public EditorActionHandler(TerminalActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // 4 = IME send action, 66 = Enter key, 0 = key down
        if (actionId != 4 && (keyEvent == null || keyEvent.getKeyCode() != 66 || keyEvent.getAction() != 0)) {
            return false;
        }
        this.activity.submitInput();
        return true;
    }
}
