package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/** The views of one item_vpn_profile row; MultiViewAdapter fills the fields after inflating. */
public final class ProfileViewHolder extends RecyclerView.ViewHolder {
    public TextView nameText;
    public TextView typeBadge;
    public TextView serverText;
    public RadioButton activeRadio;
    public Button deleteButton;

    public ProfileViewHolder(View view) {
        super(view);
    }
}
