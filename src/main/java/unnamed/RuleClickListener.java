package unnamed;

import android.view.View;
import android.widget.CompoundButton;

import com.dorsaza.dns.psbdx.R;
import com.dorsaza.dns.psbdx.ui.MainActivity;

/**
 * Clicks on a custom rule row (DomainListAdapter, viewType 0). Kind 0, the row: flips the rule's
 * enabled switch, whose own listener saves it. Kind 1, the delete button: removes the rule off the
 * main thread (SwitchRunnable 20), which then reloads the lists.
 */
public final class RuleClickListener implements View.OnClickListener {
    public final DomainListAdapter adapter;
    public final DnsRule rule;
    public final int kind;

    public RuleClickListener(DomainListAdapter adapter, DnsRule rule, int kind) {
        this.adapter = adapter;
        this.rule = rule;
        this.kind = kind;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                View toggle = v.findViewById(R.id.switch_rule_enabled);
                if (toggle instanceof CompoundButton) {
                    ((CompoundButton) toggle).toggle();
                }
                return;
            }
            default: {
                MainActivity activity = (MainActivity) v.getContext();
                activity.executor.execute(new SwitchRunnable(20, new RemoveRuleTask(activity, rule)));
                return;
            }
        }
    }
}
