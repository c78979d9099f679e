package unnamed;

import com.dorsaza.dns.psbdx.ui.ListDetailActivity;

/** The list screen whose rule list SwitchRunnable 10 reloads from the first page. */
public final class ListRunnable {
    public final ListDetailActivity activity;

    public ListRunnable(ListDetailActivity activity) {
        this.activity = activity;
    }
}
