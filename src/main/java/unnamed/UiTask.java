/*
 * Runs one piece of MainActivity work chosen by taskId. Cases 7, 8, 10, 12, 15, 17 and the default
 * read the database, the network or /proc/net/arp, then hand the result back through
 * mainHandler.post or runOnUiThread. The result is wrapped in a TaskRunnable with a result code
 * (24, 25, 27, 28, 29) or in its own update object. Queries this code builds itself are wrapped in
 * synchronized blocks on the activity's AppDatabase. Other cases work on the activity directly,
 * show dialogs, start activities or launch named threads, and case 16 reposts itself.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorsaza.dns.psbdx.R;
import com.dorsaza.dns.psbdx.ui.ConnectionCheckActivity;
import com.dorsaza.dns.psbdx.ui.MainActivity;
import com.dorsaza.dns.psbdx.ui.TerminalActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public final class UiTask implements Runnable {

    /**
     * Picks the branch in run(). Values 0 to 17 have their own cases, and any other value falls
     * through to the ARP table read.
     */
    public final int taskId;
    public final MainActivity activity;

    public UiTask(MainActivity activity, int taskId) {
        this.taskId = taskId;
        this.activity = activity;

    }

    /**
     * Builds a CSV of the logged queries while holding the database lock, then posts the finished
     * string with result code 25. Timestamp, record type, status and response time are written
     * bare. The formatted time, domain, upstream and client IP are wrapped in double quotes, and a
     * null upstream or client IP becomes an empty quoted field.
     */
    private final void exportLogsCsv() {
        AppDatabase app = this.activity.database;
        String csvString;
        synchronized (app) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Timestamp,FormattedTime,Domain,RecordType,Status,ResponseTimeMs,Upstream,ClientIp\n");
            // The pattern is fixed to Locale.US, so the formatted digits do not follow the device
            // locale.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            // Every query argument is a constant here, so nothing the user has selected changes
            // which rows are exported.
            for (LogEntry logEntry : app.queryLogs(10000, null, "ALL", 0, 0)) {
                stringBuilder.append(logEntry.timestamp);
                stringBuilder.append(",");
                stringBuilder.append("\"");
                stringBuilder.append(simpleDateFormat.format(new Date(logEntry.timestamp)));
                stringBuilder.append("\",");
                stringBuilder.append("\"");
                stringBuilder.append(logEntry.domain);
                stringBuilder.append("\",");
                stringBuilder.append(logEntry.queryType);
                stringBuilder.append(",");
                stringBuilder.append(logEntry.status);
                stringBuilder.append(",");
                stringBuilder.append(logEntry.responseTimeMs);
                stringBuilder.append(",");
                stringBuilder.append("\"");
                String upstream = logEntry.upstream;
                if (upstream == null) {
                     upstream = "";
                }

                stringBuilder.append(upstream);
                stringBuilder.append("\",");
                stringBuilder.append("\"");
                String clientIp = logEntry.clientIp;
                if (clientIp == null) {
                     clientIp = "";
                }

                stringBuilder.append(clientIp);
                stringBuilder.append("\"\n");
            }


            csvString = stringBuilder.toString();
        }
        // The post happens after the synchronized block ends, so the lock is held only while rows
        // are read and formatted.
        this.activity.mainHandler.post(new TaskRunnable(this, 25, csvString));

    }

    /**
     * Loads rules for the activity's current rulesTab. REMOTE posts the filter sources with result
     * code 27 and stops. WHITELIST maps to rule_type WHITE, MAPPINGS to MAPPING, and any other
     * value, null included, to BLOCK. The rows come back sorted by domain and are posted in a
     * RulesListUpdate with the matching active and empty labels.
     */
    private final void loadRules() {
        String ruleType;
        int activeLabel;
        if ("REMOTE".equals(this.activity.rulesTab)) {
            ArrayList remoteSources = this.activity.database.getFilterSources();
            this.activity.mainHandler.post(new TaskRunnable(this, 27, remoteSources));
            return;
        }
        if ("WHITELIST".equals(this.activity.rulesTab)) {
            ruleType = "WHITE";
        } else {
            ruleType = "MAPPINGS".equals(this.activity.rulesTab) ? "MAPPING" : "BLOCK";
        }

        AppDatabase database = this.activity.database;
        ArrayList rules;
        synchronized (database) {
            rules = new ArrayList();
            Cursor cursor = database.getReadableDatabase().query("custom_rules", null, "rule_type=?", new String[]{ruleType}, null, null, "domain ASC");
            // A null cursor leaves the list empty, and that empty list is still posted along with
            // the empty-state label.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    DnsRule rule = new DnsRule();
                    rule.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                    rule.domain = cursor.getString(cursor.getColumnIndexOrThrow("domain"));
                    rule.targetIp = cursor.getString(cursor.getColumnIndexOrThrow("target_ip"));
                    rule.ruleType = cursor.getString(cursor.getColumnIndexOrThrow("rule_type"));
                    // Only a stored 1 counts as enabled; 0 or any other number reads as disabled.
                    rule.enabled = cursor.getInt(cursor.getColumnIndexOrThrow("enabled")) == 1;
                    rules.add(rule);
                }
                cursor.close();
            }

        }
        if ("WHITE".equals(ruleType)) {
            activeLabel = R.string.rules_active_whitelist;
        } else if ("MAPPING".equals(ruleType)) {
            activeLabel = R.string.rules_active_mappings;
        } else {
            activeLabel = R.string.rules_active_blocklist;
        }
        int emptyLabel = "WHITE".equals(ruleType) ? R.string.rules_none_whitelist : "MAPPING".equals(ruleType) ? R.string.rules_none_mappings : R.string.rules_none_blocklist;

        this.activity.mainHandler.post(new RulesListUpdate(this, rules, activeLabel, emptyLabel));
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0:
                Prefs.showDebugInfo(activity, activity.getString(R.string.dev_build_info), Prefs.buildDebugReport(activity));
                break;
            case 1:
                // The Handler is bound to the main looper and is given to the TaskRunnable that
                // runs on the separate dev-log thread.
                Handler handler = new Handler(Looper.getMainLooper());
                new Thread(new TaskRunnable(handler, activity, 14, false), "dev-log").start();
                break;
            case 2:
                activity.startActivity(new Intent(activity, TerminalActivity.class));
                break;
            case 3:
                CharSequence[] items = {this.activity.getString(R.string.dev_preview_info), this.activity.getString(R.string.dev_preview_warning), this.activity.getString(R.string.dev_preview_error)};
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.activity);
                dialogBuilder.setTitle(R.string.dev_preview_dialogs);
                DialogClickListener clickListener = new DialogClickListener(this.activity, 3, items);
                dialogBuilder.setItems(items, clickListener);
                dialogBuilder.show();
                break;
            case 4:
                // apply() updates the in-memory preferences at once, so the re-read below sees
                // false and hides the developer layout.
                activity.getSharedPreferences("developer", Context.MODE_PRIVATE).edit().putBoolean("enabled", false).apply();
                View developerLayout = activity.findViewById(R.id.layout_developer);
                if (developerLayout != null) {
                    developerLayout.setVisibility(activity.getSharedPreferences("developer", Context.MODE_PRIVATE).getBoolean("enabled", false) ? View.VISIBLE : View.GONE);
                }

                break;
            case 5:
                TextView textView = activity.splitTunnelSummary;
                if (textView != null) {
                    textView.setText(PrefsHelper.describeSplitTunnel(activity, activity.prefs, SplitTunnelLabels.APP_WIDE));
                }

                break;
            case 6:
                // This UiTask becomes the SwitchRunnable's target. VpnStatusTask later casts that
                // target back to UiTask to reach the activity and set its online state.
                new Thread(new SwitchRunnable(11, this), "dorsaza-connectivity").start();
                break;
            case 7:
                long[] totals = activity.database.getTotals();
                long total = totals[0];
                long blocked = totals[1];
                // The guard keeps an empty log from dividing by zero. With total 200 and blocked
                // 50 the percentage is 25.0, and with total 0 it stays 0.0.
                double blockedPercent = total > 0 ? ((double) blocked / total) * 100.0d : 0.0d;
                // The in-memory totalQueries counter is sent alongside the database totals, so the
                // UI receives both values.
                long counterValue = activity.blockPolicy.totalQueries.get();
                activity.mainHandler.post(new ConnectionStatsUpdate(this, total, blocked, blockedPercent, counterValue));
                break;
            case 8:
                ArrayList results = new ArrayList();
                byte[] queryPacket;
                try {
                    // DNS query for google.com, type A, class IN, id 0xABCD, recursion desired
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    bos.write(new byte[]{(byte) 171, (byte) 205});
                    bos.write(new byte[]{(byte) 1, (byte) 0});
                    bos.write(new byte[]{(byte) 0, (byte) 1});
                    bos.write(new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0});
                    // Each label is written as its length followed by its bytes: 6 then google, 3
                    // then com, then the closing zero. That makes 12 bytes of name after the
                    // 12-byte header, and with type and class the packet is 28 bytes.
                    for (String label : "google.com".split("\\.")) {
                        byte[] bytes = label.getBytes("UTF-8");
                        bos.write(bytes.length);
                        bos.write(bytes);
                    }
                    bos.write(0);
                    bos.write(new byte[]{(byte) 0, (byte) 1});
                    bos.write(new byte[]{(byte) 0, (byte) 1});
                    queryPacket = bos.toByteArray();
                } catch (Exception ignored) {
                    queryPacket = null;
                }

                if (queryPacket != null) {
                    // dns_probe_host, when set, sends every probe to that host (runs and tests
                    // point it at a resolver on this machine), on port dns_probe_port.
                    String probeHost = activity.prefs.getString("dns_probe_host", "");
                    int probePort = activity.prefs.getInt("dns_probe_port", 53);
                    String[][] dnsServers = {
                        {"Cloudflare", "1.1.1.1", "https://cloudflare-dns.com/dns-query"},
                        {"Google DNS", "8.8.8.8", "https://dns.google/dns-query"},
                        {"AdGuard DNS", "94.140.14.14", "https://dns.adguard-dns.com/dns-query"},
                        {"Quad9", "9.9.9.9", "https://dns.quad9.net/dns-query"}
                    };
                    // Each server gets one query on a new socket, and the four results are added
                    // in table order.
                    for (int i = 0; i < 4; i++) {
                        String[] dnsServer = dnsServers[i];
                        String serverName = dnsServer[0];
                        String serverIp = dnsServer[1];
                        String dohUrl = dnsServer[2];
                        long latencyMs = -1;

                        boolean reachable = false;

                        try {
                            long startedAt = SystemClock.elapsedRealtime();
                            DatagramSocket datagramSocket = new DatagramSocket();
                            try {
                                // If there is no reply within 1500 ms, or the host lookup fails,
                                // an exception goes to the empty catch. Latency then stays -1 and
                                // reachable stays false.
                                datagramSocket.setSoTimeout(1500);
                                InetAddress address = InetAddress.getByName(probeHost.isEmpty() ? serverIp : probeHost);
                                datagramSocket.send(new DatagramPacket(queryPacket, queryPacket.length, address, probePort));
                                byte[] response = new byte[512];
                                DatagramPacket datagramPacket = new DatagramPacket(response, response.length);
                                datagramSocket.receive(datagramPacket);
                                long finishedAt = SystemClock.elapsedRealtime();
                                // Any reply of at least 12 bytes, the size of a DNS header, counts
                                // as reachable. A shorter reply still records its latency but
                                // stays unreachable.
                                if (datagramPacket.getLength() >= 12) {
                                    reachable = true;
                                }

                                // The latency covers socket creation, host lookup, send and
                                // receive: started at 1000 and finished at 1042 gives 42 ms.
                                latencyMs = finishedAt - startedAt;
                            } finally {
                                // The socket is closed in finally, so a timeout or send failure
                                // does not leave it open.
                                datagramSocket.close();
                            }
                        } catch (Exception ignored) {
                        }
                        results.add(new DnsServerCheck(serverName, serverIp, dohUrl, latencyMs, reachable));
                    }
                }
                activity.mainHandler.post(new TaskRunnable(this, 24, results));
                break;
            case 9:
                activity.startActivity(new Intent(activity, ConnectionCheckActivity.class));
                break;
            case 10:
                // These three reads run outside the synchronized blocks below, and each one is a
                // separate call.
                double averageResponse = activity.database.getAverageResponseTime();
                int recentQueries = activity.database.countQueries(60000L);
                long[] queryTotals = activity.database.getTotals();
                AppDatabase statsDb = activity.database;
                ArrayList buckets;
                synchronized (statsDb) {
                    buckets = new ArrayList();
                    long now = System.currentTimeMillis();
                    SQLiteDatabase readableDatabase = statsDb.getReadableDatabase();
                    // eight 15-minute buckets, oldest first
                    for (int bucket = 7; bucket >= 0; bucket--) {
                        // Buckets are half-open, [bucketStart, bucketEnd), so a row on a boundary
                        // is counted once. With bucket = 7 the range runs from now minus 120
                        // minutes to now minus 105 minutes and is labelled "-105m". With bucket = 0
                        // it ends at now and is labelled "Now".
                        long bucketStart = now - ((bucket + 1) * 900000L);
                        long bucketEnd = now - (bucket * 900000L);
                        String label = bucket == 0 ? "Now" : "-" + (bucket * 15L) + "m";
                        Cursor cursor = readableDatabase.rawQuery("SELECT status, COUNT(*) FROM query_logs WHERE timestamp >= ? AND timestamp < ? GROUP BY status", new String[]{String.valueOf(bucketStart), String.valueOf(bucketEnd)});
                        int allowedCount = 0;
                        int blockedCount = 0;
                        if (cursor != null) {
                            while (cursor.moveToNext()) {
                                // Status is matched ignoring case, and every status other than
                                // BLOCKED, a null one included, counts as allowed. For example,
                                // rows BLOCKED 3, ALLOWED 5 and a third status with 2 give blocked
                                // 3 and allowed 7.
                                String status = cursor.getString(0);
                                int count = cursor.getInt(1);
                                if ("BLOCKED".equalsIgnoreCase(status)) {
                                    blockedCount += count;
                                } else {
                                    allowedCount += count;
                                }
                            }
                            cursor.close();
                        }
                        buckets.add(new ChartBucket(label, allowedCount, blockedCount));
                    }
                }
                ArrayList topBlocked;
                synchronized (statsDb) {
                    topBlocked = statsDb.getTopDomains(5, true, 0L);
                }
                ArrayList topAllowed;
                synchronized (statsDb) {
                    topAllowed = statsDb.getTopDomains(5, false, 0L);
                }
                LinkedHashMap<String, Integer> typeCounts;
                synchronized (statsDb) {
                    typeCounts = new LinkedHashMap<>();
                    // Rows come sorted by count, highest first, and the LinkedHashMap keeps that
                    // order. A null or empty query_type is stored under the key A.
                    Cursor typeCursor = statsDb.getReadableDatabase().rawQuery("SELECT query_type, COUNT(*) FROM query_logs GROUP BY query_type ORDER BY COUNT(*) DESC", null);
                    if (typeCursor != null) {
                        while (typeCursor.moveToNext()) {
                            String type = typeCursor.getString(0);
                            if (type == null || type.isEmpty()) {
                                type = "A";
                            }
                            typeCounts.put(type, typeCursor.getInt(1));
                        }
                        typeCursor.close();
                    }
                }
                String upstreamLabel;
                // Any mode other than DOT or UDP, ignoring case, falls to the DoH branch,
                // including the DOH default.
                String upstreamMode = activity.prefs.getString("upstream_mode", "DOH");
                if ("DOT".equalsIgnoreCase(upstreamMode)) {
                    upstreamLabel = "DoT: " + activity.prefs.getString("dot_host", "dns.google");
                } else if ("UDP".equalsIgnoreCase(upstreamMode)) {
                    upstreamLabel = "UDP: " + activity.prefs.getString("upstream_primary", "1.1.1.1");
                } else {
                    String dohUrlPref = activity.prefs.getString("doh_url", "https://cloudflare-dns.com/dns-query");
                    upstreamLabel = dohUrlPref.contains("cloudflare") ? "DoH: Cloudflare" : dohUrlPref.contains("google") ? "DoH: Google" : dohUrlPref.contains("adguard") ? "DoH: AdGuard" : dohUrlPref.contains("quad9") ? "DoH: Quad9" : "DoH: Custom";
                }
                activity.mainHandler.post(new DeveloperStatsUpdate(this, upstreamLabel, recentQueries, averageResponse, queryTotals, buckets, topBlocked, topAllowed, typeCounts));
                break;
            case 11:
                activity.refreshDashboard();
                break;
            case 12:
                exportLogsCsv();
                break;
            case 13:
                activity.refreshLogs();
                break;
            case 14:
                activity.refreshSettings();
                break;
            case 15:
                loadRules();
                break;
            case 16:
                activity.updatePauseStatus();
                // keep ticking once a second while blocking is paused
                if (BlocklistManager.getInstance(activity).isPaused()) {
                    // This same task is reposted each time, and the loop ends on the first tick
                    // that finds blocking no longer paused.
                    activity.mainHandler.postDelayed(this, 1000);
                }

                break;
            case 17:
                final ArrayList recentEntries = activity.database.getRecentEntries();
                // runOnUiThread runs the task at once when already on the UI thread and posts it
                // otherwise. Code 28 carries the recent entries.
                activity.runOnUiThread(new TaskRunnable(this, 28, recentEntries));
                break;
            default:
                // Reads the kernel ARP table. After the header, each line is split on whitespace,
                // with column 0 taken as the IP and column 3 as the hardware address.
                ArrayList arpEntries = new ArrayList();
                try {
                    try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"))) {
                        // skip the header line
                        reader.readLine();
                        while (true) {
                            String line = reader.readLine();
                            if (line == null) {
                                break;
                            }
                            String[] columns = line.trim().split("\\s+");
                            // Lines with fewer than four columns are skipped.
                            if (columns.length >= 4) {
                                String ip = columns[0];
                                String mac = columns[3];
                                // The all-zero address is how the table shows an entry with no
                                // resolved hardware address, so such rows are left out along with
                                // any that fail MAC_PATTERN.
                                if (ArpScanner.MAC_PATTERN.matcher(mac).matches() && !"00:00:00:00:00:00".equals(mac)) {
                                    arpEntries.add(new ArpEntry(ip, mac));
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.getMessage();
                }
                // If reading fails, the entries collected so far are kept, and that list is still
                // posted with code 29.
                this.activity.runOnUiThread(new TaskRunnable(this, 29, arpEntries));
                break;
        }
    }
}
