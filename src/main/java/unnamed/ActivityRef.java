package unnamed;

import com.dorsaza.dns.psbdx.ui.MainActivity;

/** The main screen as a listener target (adapters, update check); kind 2 allows, other kinds block. */
public final class ActivityRef {
    public final MainActivity activity;
    public final int kind;

    public ActivityRef(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }
}
