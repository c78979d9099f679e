/*
 * Holds one batch of results from the background stats job; run writes each part into its view by
 * id through setText and domainLines, so a layout without a given view just leaves that part out.
 */
package unnamed;

import android.widget.TextView;

import com.dorsaza.dns.psbdx.R;
import com.dorsaza.dns.psbdx.ui.MainActivity;
import com.dorsaza.dns.psbdx.ui.TrafficChartView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Shows the developer statistics gathered by UiTask 10 in the developer area: the 15-minute
 * chart, the summary line, the top blocked and allowed domains, the query types and the upstream
 * label. Runs on the main thread; views that are not in the layout are skipped.
 */
public final class DeveloperStatsUpdate implements Runnable {
    public final UiTask task;
    public final String upstreamLabel;
    public final int recentQueries;
    public final double averageResponse;
    /**
     * Only indexes 0 and 1 are read, as the last two arguments of the summary format.
     */
    public final long[] totals;
    /**
     * Passed unchanged to TrafficChartView.setBuckets.
     */
    public final ArrayList buckets;
    /**
     * Elements must be Map.Entry pairs of domain and count; domainLines casts each one.
     */
    public final ArrayList topBlocked;
    public final ArrayList topAllowed;
    /**
     * Entries are shown in insertion order, since a LinkedHashMap keeps it.
     */
    public final LinkedHashMap<String, Integer> queryTypes;

    public DeveloperStatsUpdate(UiTask task, String upstreamLabel, int recentQueries, double averageResponse, long[] totals,
                                ArrayList buckets, ArrayList topBlocked, ArrayList topAllowed, LinkedHashMap<String, Integer> queryTypes) {
        this.task = task;
        this.upstreamLabel = upstreamLabel;
        this.recentQueries = recentQueries;
        this.averageResponse = averageResponse;
        this.totals = totals;
        this.buckets = buckets;
        this.topBlocked = topBlocked;
        this.topAllowed = topAllowed;
        this.queryTypes = queryTypes;
    }

    @Override
    public final void run() {
        MainActivity activity = task.activity;
        // The job can finish after the screen has closed, and the views are left alone in that
        // case.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // A layout without the chart skips it; the text views get the same check in setText.
        TrafficChartView chart = activity.findViewById(R.id.chart_traffic);
        if (chart != null) {
            chart.setBuckets(buckets);
        }
        setText(activity, R.id.tv_dev_upstream, upstreamLabel);
        // averageResponse gets one decimal in the default locale, e.g. 12.345 becomes "12.3", or
        // "12,3" where a comma is the decimal mark.
        setText(activity, R.id.tv_dev_summary, activity.getString(R.string.dev_stats_summary,
                recentQueries, String.format(Locale.getDefault(), "%.1f", averageResponse), totals[0], totals[1]));
        setText(activity, R.id.tv_dev_top_blocked, domainLines(activity, topBlocked));
        setText(activity, R.id.tv_dev_top_allowed, domainLines(activity, topAllowed));
        StringBuilder types = new StringBuilder();
        for (Map.Entry<String, Integer> type : queryTypes.entrySet()) {
            // The separator goes only between entries, e.g. A=5 and AAAA=2 give "A 5  •  AAAA 2".
            if (types.length() > 0) {
                types.append("  \u2022  ");
            }
            types.append(type.getKey()).append(' ').append(type.getValue());
        }
        // An empty map shows the none text rather than a blank line.
        setText(activity, R.id.tv_dev_query_types, types.length() > 0 ? types.toString() : activity.getString(R.string.dev_stats_none));
    }

    /** One "domain  count" line per entry, or the none text for an empty list. */
    private static String domainLines(MainActivity activity, ArrayList entries) {
        // An empty list gives the none text, so the view never ends up blank.
        if (entries.isEmpty()) {
            return activity.getString(R.string.dev_stats_none);
        }
        StringBuilder lines = new StringBuilder();
        for (Object item : entries) {
            // An element that is not a Map.Entry throws ClassCastException here.
            Map.Entry entry = (Map.Entry) item;
            if (lines.length() > 0) {
                lines.append('\n');
            }
            lines.append(entry.getKey()).append("  ").append(entry.getValue());
        }
        return lines.toString();
    }

    private static void setText(MainActivity activity, int id, String text) {
        // Looked up on each call, so a missing id returns null and the write is skipped.
        TextView view = activity.findViewById(id);
        if (view != null) {
            view.setText(text);
        }
    }
}
