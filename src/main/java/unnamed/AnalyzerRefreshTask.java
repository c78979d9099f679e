/*
 * Drives the network analyzer screen in two modes. Mode 0 runs through the activity's mainHandler:
 * it rebuilds the metrics text and the flow list from the native core, queues a mode 1 task on the
 * background executor, and reposts itself every two seconds. Mode 1 reads log entries from the
 * database while holding its lock and posts them back to mainHandler inside a BackgroundTask. Mode
 * 0 keeps its own state in the activity's views and its uid label cache.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.widget.TextView;

import com.dorsaza.dns.psbdx.R;
import com.dorsaza.dns.psbdx.nativecore.NativeCore;
import com.dorsaza.dns.psbdx.ui.NetworkAnalyzerActivity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class AnalyzerRefreshTask implements Runnable {

    public final int mode;

    public final NetworkAnalyzerActivity activity;

    public AnalyzerRefreshTask(NetworkAnalyzerActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        String protocolName;
        String verdict;
        switch (this.mode) {
            case 0:
                NetworkAnalyzerActivity networkAnalyzerActivity = this.activity;
                // Native stats and flows are read only when serviceState is 2, the "firewall"
                // preference is enabled and the native library has loaded.
                boolean serviceRunning = ActivityUtils.serviceState == 2;
                boolean active = serviceRunning && networkAnalyzerActivity.getApplicationContext().getSharedPreferences("firewall", Context.MODE_PRIVATE).getBoolean("enabled", false) && NativeCore.loaded;
                StringBuilder sb = new StringBuilder();
                if (active) {
                    // Slots 0 and 1 fill the packets line, 2 and 3 are formatted as byte sizes,
                    // and 7, 4 and 5 fill the flows line; slot 6 is shown only when positive.
                    long[] stats = NativeCore.getStats();
                    sb.append(networkAnalyzerActivity.getString(R.string.analyzer_m_packets, stats[0], stats[1])).append('\n');
                    sb.append(networkAnalyzerActivity.getString(R.string.analyzer_m_bytes, NetworkAnalyzerActivity.formatBytes(stats[2]), NetworkAnalyzerActivity.formatBytes(stats[3]))).append('\n');
                    sb.append(networkAnalyzerActivity.getString(R.string.analyzer_m_flows, stats[7], stats[4], stats[5])).append('\n');
                    long invalid = stats[6];
                    if (invalid > 0) {
                        sb.append(networkAnalyzerActivity.getString(R.string.analyzer_m_invalid, invalid)).append('\n');
                    }
                } else {
                    // When inactive, the text says why: the firewall is needed if the service
                    // runs, otherwise the service is not running.
                    sb.append(networkAnalyzerActivity.getString(serviceRunning ? R.string.analyzer_need_firewall : R.string.analyzer_not_running)).append('\n');
                }
                ArrayList recent;
                MultiTypeWrapper httpLog = ShieldUtils.sharedCache;
                // The shared HTTP log deque is copied while holding its own lock, and only that
                // snapshot's size is shown.
                synchronized (httpLog) {
                    recent = new ArrayList((ArrayDeque) httpLog.target);
                }
                sb.append(networkAnalyzerActivity.getString(R.string.analyzer_m_http, recent.size()));
                networkAnalyzerActivity.metricsView.setText(sb.toString());
                // The flow list is cleared and rebuilt from scratch on every tick.
                networkAnalyzerActivity.flowsContainer.removeAllViews();
                if (active) {
                    // The dump is given the current elapsed-realtime clock and is parsed as one
                    // flow per line, with nine pipe-separated columns.
                    String flowDump = NativeCore.dumpFlows(SystemClock.elapsedRealtime());
                    ArrayList flows = new ArrayList();
                    if (!flowDump.isEmpty()) {
                        for (String line : flowDump.split("\n")) {
                            // Limit -1 keeps trailing empty columns, so the count of 9 is exact;
                            // lines with any other count are skipped.
                            String[] fields = line.split("\\|", -1);
                            if (fields.length == 9) {
                                // A non-numeric value in any numeric column drops only that line,
                                // and the rest of the dump is still shown.
                                try {
                                    int uid = Integer.parseInt(fields[0]);
                                    int protocol = Integer.parseInt(fields[1]);
                                    // remaining numeric columns are only validated
                                    Integer.parseInt(fields[2]);
                                    String address = fields[3];
                                    int port = Integer.parseInt(fields[4]);
                                    boolean blocked = Integer.parseInt(fields[5]) == 1;
                                    Integer.parseInt(fields[6]);
                                    Integer.parseInt(fields[7]);
                                    long idleMillis = Long.parseLong(fields[8]);
                                    flows.add(new FlowEntry(uid, protocol, address, port, blocked, idleMillis));
                                } catch (NumberFormatException ignored) {
                                }
                            }
                        }
                    }
                    if (flows.isEmpty()) {
                        networkAnalyzerActivity.flowsContainer.addView(networkAnalyzerActivity.createText(networkAnalyzerActivity.getString(R.string.analyzer_no_flows), 12, R.color.text_muted, false));
                    } else {
                        Iterator it = flows.iterator();
                        while (it.hasNext()) {
                            FlowEntry flow = (FlowEntry) it.next();
                            StringBuilder lineBuilder = new StringBuilder();
                            int uid = flow.uid;
                            // Labels are cached per uid on the activity, so each uid is resolved
                            // once: negative uids are unknown, 0 and 1000 are system, a uid with
                            // no packages gets a uid-based text, and a failed lookup falls back to
                            // the package name.
                            HashMap labels = networkAnalyzerActivity.cache;
                            String label = (String) labels.get(uid);
                            if (label == null) {
                                if (uid < 0) {
                                    label = networkAnalyzerActivity.getString(R.string.analyzer_unknown_app);
                                } else if (uid == 0 || uid == 1000) {
                                    label = networkAnalyzerActivity.getString(R.string.analyzer_system);
                                } else {
                                    PackageManager packageManager = networkAnalyzerActivity.getPackageManager();
                                    String[] packages = packageManager.getPackagesForUid(uid);
                                    if (packages == null || packages.length == 0) {
                                        label = ErrorCodes.format(uid, "uid ");
                                    } else {
                                        try {
                                            // For a uid shared by several packages, the first
                                            // package supplies the label.
                                            label = String.valueOf(packageManager.getApplicationInfo(packages[0], 0).loadLabel(packageManager));
                                        } catch (PackageManager.NameNotFoundException ignored) {
                                            label = packages[0];
                                        }
                                    }
                                }
                                labels.put(uid, label);
                            }
                            lineBuilder.append(label).append("\n");
                            int protocol = flow.protocol;
                            // IP protocol numbers 1, 6, 17 and 58 get names; any other protocol is
                            // shown as its number.
                            if (protocol == 1) {
                                protocolName = "ICMP";
                            } else if (protocol == 6) {
                                protocolName = "TCP";
                            } else if (protocol == 17) {
                                protocolName = "UDP";
                            } else if (protocol != 58) {
                                protocolName = String.valueOf(protocol);
                            } else {
                                protocolName = "ICMPv6";
                            }
                            lineBuilder.append(protocolName).append(" \u2192 ").append(flow.address).append(":").append(flow.port).append("  \u00b7  ");
                            if (flow.blocked) {
                                verdict = networkAnalyzerActivity.getString(R.string.analyzer_blocked);
                            } else {
                                verdict = networkAnalyzerActivity.getString(R.string.analyzer_allowed);
                            }
                            // Idle time is shown in whole seconds by integer division, so 2500 ms
                            // shows as 2; blocked rows use the blocked color.
                            TextView row = networkAnalyzerActivity.createText(lineBuilder.append(verdict).append("  \u00b7  ").append(networkAnalyzerActivity.getString(R.string.analyzer_idle, flow.idleMillis / 1000)).toString(), 12, flow.blocked ? R.color.colorBlocked : R.color.text_primary, false);
                            row.setPadding(0, 6, 0, 6);
                            networkAnalyzerActivity.flowsContainer.addView(row);
                        }
                    }
                } else {
                    networkAnalyzerActivity.flowsContainer.addView(networkAnalyzerActivity.createText(networkAnalyzerActivity.getString(R.string.analyzer_need_firewall), 12, R.color.text_muted, false));
                }
                // Log loading runs off the handler thread; its result comes back through
                // mainHandler.
                networkAnalyzerActivity.backgroundExecutor.execute(new AnalyzerRefreshTask(networkAnalyzerActivity, 1));
                // Reposts this same mode 0 instance, which gives the refresh loop its 2 s period.
                this.activity.mainHandler.postDelayed(this, 2000L);
                return;
            default:
                AppDatabase config = AppDatabase.getInstance(this.activity);
                ArrayList entries;
                // The query runs while holding the database instance's lock.
                synchronized (config) {
                    entries = config.queryLogs(30, null, "ALL", 0L, 0L);
                }
                this.activity.mainHandler.post(new BackgroundTask(this, 3, entries));
                return;
        }
    }
}
