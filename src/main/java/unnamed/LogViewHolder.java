package unnamed;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Views of one query-log row (item_dns_log); MultiViewAdapter type 2 fills the fields once in
 * onCreateViewHolder.
 */
public final class LogViewHolder extends RecyclerView.ViewHolder {
    public TextView statusBadge;
    public TextView queryTypeText;
    public TextView latencyText;
    public TextView timeText;
    public TextView domainText;
    public TextView upstreamText;

    public LogViewHolder(View view) {
        super(view);
    }
}
