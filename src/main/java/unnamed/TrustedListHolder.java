package unnamed;

import com.dorsaza.dns.psbdx.ui.TrustedListActivity;

/** The trusted-list screen, set as the tag of its two adapters so row buttons reach it. */
public final class TrustedListHolder {
    public final TrustedListActivity activity;

    public TrustedListHolder(TrustedListActivity activity) {
        this.activity = activity;
    }
}
