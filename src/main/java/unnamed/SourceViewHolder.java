/*
 * Holds only view references. The constructor looks nothing up, so all five fields stay null until
 * the adapter assigns them after inflating the row.
 */
package unnamed;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Views of one remote-source row (item_blocklist_source); MultiViewAdapter type 0.
 */
public final class SourceViewHolder extends RecyclerView.ViewHolder {
    public TextView nameText;
    public TextView urlText;
    public TextView statsText;
    public CompoundButton enabledSwitch;
    public View deleteButton;

    public SourceViewHolder(View view) {
        super(view);
    }
}
