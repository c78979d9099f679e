/*
 * Runs one of many small jobs chosen by code, each of which casts target and payload to the types
 * that branch expects, so a wrong pairing fails with ClassCastException only when run. Background
 * codes (9, 12, 14, 15, 17, 18, 23) do blocking work: syncing filter lists, checking a connection,
 * reading logcat, relaying tunnel packets, listing apps, saving edits and test-resolving a domain.
 * All of them except the packet loop hand their outcome to the main thread as another task. A
 * follow-up TaskRunnable takes the runnable that posted it as target and reaches the posting
 * runnable's fields through it: 7 and 8 read a StatusCallback from the sync runnable's payload,
 * while 11, 13, 16, 21 and 22 read an activity from its target. Several UI branches first drop
 * their result when the activity is finishing or destroyed.
 */
package unnamed;

import androidx.appcompat.app.AlertDialog;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.dns.psbdx.R;
import com.dorsaza.dns.psbdx.nativecore.NativeCore;
import com.dorsaza.dns.psbdx.service.DnsVpnService;
import com.dorsaza.dns.psbdx.ui.ConnectionCheckActivity;
import com.dorsaza.dns.psbdx.ui.FirewallActivity;
import com.dorsaza.dns.psbdx.ui.ListDetailActivity;
import com.dorsaza.dns.psbdx.ui.MainActivity;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.Executors;

/**
 * Each instance is immutable apart from the objects its fields point to, and every follow-up
 * TaskRunnable created here is a fresh instance whose target is the runnable that created it.
 */
public final class TaskRunnable implements Runnable {
    /**
     * Selects the branch in run(); any code not listed in the switch falls to the default branch,
     * which renders discovered network hosts.
     */
    public final int code;
    /**
     * The object the branch acts on, cast to a different type per code; for follow-up codes it is
     * the TaskRunnable that posted them.
     */
    public final Object target;
    /**
     * Per-code input, such as a result list, an exception, the tunnel input stream, a Handler or a
     * domain string.
     */
    public final Object payload;

    public TaskRunnable(Object target, int code, Object payload) {
        this.code = code;
        this.target = target;
        this.payload = payload;
    }

    /**
     * Sets the same three fields as the other constructor, but takes the payload first.
     */
    public TaskRunnable(Object payload, Object target, int code, boolean flag) {
        this.code = code;
        this.payload = payload;
        this.target = target;
    }

    /**
     * Replaces the sources adapter's contents with the payload list, shows the configured count
     * and toggles the empty placeholder; target must be a UiTask and payload an ArrayList.
     */
    private void applySourceItems() {
        MainActivity act = ((UiTask) this.target).activity;
        MultiViewAdapter adapter = act.sourcesAdapter;
        ArrayList sources = (ArrayList) payload;
        ArrayList items = adapter.items;
        // Clearing and then copying keeps the adapter's own list object, so later changes to the
        // payload list do not reach the adapter.
        items.clear();
        items.addAll(sources);
        adapter.notifyDataSetChanged();
        act.sourcesCountText.setText(act.getString(R.string.rules_sources_configured, sources.size()));
        act.sourcesEmptyView.setVisibility(sources.isEmpty() ? View.VISIBLE : View.GONE);
        act.sourcesEmptyText.setText(R.string.txt_no_remote_subscription_sources);
    }

    /**
     * Same replace-and-notify as the sources list, but toggles both the empty view and the list
     * itself so that exactly one of them is visible.
     */
    private void applyEntryItems() {
        MainActivity act = ((UiTask) this.target).activity;
        MultiViewAdapter adapter = act.entriesAdapter;
        ArrayList entries = (ArrayList) payload;
        ArrayList items = adapter.items;
        items.clear();
        items.addAll(entries);
        adapter.notifyDataSetChanged();
        act.entriesEmptyView.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
        act.entriesListView.setVisibility(!entries.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Replace-and-notify for query results; here the target is a QueryTask, not a UiTask.
     */
    private void applyQueryItems() {
        MainActivity act = ((QueryTask) this.target).activity;
        MultiViewAdapter adapter = act.queryAdapter;
        ArrayList results = (ArrayList) payload;
        ArrayList items = adapter.items;
        items.clear();
        items.addAll(results);
        adapter.notifyDataSetChanged();
        act.queryEmptyView.setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public final void run() {
        int code = this.code;
        // Default error text, used by code 8 when the exception has no message and as the fallback
        // message in code 9's all-failed throw.
        String fallbackStr = "Sync failed";

        switch (code) {
            // Applies the app list that was loaded off the main thread: hides the spinner, hands
            // the adapter a PackageManager, then applies the list with the selection chosen by
            // filterFlag[0].
            case 4:
                AppsLoadTask appsLoadTask = (AppsLoadTask) this.target;
                appsLoadTask.loadingView.setVisibility(View.GONE);
                AppsAdapter adapter = appsLoadTask.adapter;
                adapter.packageManager = appsLoadTask.context.getPackageManager();
                // Created lazily and kept on the adapter, so a later reload reuses the same
                // two-thread pool instead of starting another.
                if (adapter.iconExecutor == null) {
                    adapter.iconExecutor = Executors.newFixedThreadPool(2);
                }

                ArrayList appsList = (ArrayList) payload;
                adapter.setApps(appsList, appsLoadTask.filterFlag[0] ? appsLoadTask.primarySelection : appsLoadTask.fallbackSelection);
                // Marks loading as done only once the adapter already holds the list.
                appsLoadTask.loadedFlag[0] = true;
                // Ticks select-all when the applied selection includes a system app; this branch
                // never unticks it.
                if (adapter.hasSelectedSystemApp()) {
                    appsLoadTask.selectAllCheckBox.setChecked(true);
                }
                break;
            case 5:
                // Delivers a loaded icon to a list row. Row views are reused, so the icon is set
                // only if the ImageView's tag still equals the package it was loaded for;
                // otherwise it is dropped.
                ActionTask actionTask = (ActionTask) this.target;
                String packageName = (String) actionTask.primary;
                ImageView iconView = (ImageView) actionTask.second;
                if (packageName.equals(iconView.getTag())) {
                    iconView.setImageDrawable((Drawable) payload);
                }
                break;
            case 6:
                BlocklistManager syncManager = (BlocklistManager) this.target;

                try {
                    String targetDomain = (String) payload;
                    // Adds an allow ("WHITE") rule for the domain and rebuilds at once. A failure
                    // goes to the app's log.
                    DnsRule domainRule = new DnsRule(targetDomain, "WHITE", null, true);
                    AppDatabase store = syncManager.store;
                    store.addRule(domainRule);
                    BlocklistManager.rebuildRules(syncManager);
                } catch (Exception e) {
                    // Catching here keeps a storage or rebuild failure inside run(), so it is only
                    // logged.
                    Logger.warn("Allow rule for " + payload + " not saved: " + e);
                    break;
                }
                break;
            case 7:
                // Progress step posted by code 9 once per enabled source; the target is that sync
                // runnable, whose payload must be the StatusCallback.
                TaskRunnable statusTask = (TaskRunnable) this.target;
                StatusCallback statusCallback = (StatusCallback) statusTask.payload;
                FilterSource source = (FilterSource) payload;
                String displayName = source.name;
                statusCallback.onMessage("Downloading " + displayName + "\u2026");
                break;
            case 8:
                // Failure step posted by code 9; it passes the exception message to the same
                // StatusCallback, or the default text when the message is null.
                TaskRunnable errorTask = (TaskRunnable) this.target;
                StatusCallback errorCallback = (StatusCallback) errorTask.payload;
                Throwable error = (Exception) payload;

                if (error.getMessage() != null) {
                    fallbackStr = error.getMessage();
                }

                errorCallback.onError(fallbackStr);
                break;
            case 9:
                // Background sync of every enabled filter source. Each download failure is
                // recorded without stopping the loop, the rules are rebuilt once after all
                // downloads, and the outcome goes to the main thread as a DownloadFinishedTask or,
                // on any exception, as code 8.
                BlocklistManager manager = (BlocklistManager) this.target;
                AppDatabase storage = manager.store;
                // Posts through the main looper, so the callbacks run on the main thread while
                // this loop keeps downloading.
                Handler handler = new Handler(Looper.getMainLooper());

                try {
                    ArrayList configuredSources = storage.getFilterSources();
                    ArrayList syncedList = new ArrayList();
                    int totalCount = 0;
                    int failedCount = 0;
                    String lastError = null;

                    for (Object sourceObj : configuredSources) {
                        FilterSource filterItem = (FilterSource) sourceObj;
                        if (!filterItem.enabled) {
                            continue;
                        }

                        // Only enabled sources are counted, so disabled ones can neither fail the
                        // sync nor count towards it.
                        totalCount++;
                        handler.post(new TaskRunnable(this, 7, filterItem));

                        try {
                            BlocklistManager.downloadList(manager, filterItem.url);
                            // Only sources that downloaded get fresh counts and timestamps below;
                            // failed ones keep their stored values.
                            syncedList.add(filterItem);
                        } catch (Exception e) {
                            failedCount++;
                            StringBuilder errorBuilder = new StringBuilder();
                            String itemName = filterItem.name;
                            // Overwritten on each failure, so the message thrown below names the
                            // last source that failed.
                            lastError = errorBuilder.append(itemName).append(": ").append(e.getMessage() != null ? e.getMessage() : "download failed").toString();
                        }
                    }

                    // Only fail the whole sync when every enabled source failed
                    if (totalCount > 0 && failedCount == totalCount) {
                        // Example: with 3 enabled sources and 2 failures, 3 != 2 and the sync goes
                        // on; with 3 of 3 failed it throws here. With no enabled sources
                        // totalCount is 0 and the rebuild still runs.
                        throw new IOException(lastError != null ? lastError : fallbackStr);
                    }

                    // Rebuilds once from everything stored; the returned map is keyed by source
                    // URL, which is how each synced source finds its own count.
                    HashMap lineCountsMap = BlocklistManager.rebuildRules(manager);

                    for (Object syncedObj : syncedList) {
                        FilterSource synced = (FilterSource) syncedObj;
                        Integer lineCount = (Integer) lineCountsMap.get(synced.url);
                        // A URL missing from the map gets 0 rather than keeping its old count.
                        synced.ruleCount = lineCount != null ? lineCount : 0;
                        synced.lastUpdated = System.currentTimeMillis();
                        storage.updateSource(synced);
                    }

                    int totalActiveDomains;
                    // Takes the domain total from the native core's stats when that library is
                    // loaded, else from the size of the manager's blockedDomains.
                    if (NativeCore.loaded) {
                        long[] stats = NativeCore.getStats();
                        // [8] is the native block table's domain count. Clamps the native long
                        // count into int range. For example, 3000000000 becomes 2147483647.
                        totalActiveDomains = (int) Math.min(Integer.MAX_VALUE, stats[8]);
                    } else {
                        totalActiveDomains = manager.blockedDomains.size();
                    }

                    // Posted only after every synced source has been saved, so the finished
                    // callback sees the new counts.
                    DownloadFinishedTask successCallback = new DownloadFinishedTask(this, totalActiveDomains, 0);
                    handler.post(successCallback);
                } catch (Exception e) {
                    handler.post(new TaskRunnable(this, 8, e));
                }
                break;
            case 11:
                // Result step posted by code 12; the connection activity is reached through the
                // target runnable's target. Nothing happens if the check was cancelled or the
                // activity is finishing or destroyed. A passed check calls onCheckPassed; a failed
                // one opens a dialog with the server label, the trimmed error log in a scrollable
                // monospace box with a copy action, and a yes/no question.
                if (!((ConnectionCheckActivity) ((TaskRunnable) this.target).target).cancelled) {
                    Activity typedActivity = (Activity) ((TaskRunnable) this.target).target;
                    if (!typedActivity.isFinishing() && !((ConnectionCheckActivity) ((TaskRunnable) this.target).target).isDestroyed()) {
                        ((ConnectionCheckActivity) ((TaskRunnable) this.target).target).hideProgress();
                        // The payload carries success, serverLabel and errorLog; only the failure
                        // path reads the last two.
                        AppContextHolder resultHolder = (AppContextHolder) payload;
                        boolean success = resultHolder.success;
                        ConnectionCheckActivity self = (ConnectionCheckActivity) ((TaskRunnable) this.target).target;

                        if (success) {
                            ConnectionCheckActivity.onCheckPassed(self);
                        } else {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(self);
                            Context contextWrapper = dialogBuilder.getContext();
                            LinearLayout mainLayout = new LinearLayout(contextWrapper);
                            mainLayout.setOrientation(LinearLayout.VERTICAL);
                            int padding = self.dp(24);
                            int topPad = self.dp(12);
                            mainLayout.setPadding(padding, topPad, padding, 0);

                            TextView introText = new TextView(contextWrapper);
                            String failedIntro = self.getString(R.string.conn_failed_intro, (String) resultHolder.serverLabel);
                            introText.setText(failedIntro);
                            introText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
                            mainLayout.addView(introText);

                            String forumUrl = "https://forum.example/";
                            TextView linkView = new TextView(contextWrapper);
                            linkView.setText(forumUrl);
                            linkView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0F);
                            // Only web addresses become links.
                            linkView.setAutoLinkMask(Linkify.WEB_URLS);
                            Linkify.addLinks(linkView, Linkify.WEB_URLS);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            layoutParams.topMargin = self.dp(4);
                            mainLayout.addView(linkView, layoutParams);

                            TextView copyButton = new TextView(contextWrapper);
                            copyButton.setText(R.string.txt_copy_error);
                            copyButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0F);
                            copyButton.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

                            int copyTopPad = self.dp(12);
                            int copyBottomPad = self.dp(4);
                            copyButton.setPadding(0, copyTopPad, 0, copyBottomPad);
                            // The copy action sits at the trailing edge.
                            copyButton.setGravity(Gravity.END);
                            copyButton.setClickable(true);

                            ButtonClickListener copyListener = new ButtonClickListener(self, 2, resultHolder);
                            copyButton.setOnClickListener(copyListener);
                            mainLayout.addView(copyButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                            // errorLog must be non-null here; trimming drops leading and trailing
                            // blank lines so the box starts with text.
                            String trimmedError = ((String) resultHolder.errorLog).trim();
                            TextView errorTextView = new TextView(contextWrapper);
                            errorTextView.setText(trimmedError);
                            errorTextView.setTypeface(Typeface.MONOSPACE);
                            errorTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.0F);
                            errorTextView.setTextIsSelectable(true);

                            int padH = self.dp(10);
                            int padV = self.dp(8);
                            errorTextView.setPadding(padH, padV, padH, padV);

                            GradientDrawable bgDrawable = new GradientDrawable();
                            bgDrawable.setColor(0x22888888);
                            bgDrawable.setCornerRadius(self.dp(8));
                            errorTextView.setBackground(bgDrawable);

                            ScrollView scrollView = new ScrollView(contextWrapper);
                            scrollView.addView(errorTextView);
                            // The fixed height makes a long log scroll inside its own box instead
                            // of pushing the question and buttons off screen.
                            mainLayout.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, self.dp(150)));

                            String question = self.getString(R.string.conn_ask_udp);
                            TextView questionText = new TextView(contextWrapper);
                            questionText.setText(question);
                            questionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
                            questionText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

                            LinearLayout.LayoutParams questionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            questionParams.topMargin = self.dp(14);
                            mainLayout.addView(questionText, questionParams);

                            dialogBuilder.setTitle(R.string.dlg_connection_failed);

                            dialogBuilder.setView(mainLayout);
                            // Not cancellable, so back or an outside touch won't dismiss it and
                            // the user must pick one of the two buttons.
                            dialogBuilder.setCancelable(false);

                            ConnectionCheckDialogListener yesListener = new ConnectionCheckDialogListener(self, 7);

                            dialogBuilder.setPositiveButton(R.string.btn_yes, yesListener);

                            ConnectionCheckDialogListener noListener = new ConnectionCheckDialogListener(self, 6);

                            dialogBuilder.setNegativeButton("No", noListener);

                            self.dialog = dialogBuilder.create();
                            self.dialog.show();
                        }
                    }
                }
                break;
            case 12:
                // Background connection check. A valid proxy config in VPN mode (also the default
                // when no mode is saved) must first pass detectProxyMode; any result other than 1
                // hands off to a ProxyPromptRunnable on the UI thread and skips the check.
                ConnectionCheckActivity checkActivity = (ConnectionCheckActivity) this.target;
                Context context = (Context) payload;

                ProxyConfig rawConfig = ProxyConfig.load(context);
                boolean isActive = false;

                boolean isConfigValid = rawConfig.isValid();
                if (isConfigValid) {
                    SharedPreferences prefs = context.getSharedPreferences("dns_prefs", Context.MODE_PRIVATE);
                    String mode = prefs.getString("operation_mode", "VPN");

                    if ("VPN".equalsIgnoreCase(mode)) {
                        isActive = true;
                    }
                }

                if (isActive) {
                    int proxyType = ActivityUtils.detectProxyMode(context, rawConfig.toProxyInfo());

                    int vpnTunType = 1;

                    if (proxyType != vpnTunType) {
                        checkActivity.runOnUiThread(new ProxyPromptRunnable(this, proxyType, rawConfig, 3));
                        // Leaves run() without posting code 11, so the prompt decides what happens
                        // next.
                        break;
                    }

                    // Stores the application context rather than the activity in this static
                    // field, so the field does not keep the activity alive.
                    Prefs.appContext = context.getApplicationContext();
                    Prefs.setProxyConfig(rawConfig);
                }

                AppContextHolder finalResult;
                try {
                    finalResult = ActivityUtils.checkConnection(context);
                } finally {
                    if (isActive) {
                        Prefs.setProxyConfig(null);
                    }
                }
                // Hands the result to the main thread as code 11 with this runnable as target,
                // which is how code 11 finds the activity.
                checkActivity.runOnUiThread(new TaskRunnable(this, 11, finalResult));
                break;
            case 13:
                // Shows the captured log text; posted by code 14, so that runnable's target must
                // be the MainActivity.
                MainActivity deviceActivity = (MainActivity) ((TaskRunnable) this.target).target;
                if (deviceActivity.isFinishing() || deviceActivity.isDestroyed()) {
                    break;
                }

                String logTitle = deviceActivity.getString(R.string.dev_app_log);
                Prefs.showDebugInfo(deviceActivity, logTitle, (String) payload);
                break;
            case 14:
                // Background dump of the newest 300 logcat lines for this process, with stderr
                // merged into the same stream. On IOException the message is appended after
                // whatever was already read, and the text is posted as code 13 through the Handler
                // passed as payload.
                StringBuilder outputBuilder = new StringBuilder();
                try {
                    int linesToFetch = 300;
                    String linesCount = String.valueOf(linesToFetch);
                    String pidArg = "--pid=" + android.os.Process.myPid();

                    // -d dumps the buffer and exits instead of streaming, so the read loop below
                    // ends; --pid limits output to this process.
                    ProcessBuilder processBuilder = new ProcessBuilder("logcat", "-d", "-t", linesCount, pidArg);
                    processBuilder.redirectErrorStream(true);
                    Process logcatProcess = processBuilder.start();

                    // try-with-resources closes the reader and the process output stream behind
                    // it, even when readLine throws.
                    try (BufferedReader logReader = new BufferedReader(new InputStreamReader(logcatProcess.getInputStream(), StandardCharsets.UTF_8))) {
                        String logLine;
                        while ((logLine = logReader.readLine()) != null) {
                            outputBuilder.append(logLine);
                            outputBuilder.append('\n');
                        }
                    }
                } catch (IOException e) {
                    outputBuilder.append(e.getMessage());
                }

                String finalLogText = outputBuilder.toString();

                Handler taskHandler = (Handler) payload;
                TaskRunnable displayTask = new TaskRunnable(this, 13, finalLogText);
                taskHandler.post(displayTask);
                break;
            case 15:
                // Tunnel read loop for the VPN service that runs while running is true.
                // End-of-stream or an unexpected exception posts SwitchRunnable code 4 to the main
                // handler and ends the loop; an interrupt just ends it. Each packet goes to the
                // primary relay if there is one, else matching IPv4 TCP goes to the secondary
                // relay, else a parsed copy with destination port 53 goes to the DNS executor.
                DnsVpnService vpnService = (DnsVpnService) this.target;
                // One reusable buffer of 32767 bytes, which is the most a single read can fill;
                // each read overwrites it.
                byte[] maxPacketBuffer = new byte[0x7FFF];

                while (vpnService.running) {
                    try {
                        int bytesRead = ((FileInputStream) payload).read(maxPacketBuffer);

                        if (bytesRead < 0) {
                            Log.w("DnsVpnService", "Tunnel read returned end-of-stream; shutting the VPN down");
                            SwitchRunnable shutdownTask = new SwitchRunnable(4, this);
                            vpnService.mainHandler.post(shutdownTask);
                            break;
                        } else if (bytesRead == 0) {
                            // A zero-byte read means no data yet; the 10 ms sleep keeps the loop
                            // from spinning.
                            Thread.sleep(10L);
                        } else {
                            PacketRelay primaryRelay = vpnService.primaryRelay;
                            if (primaryRelay != null) {
                                // The shared buffer is passed without copying, with bytesRead as
                                // the valid length.
                                primaryRelay.handlePacket(maxPacketBuffer, bytesRead);
                            } else {
                                PacketRelay secondaryRelay = vpnService.secondaryRelay;
                                boolean routeToSecondary = false;

                                // 20 bytes is the minimum IPv4 header, so bytes 0 to 19 read below
                                // are present.
                                if (secondaryRelay != null && bytesRead >= 20) {
                                    // The high nibble of byte 0 is the IP version; for a header
                                    // byte such as 0x45 this gives 4.
                                    int version = maxPacketBuffer[0] >> 4;
                                    boolean isIpv4 = version == 4;

                                    // Byte 9 is the IPv4 protocol field, where 6 means TCP.
                                    int protocol = maxPacketBuffer[9] & 255;
                                    boolean isTcp = protocol == 6;

                                    // IPv4 TCP packets addressed to 10.0.0.1
                                    boolean toDnsAddress = false;
                                    if (isIpv4 && isTcp) {
                                        // Bytes 16 to 19 hold the IPv4 destination address,
                                        // compared here octet by octet.
                                        int firstOctet = maxPacketBuffer[16] & 255;
                                        if (firstOctet == 10 && maxPacketBuffer[17] == 0 && maxPacketBuffer[18] == 0 && (maxPacketBuffer[19] & 255) == 1) {
                                            toDnsAddress = true;
                                        }
                                    }

                                    if (toDnsAddress) {
                                        routeToSecondary = true;
                                    }
                                }

                                if (routeToSecondary) {
                                    secondaryRelay.handlePacket(maxPacketBuffer, bytesRead);
                                } else {
                                    // Copies into an exactly sized array because the DNS task runs
                                    // later on another thread while the next read overwrites the
                                    // shared buffer.
                                    byte[] activePacket = new byte[bytesRead];

                                    System.arraycopy(maxPacketBuffer, 0, activePacket, 0, bytesRead);
                                    PacketInfo parsedPacket = PacketParser.parse(activePacket, bytesRead);

                                    // A null parse result or any other port is not forwarded
                                    // anywhere by this loop.
                                    if (parsedPacket != null && parsedPacket.dstPort == 53) {
                                        Runnable dnsTask = new BackgroundTask2(this, parsedPacket, activePacket, 0);
                                        vpnService.dnsExecutor.execute(dnsTask);
                                    }
                                }
                            }
                        }
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that the exception cleared, then leaves the
                        // loop without posting a shutdown.
                        Thread.currentThread().interrupt();
                        break;
                    } catch (Exception e) {
                        // A failed read while running shuts the VPN down, as end-of-stream does.
                        if (vpnService.running) {
                            // Set before posting the shutdown; the end-of-stream path above posts
                            // the same shutdown without setting it.
                            vpnService.stopPending = true;
                            vpnService.mainHandler.post(new SwitchRunnable(4, this));
                        }
                        break;
                    }
                }
                break;
            case 16:
                // Main-thread step posted by code 17; it is skipped if the activity is going away.
                // It replaces the adapter's full app list and reapplies the current filter so the
                // visible subset is rebuilt from the new data.
                FirewallActivity firewallActivity = (FirewallActivity) ((TaskRunnable) this.target).target;
                if (firewallActivity.isFinishing() || firewallActivity.isDestroyed()) {
                    break;
                }

                ArrayList appList = (ArrayList) payload;
                AppListAdapter listAdapter = firewallActivity.appAdapter;
                ArrayList storedApps = listAdapter.apps;
                storedApps.clear();
                storedApps.addAll(appList);
                listAdapter.applyFilter(listAdapter.filter);
                break;
            case 17:
                // Background listing of installed apps that hold INTERNET permission, excluding
                // this app, each with its label and icon. The list is sorted with a
                // StringComparator and posted to the main handler as code 16 with this runnable as
                // target.
                FirewallActivity firewallSelf = (FirewallActivity) this.target;
                ArrayList installedApps = new ArrayList();
                PackageManager packageManager = (PackageManager) payload;

                for (ApplicationInfo appInfo : packageManager.getInstalledApplications(0)) {
                    String targetPkg = appInfo.packageName;
                    if (targetPkg.equals(firewallSelf.getPackageName())) {
                        continue;
                    }

                    String internetPerm = "android.permission.INTERNET";
                    int granted = packageManager.checkPermission(internetPerm, appInfo.packageName);
                    // Apps without INTERNET permission are skipped.
                    if (granted != PackageManager.PERMISSION_GRANTED) {
                        continue;
                    }

                    String appName = String.valueOf(appInfo.loadLabel(packageManager));
                    // Label and icon are loaded here on the background thread, so the UI step only
                    // swaps lists.
                    AppInfo appReference = new AppInfo(appName, appInfo.packageName, appInfo.loadIcon(packageManager));
                    installedApps.add(appReference);
                }

                StringComparator appNameComparator = new StringComparator(2);
                Collections.sort(installedApps, appNameComparator);

                Handler mainHandler = firewallSelf.mainHandler;
                TaskRunnable finishTask = new TaskRunnable(this, 16, installedApps);
                mainHandler.post(finishTask);
                break;
            case 18:
                // Background save of list edits. It posts EditResultTask with 0 after an
                // IOException and with 1 after success, both through the activity's main handler;
                // any other exception leaves run() and nothing is posted.
                ListDetailActivity detailActivity = (ListDetailActivity) this.target;
                Handler editHandler = detailActivity.mainHandler;

                try {
                    BlocklistManager rawManager = BlocklistManager.getInstance(detailActivity);
                    EditSet edits = (EditSet) payload;
                    rawManager.writeEdits(detailActivity.listUrl, edits);
                } catch (IOException ioException) {
                    EditResultTask errorPost = new EditResultTask(this, 0);
                    editHandler.post(errorPost);
                    break;
                }

                EditResultTask successPost = new EditResultTask(this, 1);
                editHandler.post(successPost);
                break;
            case 19:
                RulePage page = (RulePage) payload;
                PageLoadTask pageLoader = (PageLoadTask) this.target;
                ListDetailActivity pageActivity = pageLoader.activity;
                // Cleared before the checks below, so the flag is reset even when the page is then
                // discarded.
                pageActivity.loadingInProgress = false;

                // A generation mismatch means the page belongs to an earlier load, so it is
                // discarded.
                if (pageLoader.generation != pageActivity.generation) {
                    break;
                }
                if (pageActivity.isFinishing() || pageActivity.isDestroyed()) {
                    break;
                }
                if (page != null) {
                    int currentCount = pageActivity.rules.size();

                    ArrayList newRules = page.rules;
                    ArrayList ruleSet = pageActivity.rules;
                    ruleSet.addAll(newRules);

                    RecyclerView.Adapter ruleAdapter = pageActivity.ruleAdapter;
                    int addedCount = newRules.size();

                    // Notifies only the appended range, which starts at the old size; e.g. 50
                    // existing rules plus 25 new ones inserts positions 50 to 74.
                    ruleAdapter.notifyItemRangeInserted(currentCount, addedCount);

                    int nextOffset = page.nextOffset;
                    // Offset and hasMore come from the page, so the next load continues where this
                    // one ended.
                    pageActivity.pageOffset = nextOffset;

                    boolean isMore = page.hasMore;
                    pageActivity.hasMore = isMore;
                }

                // These run even when page is null.
                int visibility = View.GONE;
                if (pageActivity.hasMore) {
                    visibility = View.VISIBLE;
                }
                pageActivity.moreButton.setVisibility(visibility);

                visibility = View.GONE;
                if (pageActivity.rules.isEmpty()) {
                    visibility = View.VISIBLE;
                }
                pageActivity.emptyView.setVisibility(visibility);
                break;
            case 20:
                ActivityRef outerRef = (ActivityRef) this.target;
                MainActivity mainAct = outerRef.activity;
                ServerProfile profile = (ServerProfile) payload;
                mainAct.applyServerProfile(profile, true);
                break;
            case 21:
                // Shows code 23's result text, re-enables the test button and refreshes test
                // state; the target is the code-23 runnable, whose target is the MainActivity.
                MainActivity testActivity = (MainActivity) ((TaskRunnable) this.target).target;
                String resultMsg = (String) payload;

                testActivity.testResultText.setText(resultMsg);
                testActivity.testButton.setEnabled(true);
                testActivity.refreshTestState();
                break;
            case 22:
                // Failure step of code 23: formats the exception message, null included, into the
                // test_error string and re-enables the button, without calling refreshTestState as
                // code 21 does.
                TaskRunnable errorWrapper = (TaskRunnable) this.target;
                MainActivity errActivity = (MainActivity) errorWrapper.target;
                Exception rawException = (Exception) payload;

                String localizedError;
                String errMessage = rawException.getMessage();

                Object[] errorArgs = new Object[1];
                errorArgs[0] = errMessage;

                localizedError = errActivity.getString(R.string.test_error, errorArgs);
                errActivity.testResultText.setText(localizedError);

                errActivity.testButton.setEnabled(true);
                break;
            case 23:
                // Background test resolve of one domain through the activity's resolver, timed in
                // wall-clock milliseconds. A response of at least 12 bytes is reported as
                // override, blocked or resolved, and a shorter or null one as failed. The message
                // goes to the main handler as code 21, or any exception as code 22.
                MainActivity dnsActivity = (MainActivity) this.target;
                String domainToTest = (String) payload;
                Handler uiHandler = dnsActivity.mainHandler;
                String handleResult;
                try {
                    byte[] queryBytes = MainActivity.buildQuery(dnsActivity, domainToTest);
                    long startTime = System.currentTimeMillis();

                    // DNS resolution request via local service core handle
                    String clientIp = "127.0.0.1";
                    int clientPort = -1;
                    int localPort = -1;

                    byte[] responseBytes = dnsActivity.resolver.resolve(queryBytes, queryBytes.length, clientIp, clientPort, null, localPort);
                    long duration = System.currentTimeMillis() - startTime;

                    boolean validResponse = false;
                    // 12 bytes is the DNS header size, so the flag and count bytes read below
                    // exist.
                    if (responseBytes != null && responseBytes.length >= 12) {
                        validResponse = true;
                    }

                    if (validResponse) {
                        int headerByte = responseBytes[3] & 255;
                        // Bytes 2 and 3 are the header flags, and their low four bits are the
                        // RCODE; e.g. 0x81 0x83 gives flags 0x8183 and rcode 3.
                        int flags = (responseBytes[2] & 255) << 8 | headerByte;
                        int rcode = flags & 15;

                        // Bytes 6 and 7 are the big-endian answer count; e.g. 0x00 0x02 gives 2.
                        int answerCount = (responseBytes[6] & 255) << 8 | (responseBytes[7] & 255);
                        // As in the resolver, a trusted domain is never reported as blocked.
                        boolean isBlocked = !AllowListStore.getInstance(dnsActivity).isAllowed(domainToTest)
                                && dnsActivity.blocklistManager.isBlocked(domainToTest);

                        String lowerDomain = domainToTest.toLowerCase(Locale.ROOT);
                        // Override mappings are looked up by the lower-cased domain; Locale.ROOT
                        // keeps the case folding independent of the device language.
                        String overrideIp = (String) dnsActivity.blocklistManager.mappings.get(lowerDomain);

                        // An override wins over a block and a block over a plain resolve, so a
                        // mapped domain that is also blocked is reported as overridden.
                        if (overrideIp != null) {
                            String overrideFormat = " (" + duration + " ms)";
                            handleResult = "\u2705 LOCAL OVERRIDE: Mapped to " + overrideIp + overrideFormat;
                        } else if (isBlocked) {
                            StringBuilder blockedMessage = new StringBuilder();
                            blockedMessage.append("\ud83d\uded1 SINKHOLED: Domain blocked by rules (");
                            blockedMessage.append(duration);
                            blockedMessage.append(" ms, RCODE=");
                            blockedMessage.append(rcode);
                            blockedMessage.append(", Answers=");
                            blockedMessage.append(answerCount);
                            blockedMessage.append(")");
                            handleResult = blockedMessage.toString();
                        } else {
                            StringBuilder successMessage = new StringBuilder();
                            successMessage.append("\u26a1 RESOLVED: ");
                            successMessage.append(answerCount);
                            successMessage.append(" answer(s) received from upstream (");
                            successMessage.append(duration);
                            successMessage.append(" ms)");
                            handleResult = successMessage.toString();
                        }
                    } else {
                        String failureFormat = " (" + duration + " ms)";
                        handleResult = "\u274c FAILED: Upstream timeout or no DNS response received" + failureFormat;
                    }

                    TaskRunnable successTask = new TaskRunnable(this, 21, handleResult);
                    uiHandler.post(successTask);
                } catch (Exception e) {
                    TaskRunnable failureTask = new TaskRunnable(this, 22, e);
                    uiHandler.post(failureTask);
                }
                break;
            case 24:
                // Shows the server check results and marks the fastest server: the reachable one
                // with the smallest positive latency. Non-positive latencies are skipped, ties
                // keep the earlier server, and bestIndex stays -1 when none qualify. Example:
                // unreachable, 0, 40, 30, 30 ms gives index 3.
                MainActivity resultsActivity = ((UiTask) this.target).activity;
                resultsActivity.checkProgress.setVisibility(View.GONE);
                resultsActivity.checkButton.setEnabled(true);

                ItemHolder resultsAdapter = resultsActivity.serverAdapter;
                ArrayList checkedItems = (ArrayList) payload;

                ArrayList holderItems = resultsAdapter.items;
                holderItems.clear();
                // Reset before the new items go in, so the old best index never points into the
                // new list.
                resultsAdapter.bestIndex = -1;
                holderItems.addAll(checkedItems);

                long minResponseTime = Long.MAX_VALUE;
                int bestServerIndex = -1;

                for (int i = 0; i < holderItems.size(); i++) {
                    DnsServerCheck checkItem = (DnsServerCheck) holderItems.get(i);

                    if (!checkItem.reachable) {
                        continue;
                    }

                    long responseTime = checkItem.latency;
                    if (responseTime <= 0L) {
                        continue;
                    }
                    if (responseTime < minResponseTime) {
                        minResponseTime = responseTime;
                        bestServerIndex = i;
                    }
                }

                resultsAdapter.bestIndex = bestServerIndex;
                resultsAdapter.notifyChanged();
                break;
            case 25:
                // Exports query logs: copies the CSV to the clipboard when the service is
                // available, then offers a share chooser; if starting the chooser throws, a toast
                // says the CSV was copied.
                MainActivity logsActivity = ((UiTask) this.target).activity;
                String csvData = (String) payload;

                ClipboardManager clipboard = (ClipboardManager) logsActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    String clipLabel = "DNS Query Logs";
                    ClipData clipData = ClipData.newPlainText(clipLabel, csvData);
                    clipboard.setPrimaryClip(clipData);
                }

                try {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, csvData);

                    String subject = "DorsaZa DNS Logs Export";
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

                    String csvType = "text/csv";
                    shareIntent.setType(csvType);

                    Intent chooser = Intent.createChooser(shareIntent, "Export DNS Logs");
                    logsActivity.startActivity(chooser);
                } catch (Exception e) {
                    int logsCopiedToast = R.string.toast_logs_csv_copied_to_clipboard;
                    Toast.makeText(logsActivity, logsCopiedToast, Toast.LENGTH_SHORT).show();
                }
                break;
            case 26:
                applyQueryItems();
                break;
            case 27:
                applySourceItems();
                break;
            case 28:
                applyEntryItems();
                break;
            default:
                // Any code not listed above lands here and adds discovered hosts to deviceList as
                // name-and-IP rows, or a single muted notice when the list is empty; rows are
                // appended to whatever the container already holds.
                MainActivity wifiActivity = ((UiTask) this.target).activity;
                ArrayList discoveredHosts = (ArrayList) payload;

                if (discoveredHosts.isEmpty()) {
                    TextView emptyView = new TextView(wifiActivity);

                    emptyView.setText(R.string.txt_no_devices_found_or_unavailable);
                    emptyView.setTextColor(wifiActivity.getColor(R.color.text_muted));

                    // The single-float setTextSize uses scaled pixels, so the size follows the
                    // user's font scale.
                    emptyView.setTextSize(12.0f);
                    wifiActivity.deviceList.addView(emptyView);
                } else {
                    Iterator iterator = discoveredHosts.iterator();

                    while (iterator.hasNext()) {
                        ArpEntry networkEntry = (ArpEntry) iterator.next();

                        TextView hostView = new TextView(wifiActivity);

                        String hostName = networkEntry.hostName;
                        String hostIp = networkEntry.ipAddress;
                        String formattedHost = hostName + "  \u2022  " + hostIp;
                        hostView.setText(formattedHost);

                        hostView.setTextColor(wifiActivity.getColor(R.color.text_secondary));

                        hostView.setTextSize(12.0f);

                        int padding = 8;
                        hostView.setPadding(0, padding, 0, padding);
                        wifiActivity.deviceList.addView(hostView);
                    }
                }
                break;
        }
    }
}
