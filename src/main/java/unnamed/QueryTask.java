/*
 * Reads log rows for a MainActivity query, time range and current filterKey from the activity's
 * database. It then posts a TaskRunnable with the results to the activity's main handler.
 */
package unnamed;

import com.dorsaza.dns.psbdx.ui.MainActivity;

import java.util.ArrayList;

/** Runs the query off the UI thread and posts the results back. */
public final class QueryTask implements Runnable {
    public final MainActivity activity;
    public final String query;
    public final long startTime;
    public final long endTime;

    public QueryTask(MainActivity activity, String query, long startTime, long endTime) {
        this.activity = activity;
        this.query = query;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public void run() {
        ArrayList results;
        MainActivity mainActivity = this.activity;
        AppDatabase store = mainActivity.database;
        String filterKey = mainActivity.filterKey;

        // Locking on the database object keeps this read from overlapping other code that locks
        // the same object.
        synchronized (store) {
            // With neither bound positive the row limit is 500: start 0 and end 0 give 500, while
            // start 1000 and end 0 give 5000.
            results = store.queryLogs(this.startTime <= 0 && this.endTime <= 0 ? 500 : 5000, this.query, filterKey, this.startTime, this.endTime);
        }
        this.activity.mainHandler.post(new TaskRunnable(this, 26, results));
    }
}
