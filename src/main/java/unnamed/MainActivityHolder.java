package unnamed;

import com.dorsaza.dns.psbdx.ui.MainActivity;

/**
 * The main screen that a remote-source sync reports to; MultiTypeWrapper's StatusCallback methods
 * read it as their target.
 */
public final class MainActivityHolder {
    public final MainActivity activity;

    public MainActivityHolder(MainActivity activity) {
        this.activity = activity;
    }
}
