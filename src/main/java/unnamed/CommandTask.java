package unnamed;

import com.dorsaza.dns.psbdx.ui.TerminalActivity;

import java.io.IOException;
import java.util.List;

/**
 * Runs one terminal command on the terminal's executor and posts its output to the UI thread,
 * then the callback (the next round of a watch) when there is one.
 */
public final class CommandTask implements Runnable {
    public final TerminalActivity activity;
    public final List<String> parts;
    public final CommandCallback callback;
    public final int kind;

    public CommandTask(TerminalActivity activity, List<String> parts, CommandCallback callback, int kind) {
        this.activity = activity;
        this.parts = parts;
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public final void run() {
        String output;
        try {
            output = activity.runCommand(parts);
        } catch (IllegalArgumentException e) {
            // A refused command: the message says why.
            output = e.getMessage();
        } catch (IOException e) {
            output = "Error: " + e.getMessage();
        }
        activity.handler.post(new CommandCallback(activity, 1, output));
        if (callback != null) {
            activity.handler.post(callback);
        }
    }
}
