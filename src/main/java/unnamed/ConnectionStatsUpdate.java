/*
 * Carries one snapshot of query totals from UiTask 7 to the main thread, where run stores the
 * totals on MainActivity, calls updateStatsView, then sets the counter line.
 */
package unnamed;

import com.dorsaza.dns.psbdx.R;
import com.dorsaza.dns.psbdx.ui.MainActivity;

/** Puts the totals and the live query counter of UiTask 7 on the main screen. */
public final class ConnectionStatsUpdate implements Runnable {
    public final UiTask task;
    public final long total;
    public final long blocked;
    public final double blockedPercent;
    /**
     * Shown through the main_query_counter format string.
     */
    public final long counter;

    public ConnectionStatsUpdate(UiTask task, long total, long blocked, double blockedPercent, long counter) {
        this.task = task;
        this.total = total;
        this.blocked = blocked;
        this.blockedPercent = blockedPercent;
        this.counter = counter;
    }

    @Override
    public void run() {
        MainActivity activity = task.activity;
        // Both totals are stored before updateStatsView is called, so that call can read the new
        // values.
        activity.totalQueries = total;
        activity.blockedQueries = blocked;
        activity.updateStatsView();
        activity.queryCounterText.setText(activity.getString(R.string.main_query_counter, counter));
    }
}
