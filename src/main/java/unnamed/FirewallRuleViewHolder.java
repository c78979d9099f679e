/*
 * Holds the views of one row in the app list: icon, label, package name, four rule checkboxes and
 * an advanced row. One CheckedChangeHandler, created with mode 0 and this holder, receives the
 * changes of all four checkboxes.
 */
package unnamed;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.dns.psbdx.R;

public final class FirewallRuleViewHolder extends RecyclerView.ViewHolder {
    public final AppListAdapter adapter;
    public final View advancedRow;
    public final CheckBox backgroundCheckBox;
    public final ImageView icon;
    public final TextView label;
    public final CheckBox mobileCheckBox;
    public final TextView packageName;
    public final CheckBox roamingCheckBox;
    public String subtitle;
    public final CheckBox wifiCheckBox;
    public boolean binding;

    /**
     * findViewById returns null when the row layout lacks an id, which would make the listener
     * calls below throw NullPointerException.
     */
    public FirewallRuleViewHolder(AppListAdapter adapter, View view) {
        super(view);
        this.adapter = adapter;
        this.icon = view.findViewById(R.id.iv_fw_icon);
        this.label = view.findViewById(R.id.tv_fw_label);
        this.packageName = view.findViewById(R.id.tv_fw_package);
        this.wifiCheckBox = view.findViewById(R.id.cb_fw_wifi);
        this.mobileCheckBox = view.findViewById(R.id.cb_fw_mobile);
        this.roamingCheckBox = view.findViewById(R.id.cb_fw_roaming);
        this.backgroundCheckBox = view.findViewById(R.id.cb_fw_background);
        this.advancedRow = view.findViewById(R.id.row_fw_advanced);
        // Attached once in the constructor, so checkbox states set later while binding a row also
        // fire this handler.
        CheckedChangeHandler handler = new CheckedChangeHandler(0, this);
        this.wifiCheckBox.setOnCheckedChangeListener(handler);
        this.mobileCheckBox.setOnCheckedChangeListener(handler);
        this.roamingCheckBox.setOnCheckedChangeListener(handler);
        this.backgroundCheckBox.setOnCheckedChangeListener(handler);
    }
}
