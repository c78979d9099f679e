/*
 * Dispatches a tap on a terminal button by the action code set at construction: 0 finishes the
 * activity, 1 calls submitInput, and any other code loads an older command from the activity's
 * history into its input field.
 */
package unnamed;

import android.view.View;

import com.dorsaza.dns.psbdx.ui.TerminalActivity;

/** The terminal's buttons: 0 back, 1 run, 2 previous command. */
public final class TerminalClickListener implements View.OnClickListener {
    public final TerminalActivity activity;
    public final int action;

    public TerminalClickListener(TerminalActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                activity.finish();
                return;
            case 1:
                activity.submitInput();
                return;
            default: {
                // Steps back one command per tap and stays at the oldest one.
                if (activity.history.isEmpty()) {
                    return;
                }
                // With 3 commands and historyIndex 3 or higher, taps show entries 2, 1, 0, then 0
                // again, because the index is capped at the size before it steps back.
                activity.historyIndex = Math.max(0, Math.min(activity.historyIndex, activity.history.size()) - 1);
                String command = activity.history.get(activity.historyIndex);
                activity.inputView.setText(command);
                activity.inputView.setSelection(command.length());
            }
        }
    }
}
