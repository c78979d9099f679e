package unnamed;

import android.view.View;

import com.dorsaza.dns.psbdx.ui.TerminalActivity;

/** A posted step; kind picks what it does and target is cast to match. */
public final class DelayedAction implements Runnable {
    public final int kind;
    public final Object target;

    public DelayedAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 10:
                // After the output changed: scroll the terminal to its newest line.
                ((TerminalActivity) target).scrollView.fullScroll(View.FOCUS_DOWN);
                return;
        }
    }
}
