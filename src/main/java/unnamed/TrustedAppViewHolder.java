/*
 * Holds the views of one trusted-app row; the constructor only passes the row view to
 * RecyclerView.ViewHolder, so all four view fields start null and must be assigned before a bind
 * uses them.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Views of one trusted-app row (item_trusted_app); MultiViewAdapter type 3.
 */
public final class TrustedAppViewHolder extends RecyclerView.ViewHolder {
    public ImageView iconView;
    public TextView labelText;
    public TextView packageText;
    public ImageView removeButton;

    public TrustedAppViewHolder(View view) {
        super(view);
    }
}
