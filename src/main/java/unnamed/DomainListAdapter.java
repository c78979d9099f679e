/*
 * Backs a RecyclerView with one of two row kinds, chosen once by viewType. Mode 0 shows DnsRule
 * items with a domain, an optional target IP, an enable switch and a delete button. Any other
 * value shows plain domain strings with an optional badge and a remove button. onCreateViewHolder
 * inflates the layout and caches the row's views in the holder; onBindViewHolder fills them and
 * attaches listeners that carry the adapter and the bound item. items must hold DnsRule objects in
 * mode 0 and Strings otherwise, or the casts fail.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.dns.psbdx.R;

import java.util.ArrayList;

public final class DomainListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * This is the adapter's mode, not the per-row type argument: every row in one adapter uses the
     * same layout.
     */
    public final int viewType;
    public final ArrayList items;
    public Object tag;

    public DomainListAdapter(final int viewType) {
        this.viewType = viewType;
        switch (viewType) {
            default:
                this.items = new ArrayList();
                break;
            case 1:
                this.items = new ArrayList();
                break;
        }
    }

    @Override
    public final int getItemCount() {
        switch (this.viewType) {
            case 0: {
                return this.items.size();
            }
            default:
                return this.items.size();
        }
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        switch (this.viewType) {
            case 0: {
                final RuleViewHolder ruleViewHolder = (RuleViewHolder)holder;
                final DnsRule dnsRule = (DnsRule)this.items.get(position);
                final TextView domainView = ruleViewHolder.domainView;
                final View itemView = ruleViewHolder.itemView;
                final SwitchCompat enabledSwitch = ruleViewHolder.enabledSwitch;
                final TextView targetView = ruleViewHolder.targetView;
                domainView.setText(dnsRule.domain);
                // The target line shows only for MAPPING rules with a non-empty target.
                if (!"MAPPING".equals(dnsRule.ruleType) || dnsRule.targetIp == null || dnsRule.targetIp.isEmpty()) {
                    targetView.setVisibility(View.GONE);
                }
                else {
                    targetView.setVisibility(View.VISIBLE);
                    targetView.setText(itemView.getContext().getString(R.string.rule_target_ip, dnsRule.targetIp));
                }
                // The listener is cleared before setChecked so that restoring a recycled row's
                // state does not fire the previous row's listener with a change the user never
                // made.
                enabledSwitch.setOnCheckedChangeListener(null);
                enabledSwitch.setChecked(dnsRule.enabled);
                // A fresh listener on each bind ties the control to the rule now shown, because
                // holders are reused for other positions.
                enabledSwitch.setOnCheckedChangeListener(new SourceToggleListener(this, dnsRule, 2));
                itemView.setOnClickListener(new RuleClickListener(this, dnsRule, 0));
                ruleViewHolder.deleteButton.setOnClickListener(new RuleClickListener(this, dnsRule, 1));
                return;
            }
            default: {
                final TrustedDomainViewHolder trustedHolder = (TrustedDomainViewHolder)holder;
                final String domain = (String)this.items.get(position);
                trustedHolder.domainView.setText(domain);
                // The badge shows only for one fixed domain, compared ignoring case.
                trustedHolder.badgeView.setVisibility(domain.equalsIgnoreCase("appvendor.example") ? View.VISIBLE : View.GONE);
                trustedHolder.removeButton.setOnClickListener(new ButtonClickListener(this, 14, domain));
                return;
            }
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int type) {
        switch (this.viewType) {
            case 0: {
                // attachToRoot is false because RecyclerView adds the row view itself; the parent
                // is passed only for layout parameters.
                final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rule, parent, false);
                final RuleViewHolder ruleViewHolder = new RuleViewHolder(itemView);
                ruleViewHolder.domainView = itemView.findViewById(R.id.tv_rule_domain);
                ruleViewHolder.targetView = itemView.findViewById(R.id.tv_rule_target);
                ruleViewHolder.enabledSwitch = itemView.findViewById(R.id.switch_rule_enabled);
                ruleViewHolder.deleteButton = itemView.findViewById(R.id.btn_delete_rule);
                return ruleViewHolder;
            }
            default: {
                final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_trusted_domain, parent, false);
                final TrustedDomainViewHolder trustedDomainViewHolder = new TrustedDomainViewHolder(itemView);
                trustedDomainViewHolder.domainView = itemView.findViewById(R.id.tv_trusted_domain);
                trustedDomainViewHolder.badgeView = itemView.findViewById(R.id.tv_trusted_domain_badge);
                trustedDomainViewHolder.removeButton = itemView.findViewById(R.id.btn_remove_trusted_domain);
                return trustedDomainViewHolder;
            }
        }
    }
}
