/*
 * Holds DnsServerCheck results and rebuilds the text rows from them; items and bestIndex are
 * filled from outside, then notifyChanged redraws.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorsaza.dns.psbdx.R;

import java.util.ArrayList;

/**
 * The DNS server check results: one row per server in the container, the fastest marked; a tap
 * on a reachable row picks that server (ButtonClickListener 0).
 */
public final class ItemHolder {
    public final ActivityRef activity;
    public final ViewGroup container;
    /**
     * A raw list: each element is cast to DnsServerCheck when drawn, so any other type fails there
     * with a ClassCastException.
     */
    public final ArrayList items = new ArrayList();
    /**
     * -1 marks no row as fastest, since no index equals it.
     */
    public int bestIndex = -1;

    public ItemHolder(ActivityRef activity, View container) {
        this.activity = activity;
        this.container = (ViewGroup) container;
    }

    public void notifyChanged() {
        // Each call starts from an empty container, so repeated calls don't duplicate rows.
        container.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            DnsServerCheck server = (DnsServerCheck) items.get(i);
            TextView row = new TextView(container.getContext());
            row.setPadding(0, 12, 0, 12);
            if (server.reachable) {
                // Both row strings take name, ip and latency as format arguments.
                row.setText(container.getContext().getString(i == bestIndex ? R.string.main_server_best : R.string.main_server_row,
                        server.name, server.ip, server.latency));
                row.setOnClickListener(new ButtonClickListener(this, 0, server));
            } else {
                row.setText(container.getContext().getString(R.string.main_server_unreachable, server.name, server.ip));
            }
            container.addView(row);
        }
    }
}
