package unnamed;

import android.view.View;

import com.dorsaza.dns.psbdx.ui.MainActivity;

public final class LogClickListener implements View.OnClickListener {
    public final int type;
    public final ActivityRef ref;
    public final LogEntry entry;

    public LogClickListener(ActivityRef ref, LogEntry entry, int type) {
        this.type = type;
        this.ref = ref;
        this.entry = entry;
    }

    /**
     * Type 0 adds a BLOCK rule for the entry's domain, and any other type adds a WHITE rule. The
     * third argument is always null.
     */
    @Override
    public final void onClick(View view) {
        String domain;
        switch (this.type) {
            case 0:
                domain = this.entry.domain;
                MainActivity.applyRule(this.ref.activity, domain, "BLOCK", null);
                break;
            default:
                domain = this.entry.domain;
                MainActivity.applyRule(this.ref.activity, domain, "WHITE", null);
        }

    }
}
