/*
 * Backs the firewall screen's RecyclerView with installed apps and their network flags. The
 * activity fills apps, then applyFilter copies the matching AppInfo entries into items, which is
 * the only list that binding and getItemCount use. Each bind reads the package's flag bits through
 * NetworkUtils.getFirewallRule and sets one check box per bit.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.dns.psbdx.R;
import com.dorsaza.dns.psbdx.ui.FirewallActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The firewall's app list: apps holds every installed app with INTERNET, items the ones whose
 * label or package contains the filter text. Each row shows the app's saved flags.
 */
public final class AppListAdapter extends RecyclerView.Adapter<FirewallRuleViewHolder> {
    public final FirewallActivity activity;
    /**
     * Raw list; applyFilter casts each element to AppInfo, so any other object stored here throws
     * ClassCastException there.
     */
    public final ArrayList apps = new ArrayList();
    public final List<AppInfo> items = new ArrayList<>();
    public String filter = "";

    public AppListAdapter(FirewallActivity activity) {
        this.activity = activity;
    }

    public void applyFilter(String filter) {
        // A null filter becomes empty. The untrimmed text is kept, while matching uses a trimmed
        // lower-case copy, so " Chr" matches the label "Chrome".
        this.filter = filter == null ? "" : filter;
        String needle = this.filter.trim().toLowerCase(Locale.ROOT);
        items.clear();
        for (Object o : apps) {
            AppInfo app = (AppInfo) o;
            if (needle.isEmpty() || app.label.toLowerCase(Locale.ROOT).contains(needle)
                    || app.packageName.toLowerCase(Locale.ROOT).contains(needle)) {
                items.add(app);
            }
        }
        // The whole list is redrawn because filtering can change any position.
        notifyDataSetChanged();
    }

    @Override
    public FirewallRuleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_firewall_app, parent, false);
        return new FirewallRuleViewHolder(this, view);
    }

    @Override
    public void onBindViewHolder(FirewallRuleViewHolder holder, int position) {
        AppInfo app = items.get(position);
        // binding keeps the checkbox handler from saving while the saved flags are shown.
        holder.binding = true;
        holder.subtitle = app.packageName;
        holder.label.setText(app.label);
        holder.packageName.setText(app.packageName);
        holder.icon.setImageDrawable(app.icon);
        // Read fresh on every bind: bit 1 is Wi-Fi, 2 mobile, 4 roaming and 8 background.
        int flags = NetworkUtils.getFirewallRule(activity, app.packageName);
        holder.wifiCheckBox.setChecked((flags & 1) != 0);
        holder.mobileCheckBox.setChecked((flags & 2) != 0);
        holder.roamingCheckBox.setChecked((flags & 4) != 0);
        holder.backgroundCheckBox.setChecked((flags & 8) != 0);
        holder.binding = false;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
