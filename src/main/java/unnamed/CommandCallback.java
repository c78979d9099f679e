package unnamed;

import com.dorsaza.dns.psbdx.ui.TerminalActivity;

/**
 * Terminal UI-thread steps. Kind 1 prints a command's output (target the terminal, payload the
 * text). Kind 2 schedules the next round of a watch 2 s later (target the watch task, payload the
 * same task), unless the watch was stopped meanwhile.
 */
public final class CommandCallback implements Runnable {
    public final Object target;
    public final int kind;
    public final Object payload;

    public CommandCallback(Object target, int kind, Object payload) {
        this.target = target;
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1: {
                TerminalActivity activity = (TerminalActivity) target;
                if (payload != null && !activity.isDestroyed()) {
                    activity.appendOutput((String) payload);
                }
                return;
            }
            default: {
                BackgroundTask watch = (BackgroundTask) payload;
                TerminalActivity activity = (TerminalActivity) watch.target;
                if (activity.watchTask == watch) {
                    activity.handler.postDelayed(watch, 2000L);
                }
            }
        }
    }
}
