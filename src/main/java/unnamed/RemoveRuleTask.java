package unnamed;

import com.dorsaza.dns.psbdx.ui.MainActivity;

/**
 * The rule to delete from the main screen's rules list; SwitchRunnable 20 removes it off the main
 * thread and case 19 reloads the lists.
 */
public final class RemoveRuleTask {
    public final MainActivity activity;
    public final DnsRule entry;

    public RemoveRuleTask(MainActivity activity, DnsRule entry) {
        this.activity = activity;
        this.entry = entry;
    }
}
