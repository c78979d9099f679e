package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Row of a custom rule (item_rule): domain, mapping target, enabled switch and delete button.
 * DomainListAdapter fills the views after inflating the row.
 */
public final class RuleViewHolder extends RecyclerView.ViewHolder {
    public TextView domainView;
    public TextView targetView;
    public SwitchCompat enabledSwitch;
    public ImageView deleteButton;

    public RuleViewHolder(View view) {
        super(view);
    }
}
