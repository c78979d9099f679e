package unnamed;

import com.dorsaza.dns.psbdx.ui.MainActivity;

import java.util.ArrayList;

/**
 * Shows the custom rules of the open tab (UiTask 15) in the rules list, with the tab's heading:
 * the active label over a filled list, the empty label when there are no rules.
 */
public final class RulesListUpdate implements Runnable {
    public final UiTask task;
    public final ArrayList rules;
    public final int activeLabel;
    public final int emptyLabel;

    public RulesListUpdate(UiTask task, ArrayList rules, int activeLabel, int emptyLabel) {
        this.task = task;
        this.rules = rules;
        this.activeLabel = activeLabel;
        this.emptyLabel = emptyLabel;
    }

    @Override
    public final void run() {
        MainActivity activity = task.activity;
        DomainListAdapter adapter = activity.listAdapter;
        adapter.items.clear();
        adapter.items.addAll(rules);
        adapter.notifyDataSetChanged();
        activity.rulesLabelText.setText(rules.isEmpty() ? emptyLabel : activeLabel);
    }
}
