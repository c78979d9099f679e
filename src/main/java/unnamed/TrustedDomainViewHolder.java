package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/** A row of item_trusted_domain: the domain, the vendor badge and the remove button. */
public final class TrustedDomainViewHolder extends RecyclerView.ViewHolder {
    public TextView domainView;
    public TextView badgeView;
    public ImageView removeButton;

    public TrustedDomainViewHolder(View itemView) {
        super(itemView);
    }
}
