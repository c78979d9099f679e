/*
 * Fills RecyclerView rows for five kinds of data: filter sources, hotspot clients, query log
 * entries, installed package names and connection profiles. The viewType fixed at construction
 * decides the layout and the binding, and the type argument RecyclerView passes is not consulted.
 * onCreateViewHolder inflates a layout and stores its child views in a holder. onBindViewHolder
 * casts items[i], fills those views from it and from extra, and attaches new listener objects that
 * carry this adapter and the row's item. Callers fill items and set extra, then rely on
 * getItemCount, which is the list size for every kind.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.dns.psbdx.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

// One adapter shared by several lists; viewType selects the row layout and how a row is bound.
public final class MultiViewAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Object listener;
    /**
     * Fixed for the adapter's life: 0 is sources, 1 hotspot clients, 2 log entries, 3 package
     * names, and any other value is profiles; every switch in the class keys on it.
     */
    public final int viewType;
    /**
     * Raw list whose elements must be the type the bind branch for viewType casts to:
     * FilterSource, ClientEntry, LogEntry, String or ProfileItem.
     */
    public final ArrayList items;
    // Per-type state: a date format, the hotspot policy, the package manager or the active profile id.
    public Object extra;

    /**
     * Types 1 and 4 leave extra null, so hotspot rows show no alias, limit or block state and
     * profile rows check no radio until a caller sets extra. Type 2 gets a numeric month-day-time
     * format, and every other value, 0 included, gets a format with month name and year.
     */
    public MultiViewAdapter(int viewType) {
        this.viewType = viewType;
        this.items = new ArrayList<>();
        switch (viewType) {
            case 1:
            case 4:
                break;
            case 2:
                extra = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault());
                break;
            default:
                extra = new SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.getDefault());
                break;
        }
    }

    /**
     * Builds the package-name list; the manager stays in extra so bind can look up labels and
     * icons per row.
     */
    public MultiViewAdapter(PackageManager packageManager) {
        this.viewType = 3;
        this.items = new ArrayList<>();
        this.extra = packageManager;
    }

    /**
     * The casts below assume the holder came from onCreateViewHolder on this same adapter, so holder and item
     * types always match viewType.
     */
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder aVH, int i) {
        Object holder;
        switch (viewType) {
            case 0:
                holder = (SourceViewHolder) aVH;
                final FilterSource source = (FilterSource) items.get(i);
                ((SourceViewHolder) holder).nameText.setText(source.name);
                ((SourceViewHolder) holder).urlText.setText(source.url);
                // A lastUpdated of 0 or below reads as never synced; a positive value is taken as
                // epoch milliseconds by Date. The switch below is detached, set and reattached in
                // the same order as the hotspot switch.
                String syncText = source.lastUpdated > 0L
                        ? ((SimpleDateFormat) extra).format(new Date(source.lastUpdated))
                        : ((SourceViewHolder) holder).itemView.getContext().getString(R.string.source_never_synced);
                ((SourceViewHolder) holder).statsText.setText(((SourceViewHolder) holder).itemView.getContext().getString(R.string.source_stats, source.ruleCount, syncText));
                ((SourceViewHolder) holder).enabledSwitch.setOnCheckedChangeListener(null);
                ((SourceViewHolder) holder).enabledSwitch.setChecked(source.enabled);
                ((SourceViewHolder) holder).enabledSwitch.setOnCheckedChangeListener(new SourceToggleListener(this, source, 1));
                ((SourceViewHolder) holder).itemView.setOnClickListener(new SourceClickListener(this, source, 0));
                ((SourceViewHolder) holder).deleteButton.setOnClickListener(new SourceClickListener(this, source, 1));
                break;
            case 1:
                RowViewHolder rowHolder = (RowViewHolder) aVH;
                final ClientEntry client = (ClientEntry) items.get(i);
                // The alias comes from the policy's names map keyed by address, so alias "Laptop"
                // for address A shows "Laptop (A)"; with no alias or no policy only the address is
                // shown.
                String alias = extra != null ? (String) ((BlockPolicy) extra).names.get(client.address) : null;
                rowHolder.titleText.setText(alias != null ? alias + " (" + client.address + ")" : client.address);
                int usage = 0;
                if (extra != null) {
                    BlockPolicy policy = (BlockPolicy) extra;
                    // Keep refreshDailyCounters ahead of the deviceCounters read; a client with no counter
                    // shows 0 queries today.
                    policy.refreshDailyCounters();
                    AtomicInteger counter = (AtomicInteger) policy.deviceCounters.get(client.address);
                    if (counter != null) {
                        usage = counter.get();
                    }
                }
                // Counts are formatted for the default locale, so usage 12 with totals 340 and 25
                // renders as "12 queries today • 340 total • 25 blocked".
                rowHolder.subtitleText.setText(String.format(Locale.getDefault(), "%d queries today • %d total • %d blocked", usage, client.totalQueries, client.blockedQueries));
                // Only a positive limit shows the status line; a missing or zero limit hides it.
                int limit = extra != null && ((BlockPolicy) extra).deviceLimits.get(client.address) != null ? ((Integer) ((BlockPolicy) extra).deviceLimits.get(client.address)).intValue() : 0;
                if (limit > 0) {
                    // The limit is the single argument to the hotspot_daily_limit string, and the
                    // line is made visible again because a recycled row may have been hidden.
                    rowHolder.statusText.setText(rowHolder.itemView.getContext().getString(R.string.hotspot_daily_limit, limit));
                    rowHolder.statusText.setVisibility(View.VISIBLE);
                } else {
                    rowHolder.statusText.setVisibility(View.GONE);
                }
                // Removing the listener before setChecked stops a recycled row from firing the
                // previous client's listener with this client's state; a fresh listener is
                // attached afterwards.
                rowHolder.enableSwitch.setOnCheckedChangeListener(null);
                // Checked only when a policy exists, the address is non-null and the blocked set
                // holds it; a null address is never looked up.
                rowHolder.enableSwitch.setChecked(extra != null && client.address != null && ((BlockPolicy) extra).blockedDevices.contains(client.address));
                rowHolder.enableSwitch.setOnCheckedChangeListener(new DeviceBlockListener(this, client));
                // All three buttons share one listener class and differ only by the action code
                // passed with the client.
                rowHolder.startButton.setOnClickListener(new DeviceRowClickListener(this, client, 0));
                rowHolder.stopButton.setOnClickListener(new DeviceRowClickListener(this, client, 1));
                rowHolder.editButton.setOnClickListener(new DeviceRowClickListener(this, client, 2));
                break;
            case 2:
                LogViewHolder logHolder = (LogViewHolder) aVH;
                final LogEntry entry = (LogEntry) items.get(i);
                logHolder.domainText.setText(entry.domain);
                // A null query type is shown as "A".
                logHolder.queryTypeText.setText(entry.queryType != null ? entry.queryType : "A");
                logHolder.timeText.setText(((SimpleDateFormat) extra).format(new Date(entry.timestamp)));
                logHolder.latencyText.setText(logHolder.itemView.getContext().getString(R.string.latency_ms, entry.responseTimeMs));

                // A null upstream falls back to the log_unknown string and a null client IP to the
                // loopback address, so the line always has both arguments.
                String clientName = entry.upstream != null ? entry.upstream : logHolder.itemView.getContext().getString(R.string.log_unknown);
                String clientIp = entry.clientIp != null ? entry.clientIp : "127.0.0.1";
                logHolder.upstreamText.setText(logHolder.itemView.getContext().getString(R.string.log_upstream_client, clientName, clientIp));

                // A null status counts as ALLOWED. Matching ignores case, so "blocked" gets the
                // blocked colour, while any unlisted value such as "ERROR" gets the allowed
                // colour; the badge text keeps the status exactly as stored.
                String status = entry.status != null ? entry.status : "ALLOWED";
                Context context = logHolder.itemView.getContext();
                logHolder.statusBadge.setText(status);
                if ("BLOCKED".equalsIgnoreCase(status)) {
                    logHolder.statusBadge.setTextColor(context.getColor(R.color.colorBlocked));
                } else if ("CACHED".equalsIgnoreCase(status)) {
                    logHolder.statusBadge.setTextColor(context.getColor(R.color.colorCached));
                } else if ("LOCAL".equalsIgnoreCase(status)) {
                    logHolder.statusBadge.setTextColor(context.getColor(R.color.colorLocal));
                } else {
                    logHolder.statusBadge.setTextColor(context.getColor(R.color.colorAllowed));
                }
                // Tap and long-press both receive the entry; the tap goes through
                // ButtonClickListener with code 5, the same class the package rows use with code
                // 13.
                logHolder.itemView.setOnClickListener(new ButtonClickListener(this, 5, entry));
                logHolder.itemView.setOnLongClickListener(new ItemLongClickListener(this, entry));
                break;
            case 3:
                TrustedAppViewHolder appHolder = (TrustedAppViewHolder) aVH;
                final String packageName = (String) items.get(i);

                appHolder.packageText.setText(packageName);
                // Flags 0 asks getApplicationInfo for no extra data beyond the basic record.
                int n = 0;
                String label = packageName;
                Drawable icon = null;

                // If the package is not installed, NameNotFoundException leaves label as the
                // package name and icon null. The row then shows the package name in both text
                // views and the shield icon.
                try {
                    ApplicationInfo applicationinfo = ((PackageManager) extra)
                            .getApplicationInfo(packageName, n);
                    label = ((PackageManager) extra)
                            .getApplicationLabel(applicationinfo)
                            .toString();
                    icon = ((PackageManager) extra)
                            .getApplicationIcon(applicationinfo);
                } catch (PackageManager.NameNotFoundException e) {}

                appHolder.labelText.setText(label);

                if (icon != null) {
                    appHolder.iconView.setImageDrawable(icon);
                } else {
                    appHolder.iconView.setImageResource(R.drawable.ic_shield);
                }

                appHolder.removeButton.setOnClickListener(new ButtonClickListener(this, 13, packageName));
                break;
            default:
                // Every viewType not handled above, 4 included, binds as a profile row. The server
                // line is host and port, so host h and port 443 show "h:443". The radio is checked
                // only when profile.id equals the String in extra.
                holder = (ProfileViewHolder) aVH;
                final ProfileItem profile = (ProfileItem) items.get(i);
                ((ProfileViewHolder) holder).nameText.setText(profile.name);
                ((ProfileViewHolder) holder).typeBadge.setText(profile.type);
                ((ProfileViewHolder) holder).serverText.setText(String.format(Locale.getDefault(), "%s:%d", profile.host, profile.port));
                ((ProfileViewHolder) holder).activeRadio.setChecked(profile.id.equals((String) extra));
                ((ProfileViewHolder) holder).itemView.setOnClickListener(new ProfileClickListener(this, profile, 0));
                ((ProfileViewHolder) holder).deleteButton.setOnClickListener(new ProfileClickListener(this, profile, 1));
        }
    }

    /**
     * The layout follows viewType, and the type argument is not read. Each branch inflates with
     * attachToRoot false, leaving attachment to RecyclerView, then stores the child views in the
     * holder so binding does no lookups.
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        switch (viewType) {
            case 0:
                View sourceView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_blocklist_source, viewGroup, false);
                SourceViewHolder sourceHolder = new SourceViewHolder(sourceView);
                sourceHolder.nameText = sourceView.findViewById(R.id.tv_source_name);
                sourceHolder.urlText = sourceView.findViewById(R.id.tv_source_url);
                sourceHolder.statsText = sourceView.findViewById(R.id.tv_source_stats);
                sourceHolder.enabledSwitch = sourceView.findViewById(R.id.switch_source_enabled);
                sourceHolder.deleteButton = sourceView.findViewById(R.id.btn_delete_source);
                return sourceHolder;
            case 1:
                View rowView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_hotspot_device, viewGroup, false);
                RowViewHolder rowHolder = new RowViewHolder(rowView);
                rowHolder.titleText = rowView.findViewById(R.id.tv_device_name);
                rowHolder.subtitleText = rowView.findViewById(R.id.tv_device_stats);
                rowHolder.statusText = rowView.findViewById(R.id.tv_device_limit);
                rowHolder.enableSwitch = rowView.findViewById(R.id.switch_device_block);
                // The start button holds the set-limit view and gets dialog action 0 in onBindViewHolder.
                rowHolder.startButton = rowView.findViewById(R.id.btn_device_set_limit);
                // The stop button is wired to the rename view and the edit button to the history
                // view; onBindViewHolder attaches dialog actions 1 and 2 to them.
                rowHolder.stopButton = rowView.findViewById(R.id.btn_device_rename);
                rowHolder.editButton = rowView.findViewById(R.id.btn_device_history);
                return rowHolder;
            case 2:
                View logView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_dns_log, viewGroup, false);
                LogViewHolder logHolder = new LogViewHolder(logView);
                // Each view is looked up once here; the log bind writes to all six of them.
                logHolder.statusBadge = logView.findViewById(R.id.tv_status_badge);
                logHolder.queryTypeText = logView.findViewById(R.id.tv_query_type);
                logHolder.latencyText = logView.findViewById(R.id.tv_latency);
                logHolder.timeText = logView.findViewById(R.id.tv_time);
                logHolder.domainText = logView.findViewById(R.id.tv_domain);
                logHolder.upstreamText = logView.findViewById(R.id.tv_upstream);
                return logHolder;
            case 3:
                View aView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_trusted_app, viewGroup, false);
                TrustedAppViewHolder trustedAppViewHolder = new TrustedAppViewHolder(aView);

                // removeBtn is typed ImageView, so the view with this id must be an ImageView or a
                // subclass, or the assignment throws ClassCastException.
                ImageView appIcon  = aView.findViewById(R.id.iv_trusted_app_icon);
                TextView appName    = aView.findViewById(R.id.tv_trusted_app_label);
                TextView appPackage = aView.findViewById(R.id.tv_trusted_app_package);
                ImageView removeBtn = aView.findViewById(R.id.btn_remove_trusted_app);

                trustedAppViewHolder.iconView     = appIcon;
                trustedAppViewHolder.labelText    = appName;
                trustedAppViewHolder.packageText  = appPackage;
                trustedAppViewHolder.removeButton = removeBtn;

                return trustedAppViewHolder;

            default:
                // Profile rows use a name, a type badge, a server line, an active radio and a
                // delete button; any viewType above 3 lands here.
                View profileView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_vpn_profile, viewGroup, false);
                ProfileViewHolder profileHolder = new ProfileViewHolder(profileView);
                profileHolder.nameText = profileView.findViewById(R.id.tv_profile_name);
                profileHolder.typeBadge = profileView.findViewById(R.id.tv_profile_type_badge);
                profileHolder.serverText = profileView.findViewById(R.id.tv_profile_server);
                profileHolder.activeRadio = profileView.findViewById(R.id.radio_profile_active);
                profileHolder.deleteButton = profileView.findViewById(R.id.btn_delete_profile);
                return profileHolder;
        }
    }
    /**
     * Every branch returns items.size(), so the count is the list size whatever the viewType, and
     * an empty list shows no rows.
     */
    @Override
    public final int getItemCount() {
        switch (viewType) {
            case 0:
                return items.size();

            case 1:
                return items.size();

            case 2:
                return items.size();

            case 3:
                return items.size();
        }
        return items.size();
    }
}
