/*
 * RecyclerView row holder with public slots for a title, subtitle and status, an enable switch,
 * and start, stop and edit buttons. The constructor only passes the view up, so every field stays
 * null until the caller assigns it.
 */
package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

public final class RowViewHolder extends RecyclerView.ViewHolder {
    public TextView titleText;
    public TextView subtitleText;
    public TextView statusText;
    public SwitchCompat enableSwitch;
    public Button startButton;
    public Button stopButton;
    public Button editButton;

    public RowViewHolder(View view) {
        super(view);
    }
}
