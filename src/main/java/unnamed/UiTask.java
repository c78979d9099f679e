package unnamed;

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

/**
 * Runs one of several jobs chosen by taskId. Jobs that query the database, open sockets or read
 * files post their results back through mainHandler or runOnUiThread, so they must run off the
 * main thread. Jobs that touch views or start activities must run on it.
 */
public final class UiTask implements Runnable {

    public final int taskId;
    public final MainActivity activity;

    public UiTask(MainActivity mainActivity, int i) {
        this.taskId = i;
        this.activity = mainActivity;

    }

    /**
     * Builds a CSV of up to 10000 log rows while holding the database monitor, then posts the text
     * to the main thread with code 25. The timestamp and numeric fields are unquoted. The
     * formatted time, domain, upstream and client IP are wrapped in double quotes.
     */
    private final void exportLogsCsv() {
        AppConfig app = this.activity.database;
        String csvString;
        synchronized (app) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Timestamp,FormattedTime,Domain,RecordType,Status,ResponseTimeMs,Upstream,ClientIp\n");
            // Locale.US keeps the digits ASCII whatever the device locale. The time zone is the
            // device default.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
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
                String str = logEntry.upstream;
                // A null upstream or client IP becomes an empty quoted field, so every row keeps
                // eight columns.
                if (str == null) {
                     str = "";
                }

                stringBuilder.append(str);
                stringBuilder.append("\",");
                stringBuilder.append("\"");
                String str2 = logEntry.clientIp;
                if (str2 == null) {
                     str2 = "";
                }

                stringBuilder.append(str2);
                stringBuilder.append("\"\n");
            }


            csvString = stringBuilder.toString();
        }
        this.activity.mainHandler.post(new TaskRunnable(this, 25, csvString));

    }

    /**
     * Loads the rules for the current tab and posts them with labels for the active and empty
     * states. The REMOTE tab posts remote sources instead and returns early.
     */
    private final void loadRules() {
        String str;
        boolean equals = "REMOTE".equals(this.activity.rulesTab);
        MainActivity mainActivity = this.activity;
        int activeLabel;
        if (equals) {
            ArrayList remoteSources = mainActivity.database.getFilterSources();
            this.activity.mainHandler.post(new TaskRunnable(this, 27, remoteSources));
            return;
        }
        if ("WHITELIST".equals(mainActivity.rulesTab)) {
            str = "WHITE";
        } else {
            // Any tab other than WHITELIST or MAPPINGS, including null, reads block rules.
            str = "MAPPINGS".equals(this.activity.rulesTab) ? "MAPPING" : "BLOCK";
        }

        AppConfig a = this.activity.database;
        ArrayList arrayList2;
        synchronized (a) {
            arrayList2 = new ArrayList();
            Cursor cursorQuery = a.getReadableDatabase().query("custom_rules", null, "rule_type=?", new String[]{str}, null, null, "domain ASC");
            if (cursorQuery != null) {
                while (cursorQuery.moveToNext()) {
                    DnsRule rule = new DnsRule();
                    rule.id = cursorQuery.getLong(cursorQuery.getColumnIndexOrThrow("id"));
                    rule.domain = cursorQuery.getString(cursorQuery.getColumnIndexOrThrow("domain"));
                    rule.targetIp = cursorQuery.getString(cursorQuery.getColumnIndexOrThrow("target_ip"));
                    rule.ruleType = cursorQuery.getString(cursorQuery.getColumnIndexOrThrow("rule_type"));
                    // Only a stored 1 counts as enabled; any other value is disabled.
                    rule.enabled = cursorQuery.getInt(cursorQuery.getColumnIndexOrThrow("enabled")) == 1;
                    arrayList2.add(rule);
                }
                cursorQuery.close();
            }

        }
        if ("WHITE".equals(str)) {
            activeLabel = R.string.rules_active_whitelist;
        } else if ("MAPPING".equals(str)) {
            activeLabel = R.string.rules_active_mappings;
        } else {
            activeLabel = R.string.rules_active_blocklist;
        }
        // Both labels come from the same rule type, so they always describe the same list. An
        // empty list is still posted so the empty label can show.
        int emptyLabel = "WHITE".equals(str) ? R.string.rules_none_whitelist : "MAPPING".equals(str) ? R.string.rules_none_mappings : R.string.rules_none_blocklist;

        this.activity.mainHandler.post(new RulesListUpdate(this, arrayList2, activeLabel, emptyLabel));
    }

    @Override
    public final void run() {
        int i = this.taskId;
        switch (i) {
            case 0:
                MainActivity mainActivity = this.activity;
                Prefs.showDebugInfo(mainActivity, mainActivity.getString(R.string.dev_build_info), Prefs.buildDebugReport(mainActivity));
                break;
            case 1:
                MainActivity mainActivity2 = this.activity;
                Handler handler = new Handler(Looper.getMainLooper());
                // The handler is bound to the main looper so the background "dev-log" thread can
                // post back to the UI.
                Thread thread = new Thread(new TaskRunnable(handler, mainActivity2, 14, false), "dev-log");
                thread.start();
                break;
            case 2:
                MainActivity mainActivity3 = this.activity;
                mainActivity3.startActivity(new Intent(mainActivity3, (Class<?>) TerminalActivity.class));
                break;
            case 3:
                CharSequence[] charSequenceArr = {this.activity.getString(R.string.dev_preview_info), this.activity.getString(R.string.dev_preview_warning), this.activity.getString(R.string.dev_preview_error)};
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.activity);
                dialogBuilder.setTitle(R.string.dev_preview_dialogs);
                // The same item array goes to the dialog and the listener, so a clicked index maps
                // to the same entry.
                DialogClickListener clickListener = new DialogClickListener(this.activity, 3, charSequenceArr);
                dialogBuilder.setItems(charSequenceArr, clickListener);
                dialogBuilder.show();
                break;
            case 4:
                MainActivity mainActivity4 = this.activity;
                // apply() updates the in-memory preferences at once, so the re-read below sees
                // false and hides the developer layout (8 is View.GONE).
                mainActivity4.getSharedPreferences("developer", 0).edit().putBoolean("enabled", false).apply();
                View viewFindViewById = mainActivity4.findViewById(R.id.layout_developer);
                if (viewFindViewById != null) {
                    viewFindViewById.setVisibility(mainActivity4.getSharedPreferences("developer", 0).getBoolean("enabled", false) ? 0 : 8);
                }

                break;
            case 5:
                MainActivity mainActivity5 = this.activity;
                TextView textView = mainActivity5.splitTunnelSummary;
                if (textView != null) {
                    textView.setText(PrefsHelper.describeSplitTunnel(mainActivity5, mainActivity5.prefs, SplitTunnelLabels.APP_WIDE));
                }

                break;
            case 6:
                new Thread(new SwitchRunnable(11, this), "dorsaza-connectivity").start();
                break;
            case 7:
                MainActivity mainActivity6 = this.activity;
                long[] totals = mainActivity6.database.getTotals();
                long total = totals[0];
                long blocked = totals[1];
                // Blocked share as a percentage: 50 blocked of 200 total gives 25.0. With no
                // queries it is 0 rather than a division by zero.
                double d = total > 0 ? ((double) blocked / total) * 100.0d : 0.0d;
                long counterValue = mainActivity6.blockPolicy.totalQueries.get();
                mainActivity6.mainHandler.post(new ConnectionStatsUpdate(this, total, blocked, d, counterValue));
                break;
            case 8:
                MainActivity mainActivity7 = this.activity;
                ArrayList arrayList = new ArrayList();
                byte[] fallbackQuery = null;

                byte[] byteArray;
                try {
                    // DNS query for google.com, type A, class IN, id 0xABCD, recursion desired
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    bos.write(new byte[]{(byte) 171, (byte) 205});
                    bos.write(new byte[]{(byte) 1, (byte) 0});
                    bos.write(new byte[]{(byte) 0, (byte) 1});
                    bos.write(new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0});
                    for (String str : "google.com".split("\\.")) {
                        byte[] bytes = str.getBytes("UTF-8");
                        bos.write(bytes.length);
                        bos.write(bytes);
                    }
                    bos.write(0);
                    bos.write(new byte[]{(byte) 0, (byte) 1});
                    bos.write(new byte[]{(byte) 0, (byte) 1});
                    byteArray = bos.toByteArray();
                } catch (Exception ignored) {
                    byteArray = fallbackQuery;
                }
                // If building the query failed, no server is tried and an empty list is still
                // posted.
                byte[] queryPacket = byteArray;

                if (queryPacket != null) {
                    // dns_probe_host, when set, sends every probe to that host (runs and tests
                    // point it at a resolver on this machine), on port dns_probe_port.
                    String probeHost = mainActivity7.prefs.getString("dns_probe_host", "");
                    int probePort = mainActivity7.prefs.getInt("dns_probe_port", 53);
                    String[][] dnsServers = {
                        {"Cloudflare", "1.1.1.1", "https://cloudflare-dns.com/dns-query"},
                        {"Google DNS", "8.8.8.8", "https://dns.google/dns-query"},
                        {"AdGuard DNS", "94.140.14.14", "https://dns.adguard-dns.com/dns-query"},
                        {"Quad9", "9.9.9.9", "https://dns.quad9.net/dns-query"}
                    };
                    // Servers are probed one after another, so if all four time out the job takes
                    // at least 6 seconds (4 × 1500 ms).
                    for (int i3 = 0; i3 < 4; i3++) {
                        String[] dnsServer = dnsServers[i3];
                        String serverName = dnsServer[0];
                        String serverIp = dnsServer[1];
                        String dohUrl = dnsServer[2];
                        // Stays -1 when creating, sending or receiving throws, including on
                        // timeout. The entry is then unreachable.
                        long latencyMs = -1;

                        boolean reachable = false;

                        try {
                            // The start time is taken before the socket is created, so latency
                            // includes setup as well as the round trip.
                            long startedAt = SystemClock.elapsedRealtime();
                            DatagramSocket datagramSocket = new DatagramSocket();
                            try {
                                datagramSocket.setSoTimeout(1500);
                                InetAddress byName = InetAddress.getByName(probeHost.isEmpty() ? serverIp : probeHost);
                                datagramSocket.send(new DatagramPacket(queryPacket, queryPacket.length, byName, probePort));
                                // 512 bytes is the classic size limit for a DNS message over UDP.
                                // A longer reply is cut to fit the buffer.
                                byte[] response = new byte[512];
                                DatagramPacket datagramPacket = new DatagramPacket(response, response.length);
                                datagramSocket.receive(datagramPacket);
                                long finishedAt = SystemClock.elapsedRealtime();
                                // Only replies of at least 12 bytes, the size of a DNS header,
                                // count as reachable. Shorter replies still record a latency.
                                if (datagramPacket.getLength() >= 12) {
                                    reachable = true;
                                }

                                latencyMs = finishedAt - startedAt;
                            } finally {
                                datagramSocket.close();
                            }
                        } catch (Exception ignored) {
                        }
                        // One entry is added per server, in array order, whether or not it
                        // answered.
                        arrayList.add(new DnsServerCheck(serverName, serverIp, dohUrl, latencyMs, reachable));
                    }
                }
                mainActivity7.mainHandler.post(new TaskRunnable(this, 24, arrayList));
                break;
            case 9:
                MainActivity mainActivity8 = this.activity;
                mainActivity8.startActivity(new Intent(mainActivity8, (Class<?>) ConnectionCheckActivity.class));
                break;
            case 10:
                MainActivity mainActivity9 = this.activity;
                double averageResponse = mainActivity9.database.getAverageResponseTime();
                int recentQueries = mainActivity9.database.countQueries(60000L);
                long[] queryTotals = mainActivity9.database.getTotals();
                AppConfig statsDb = mainActivity9.database;
                ArrayList arrayList2;
                // Each locked section takes and releases the database monitor on its own, and the
                // calls above take none here. Writers can run in between, so the figures need not
                // describe one instant.
                synchronized (statsDb) {
                    arrayList2 = new ArrayList();
                    long now = System.currentTimeMillis();
                    SQLiteDatabase readableDatabase = statsDb.getReadableDatabase();
                    // eight 15-minute buckets, oldest first
                    for (int i5 = 7; i5 >= 0; i5--) {
                        // Buckets are half-open, [bucketStart, bucketEnd), so a row on a boundary
                        // is counted once. With i5 = 7 the range runs from now minus 120 minutes
                        // to now minus 105 minutes and is labelled "-105m". With i5 = 0 it ends at
                        // now and is labelled "Now".
                        long bucketStart = now - ((i5 + 1) * 900000L);
                        long bucketEnd = now - (i5 * 900000L);
                        String str5 = i5 == 0 ? "Now" : "-" + (i5 * 15L) + "m";
                        Cursor cursorRawQuery = readableDatabase.rawQuery("SELECT status, COUNT(*) FROM query_logs WHERE timestamp >= ? AND timestamp < ? GROUP BY status", new String[]{String.valueOf(bucketStart), String.valueOf(bucketEnd)});
                        int allowedCount = 0;
                        int blockedCount = 0;
                        if (cursorRawQuery != null) {
                            while (cursorRawQuery.moveToNext()) {
                                String string = cursorRawQuery.getString(0);
                                int i7 = cursorRawQuery.getInt(1);
                                // Any status other than BLOCKED, in any case, counts as allowed.
                                // That includes a null status.
                                if ("BLOCKED".equalsIgnoreCase(string)) {
                                    blockedCount += i7;
                                } else {
                                    allowedCount += i7;
                                }
                            }
                            cursorRawQuery.close();
                        }
                        arrayList2.add(new ChartBucket(str5, allowedCount, blockedCount));
                    }
                }
                AppConfig topDb = mainActivity9.database;
                ArrayList topBlocked;
                synchronized (topDb) {
                    topBlocked = topDb.getTopDomains(5, true, 0L);
                }
                AppConfig topDb2 = mainActivity9.database;
                ArrayList topAllowed;
                synchronized (topDb2) {
                    topAllowed = topDb2.getTopDomains(5, false, 0L);
                }
                AppConfig typesDb = mainActivity9.database;
                LinkedHashMap<String, Integer> linkedHashMap;
                synchronized (typesDb) {
                    linkedHashMap = new LinkedHashMap<>();
                    // Rows come ordered by count, descending, and the LinkedHashMap keeps that
                    // order. A null or empty type is stored under "A".
                    Cursor cursorRawQuery2 = typesDb.getReadableDatabase().rawQuery("SELECT query_type, COUNT(*) FROM query_logs GROUP BY query_type ORDER BY COUNT(*) DESC", null);
                    if (cursorRawQuery2 != null) {
                        while (cursorRawQuery2.moveToNext()) {
                            String string2 = cursorRawQuery2.getString(0);
                            if (string2 == null || string2.isEmpty()) {
                                string2 = "A";
                            }
                            linkedHashMap.put(string2, cursorRawQuery2.getInt(1));
                        }
                        cursorRawQuery2.close();
                    }
                }
                String upstreamLabel;
                String upstreamMode = mainActivity9.prefs.getString("upstream_mode", "DOH");
                // Mode matching ignores case. Any mode other than DOT or UDP, including the
                // default, is shown as DoH.
                if ("DOT".equalsIgnoreCase(upstreamMode)) {
                    upstreamLabel = "DoT: " + mainActivity9.prefs.getString("dot_host", "dns.google");
                } else if ("UDP".equalsIgnoreCase(upstreamMode)) {
                    upstreamLabel = "UDP: " + mainActivity9.prefs.getString("upstream_primary", "1.1.1.1");
                } else {
                    String dohUrlPref = mainActivity9.prefs.getString("doh_url", "https://cloudflare-dns.com/dns-query");
                    // Substrings are checked in this order and the first match wins. A URL
                    // matching none is labelled Custom.
                    upstreamLabel = dohUrlPref.contains("cloudflare") ? "DoH: Cloudflare" : dohUrlPref.contains("google") ? "DoH: Google" : dohUrlPref.contains("adguard") ? "DoH: AdGuard" : dohUrlPref.contains("quad9") ? "DoH: Quad9" : "DoH: Custom";
                }
                mainActivity9.mainHandler.post(new DeveloperStatsUpdate(this, upstreamLabel, recentQueries, averageResponse, queryTotals, arrayList2, topBlocked, topAllowed, linkedHashMap));
                break;
            case 11:
                MainActivity mainActivity10 = this.activity;
                mainActivity10.refreshDashboard();
                break;
            case 12:
                exportLogsCsv();
                break;
            case 13:
                MainActivity mainActivity11 = this.activity;
                mainActivity11.refreshLogs();
                break;
            case 14:
                MainActivity mainActivity12 = this.activity;
                mainActivity12.refreshSettings();
                break;
            case 15:
                loadRules();
                break;
            case 16:
                MainActivity mainActivity13 = this.activity;
                mainActivity13.updatePauseStatus();
                // keep ticking once a second while blocking is paused
                if (BlocklistManager.getInstance(mainActivity13).isPaused()) {
                    // Re-posts this same task, so it must first be run on mainHandler's thread.
                    // Ticking stops on the first run that finds blocking no longer paused.
                    mainActivity13.mainHandler.postDelayed(this, 1000);
                }

                break;
            case 17:
                MainActivity mainActivity14 = this.activity;
                final ArrayList recentEntries = mainActivity14.database.getRecentEntries();
                mainActivity14.runOnUiThread(new TaskRunnable(this, 28, recentEntries));
                break;
            default:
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
                            // Lines with fewer than four columns are skipped. Column 0 is the IP
                            // and column 3 the MAC address.
                            String[] columns = line.trim().split("\\s+");
                            if (columns.length >= 4) {
                                String ip = columns[0];
                                String mac = columns[3];
                                // Only well-formed MACs are kept, and the all-zero address is
                                // dropped.
                                if (ArpScanner.MAC_PATTERN.matcher(mac).matches() && !"00:00:00:00:00:00".equals(mac)) {
                                    arpEntries.add(new ArpEntry(ip, mac));
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // A read failure keeps whatever rows were already collected. The list,
                    // possibly empty, is still posted.
                    e.getMessage();
                }
                this.activity.runOnUiThread(new TaskRunnable(this, 29, arpEntries));
                break;
        }
    }
}
