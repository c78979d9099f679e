/*
 * Builds the main screen and wires it to the engine. onCreate looks up the views and attaches
 * numbered listeners: MainActivityClickListener gets the index into CLICK_IDS or 18 plus the index
 * into listIds, and the switch and radio listeners get their array index. It then fills the
 * settings, binds the lists, registers updateReceiver and shows the start dialogs. Database and
 * network work runs on the cached thread pool through UiTask, QueryTask and ActionTask, whose
 * results come back through the refresh and update methods here. The upstream text fields are
 * written to dns_prefs in onPause and read again in onResume. onDestroy unregisters the receiver,
 * clears the handler queue and shuts the pool down.
 */
package com.dorsaza.dns.psbdx.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.dns.psbdx.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.ActionDialogListener;
import unnamed.ActionTask;
import unnamed.ActivityRef;
import unnamed.ActivityUtils;
import unnamed.AppDatabase;
import unnamed.AppUiUtils;
import unnamed.BackgroundTask;
import unnamed.BaseActivity;
import unnamed.BlockPolicy;
import unnamed.BlocklistManager;
import unnamed.ButtonClickListener;
import unnamed.CounterHolder;
import unnamed.CrashReportClickListener;
import unnamed.CrashReporter;
import unnamed.DialogClickHandler;
import unnamed.DialogClickListener;
import unnamed.DomainListAdapter;
import unnamed.LogClickListener;
import unnamed.DnsQueryHandler;
import unnamed.ItemHolder;
import unnamed.LogEntry;
import unnamed.MainActivityClickListener;
import unnamed.MainActivityHolder;
import unnamed.MainCheckChangeListener;
import unnamed.MultiTypeWrapper;
import unnamed.MultiViewAdapter;
import unnamed.Prefs;
import unnamed.PrefsHelper;
import unnamed.QueryTask;
import unnamed.ServerProfile;
import unnamed.SettingsRadioListener;
import unnamed.TaskRunnable;
import unnamed.UiTask;
import unnamed.UpdateChecker;

/**
 * The main screen: status and protection, upstream and app settings, cache, server check, domain
 * test, configuration export/import, and the logs, rules, sources, statistics, hotspot
 * and developer areas. The jobs run in the listeners and tasks of package unnamed,
 * which read and write the public fields below.
 */
public class MainActivity extends BaseActivity {
    /** Click targets, in the order of MainActivityClickListener's action numbers 0..17. */
    private static final int[] CLICK_IDS = {R.id.btn_forum, R.id.btn_doh_adguard, R.id.btn_clear_cache,
            R.id.btn_split_tunnel, R.id.btn_export_config, R.id.btn_import_config, R.id.btn_overlay,
            R.id.btn_shield_exceptions, R.id.btn_copy_address, R.id.btn_check, R.id.btn_test_domain,
            R.id.btn_pause_5, R.id.btn_pause_15, R.id.btn_resume, R.id.btn_notifications,
            R.id.btn_shield_settings, R.id.btn_check_servers, R.id.btn_flush_cache};

    // plumbing
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A cached pool runs its jobs side by side, so two jobs queued one after the other can finish
     * in either order; shutdown in onDestroy lets running jobs end.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool();
    /** The service state and pause changes and new log rows that the engine broadcasts to the app's screens. */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Log broadcasts are debounced: each one cancels the pending refresh and reschedules
            // it 300 ms later, so broadcasts arriving less than 300 ms apart cause one refresh,
            // 300 ms after the last.
            if ("com.dorsaza.dns.psbdx.dns.ACTION_LOG_UPDATED".equals(intent.getAction())) {
                // a burst of queries refreshes the list and the totals once
                mainHandler.removeCallbacks(logRefresh);
                mainHandler.postDelayed(logRefresh, 300);
            } else {
                // Every other registered action, state or pause change, redraws the status and
                // pause views.
                refreshStatus();
                // "Keep remote lists up to date": a start of protection syncs lists last synced over a day ago
                if (intent.getIntExtra("state", 0) == 2 && prefs.getBoolean("remote_sync_auto", false) && database.getFilterSources()
                        .stream().anyMatch(source -> source.enabled && System.currentTimeMillis() - source.lastUpdated > 86400000L)) {
                    syncSources();
                }
            }
        }
    };
    /**
     * Kept as one field instance so that removeCallbacks in the receiver cancels exactly the
     * pending refresh.
     */
    private final Runnable logRefresh = () -> {
        refreshStatsPanel();
        refreshLogs();
        refreshClientList();
    };
    /** dns_prefs */
    public SharedPreferences prefs;
    /**
     * Shared instances taken through getInstance in onCreate; the listeners and tasks reach them
     * through these fields.
     */
    public AppDatabase database;
    public BlocklistManager blocklistManager;
    public DnsQueryHandler resolver;
    public BlockPolicy blockPolicy;

    // status
    public boolean isOnline = true;
    public View offlineBanner;
    public long lastCheckClickTime;
    public TextView statusText;
    public TextView queryCounterText;
    public TextView pauseStatusText;
    public View pauseButtons;
    public View resumeButton;
    public TextView serverAddressText;
    public TextView splitTunnelSummary;

    // upstream and settings
    public EditText dohUrlInput;
    public EditText dotHostInput;
    public EditText dotPortInput;
    public EditText upstreamPrimaryInput;
    public EditText upstreamSecondaryInput;
    public CompoundButton dohToggle;
    public TextView trafficUpstreamText;
    public View dohSettingsView;
    public View dotSettingsView;
    public View udpSettingsView;
    public View serverSettingsView;

    // cache and server check
    public TextView cacheStatsText;
    public View checkProgress;
    public View checkButton;
    public ItemHolder serverAdapter;

    // domain test
    public EditText testDomainInput;
    public TextView testResultText;
    public View testButton;

    // statistics, logs, rules and sources, hotspot
    public long totalQueries;
    public long blockedQueries;
    public TextView statsText;
    /**
     * One of "ALL", "BLOCKED" or "ALLOWED", set by setLogFilter and passed to the log search.
     */
    public String filterKey = "ALL";
    public MultiViewAdapter queryAdapter;
    public View queryEmptyView;
    /**
     * The open rules tab, set by openList; addRuleFromInput turns it into the rule type.
     */
    public String rulesTab;
    public DomainListAdapter listAdapter;
    public TextView rulesLabelText;
    public View rulesPanel;
    public View sourcesPanel;
    public EditText ruleDomainInput;
    public EditText ruleIpInput;
    public EditText logSearchInput;
    public TextView logStateText;
    public TextView globalLimitText;
    public MultiViewAdapter entriesAdapter;
    public View entriesEmptyView;
    public View entriesListView;
    public MultiViewAdapter sourcesAdapter;
    public TextView sourcesCountText;
    public TextView sourcesEmptyText;
    public View sourcesEmptyView;
    public View syncButton;
    public ViewGroup deviceList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // prefs has to be set before refreshSettings, the list setup and the start dialogs below,
        // which all read it.
        prefs = getSharedPreferences("dns_prefs", MODE_PRIVATE);
        database = AppDatabase.getInstance(this);
        blocklistManager = BlocklistManager.getInstance(this);
        resolver = DnsQueryHandler.getInstance(this);
        blockPolicy = BlockPolicy.getInstance(this);

        offlineBanner = findViewById(R.id.tv_offline_banner);
        statusText = findViewById(R.id.tv_status);
        queryCounterText = findViewById(R.id.tv_query_counter);
        pauseStatusText = findViewById(R.id.tv_pause_status);
        pauseButtons = findViewById(R.id.layout_pause_buttons);
        resumeButton = findViewById(R.id.btn_resume);
        serverAddressText = findViewById(R.id.tv_server_address);
        splitTunnelSummary = findViewById(R.id.tv_split_summary);
        dohUrlInput = findViewById(R.id.et_doh_url);
        dotHostInput = findViewById(R.id.et_dot_host);
        dotPortInput = findViewById(R.id.et_dot_port);
        upstreamPrimaryInput = findViewById(R.id.et_upstream_primary);
        upstreamSecondaryInput = findViewById(R.id.et_upstream_secondary);
        dohToggle = findViewById(R.id.rb_upstream_doh);
        trafficUpstreamText = findViewById(R.id.tv_traffic_upstream);
        dohSettingsView = findViewById(R.id.layout_doh_settings);
        dotSettingsView = findViewById(R.id.layout_dot_settings);
        udpSettingsView = findViewById(R.id.layout_udp_settings);
        serverSettingsView = findViewById(R.id.layout_server_settings);
        cacheStatsText = findViewById(R.id.tv_cache_stats);
        checkProgress = findViewById(R.id.pb_check_servers);
        checkButton = findViewById(R.id.btn_check_servers);
        serverAdapter = new ItemHolder(new ActivityRef(this, 0), findViewById(R.id.ll_server_results));
        testDomainInput = findViewById(R.id.et_test_domain);
        testResultText = findViewById(R.id.tv_test_result);
        testButton = findViewById(R.id.btn_test_domain);
        statsText = findViewById(R.id.tv_stats);

        // The array position becomes the listener's action number, so inserting an id into
        // CLICK_IDS shifts every later action.
        for (int i = 0; i < CLICK_IDS.length; i++) {
            findViewById(CLICK_IDS[i]).setOnClickListener(new MainActivityClickListener(this, i));
        }
        // Index 0..3 selects the switch's case in MainCheckChangeListener: cache, remote sync,
        // auto start, listen on all interfaces.
        int[] switches = {R.id.sw_cache_enabled, R.id.sw_remote_sync, R.id.sw_auto_start, R.id.sw_listen_all};
        for (int i = 0; i < switches.length; i++) {
            ((CompoundButton) findViewById(switches[i])).setOnCheckedChangeListener(new MainCheckChangeListener(this, i));
        }
        // Index 0..3 selects the case in SettingsRadioListener: block action, theme, mode,
        // upstream.
        int[] radios = {R.id.rg_block_action, R.id.rg_theme, R.id.rg_mode, R.id.rg_upstream};
        for (int i = 0; i < radios.length; i++) {
            ((RadioGroup) findViewById(radios[i])).setOnCheckedChangeListener(new SettingsRadioListener(this, i));
        }
        // The listeners are attached before the saved values are filled in, so setting a value
        // that differs from the layout's fires its listener once.
        refreshSettings();
        mainHandler.post(new UiTask(this, 5));

        initLists();
        // The three actions handled by updateReceiver: state, pause and log updates.
        IntentFilter updates = new IntentFilter(PrefsHelper.ACTION_STATE_CHANGED);
        updates.addAction("com.dorsaza.dns.psbdx.dns.ACTION_PAUSE_STATE_CHANGED");
        updates.addAction("com.dorsaza.dns.psbdx.dns.ACTION_LOG_UPDATED");
        // The flagged overload exists from API 33; RECEIVER_NOT_EXPORTED keeps other apps from
        // delivering these actions to the receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(updateReceiver, updates, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(updateReceiver, updates);
        }
        showCrashReport();
        showStartDialogs();
        startUpdateCheck();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause writes these back: re-read them, the connection check may have changed them.
        upstreamPrimaryInput.setText(prefs.getString("upstream_primary", "1.1.1.1"));
        upstreamSecondaryInput.setText(prefs.getString("upstream_secondary", "8.8.8.8"));
        refreshUpstreamLabel();
        refreshDashboard();
        reloadLists();
        // UiTask 6 runs on the pool, off the main thread.
        executor.execute(new UiTask(this, 6));
        // After a return to the screen the pause countdown is restarted, because onDestroy and
        // pauseProtection clear the handler queue.
        if (blocklistManager.isPaused()) {
            mainHandler.post(new UiTask(this, 16));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each time the screen leaves the foreground the typed upstream values are saved, even if
        // they were not edited.
        saveUpstreamFields();
    }

    @Override
    protected void onDestroy() {
        // Matches the registerReceiver in onCreate; updates stop for this instance from here on.
        unregisterReceiver(updateReceiver);
        // The null token drops every pending post, including the delayed log refresh and the pause
        // countdown.
        mainHandler.removeCallbacksAndMessages(null);
        executor.shutdown();
        super.onDestroy();
    }

    /** The unsupported-Android warning until acknowledged for this SDK, else the what's-new dialog once per version. */
    private void showStartDialogs() {
        // The unsupported warning shows for an SDK above 37 until acknowledged for that exact SDK,
        // and while it shows the what's-new dialog waits for a later start; 13 is the same code
        // that applyServerProfile compares against.
        if (Build.VERSION.SDK_INT > 37 && prefs.getInt("android_unsupported_warning_ack_sdk", 0) != Build.VERSION.SDK_INT) {
            Prefs.showUnsupportedAndroidDialog(this, prefs);
        } else if (prefs.getInt("whats_new_seen_code", 0) < 13) {
            AppUiUtils.showWhatsNewDialog(this, prefs, executor);
        }
    }

    /** Runs the update check (BackgroundTask default) when its next-check time has come. */
    private void startUpdateCheck() {
        // A missing next-check time reads as 0, so the first start checks at once; compareAndSet
        // lets only one check run at a time, even across screen instances.
        if (System.currentTimeMillis() >= prefs.getLong("update_next_check_ms", 0L)
                && UpdateChecker.running.compareAndSet(false, true)) {
            executor.execute(new BackgroundTask(new ActivityRef(this, 0), 9, prefs));
        }
    }

    /** Writes the upstream text fields to dns_prefs (also before the domain test) and shows them in the label. */
    public void saveUpstreamFields() {
        // Guards a call before onCreate has set prefs.
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("doh_url", dohUrlInput.getText().toString().trim());
        edit.putString("dot_host", dotHostInput.getText().toString().trim());
        try {
            // A port that does not parse is skipped, so the last saved dot_port stays.
            edit.putInt("dot_port", Integer.parseInt(dotPortInput.getText().toString().trim()));
        } catch (NumberFormatException ignored) {
        }
        edit.putString("upstream_primary", upstreamPrimaryInput.getText().toString().trim());
        edit.putString("upstream_secondary", upstreamSecondaryInput.getText().toString().trim());
        // apply writes in the background; the in-memory values are already updated for
        // refreshUpstreamLabel below.
        edit.apply();
        refreshUpstreamLabel();
    }

    // ---- status

    /** Status line and the start/stop label of the check button. */
    public void refreshStatusBanner() {
        // Service state 0 is the only one shown as stopped; paused is shown only while the service
        // state is not 0.
        boolean running = ActivityUtils.serviceState != 0;
        int status = !running ? R.string.main_status_stopped
                : blocklistManager.isPaused() ? R.string.main_status_paused : R.string.main_status_running;
        statusText.setText(status);
        ((TextView) findViewById(R.id.btn_check)).setText(running ? R.string.main_stop : R.string.main_start);
        offlineBanner.setVisibility(isOnline ? View.GONE : View.VISIBLE);
        // The address is followed by server_port, 5353 when none is saved.
        serverAddressText.setText(ActivityUtils.localAddress(this) + ":" + prefs.getInt("server_port", 5353));
    }

    /** After the service was stopped or restarted. */
    public void refreshStatus() {
        refreshStatusBanner();
        updatePauseUi();
    }

    /** After the connectivity probe set isOnline. */
    public void updateConnectionStatus() {
        refreshStatusBanner();
    }

    /** Status, pause state, cache figures and totals. */
    public void refreshDashboard() {
        refreshStatus();
        refreshCacheStats();
        executor.execute(new UiTask(this, 7));
    }

    // ---- protection

    public static void pauseProtection(MainActivity activity, long durationMs, String label) {
        // The pause is applied first, so the status and pause views drawn next already read it as
        // paused.
        activity.blocklistManager.pause(durationMs);
        Toast.makeText(activity, activity.getString(R.string.main_paused_for, label), Toast.LENGTH_SHORT).show();
        activity.updateProtectionState();
        activity.updatePauseUi();
        // Clearing the queue drops any earlier countdown and also a pending log refresh, so
        // exactly one UiTask 16 ticks after this.
        activity.mainHandler.removeCallbacksAndMessages(null);
        activity.mainHandler.post(new UiTask(activity, 16));
    }

    public void updateProtectionState() {
        refreshStatusBanner();
    }

    /** Pause buttons while protecting, the resume button and countdown while paused. */
    public void updatePauseUi() {
        boolean paused = blocklistManager.isPaused();
        pauseButtons.setVisibility(paused ? View.GONE : View.VISIBLE);
        resumeButton.setVisibility(paused ? View.VISIBLE : View.GONE);
        pauseStatusText.setVisibility(paused ? View.VISIBLE : View.GONE);
        updatePauseStatus();
    }

    /** The countdown, once a second while paused (UiTask 16). */
    public void updatePauseStatus() {
        // Whole seconds left, never negative; e.g. 125400 ms left gives 125 s, shown as "2:05".
        long left = Math.max(0L, blocklistManager.pausedUntil - SystemClock.elapsedRealtime()) / 1000L;
        pauseStatusText.setText(getString(R.string.main_pause_left, String.format(Locale.US, "%d:%02d", left / 60, left % 60)));
        // At zero, with the pause buttons still hidden, the pause views and status banner are
        // redrawn.
        if (left == 0 && pauseButtons.getVisibility() != View.VISIBLE) {
            updatePauseUi();
            refreshStatusBanner();
        }
    }

    // ---- cache, statistics, test

    public void refreshCacheStats() {
        unnamed.DnsCacheManager cache = resolver.cache;
        int size;
        // The entry count is read while holding the cache's lock; hits and misses are read through
        // their own get calls.
        synchronized (cache) {
            size = cache.entries.size();
        }
        cacheStatsText.setText(getString(R.string.main_cache_stats, size, cache.hits.get(), cache.misses.get()));
    }

    public void refreshStatsPanel() {
        executor.execute(new UiTask(this, 7));
    }

    /** Totals from the last UiTask 7, and the live query counter. */
    public void updateStatsView() {
        // Counted from the last statistics reset (persistStats); a cleared log starts again at 0.
        long total = Math.max(0L, totalQueries - prefs.getLong("stats_base_total", 0L));
        // Math.max keeps the figure at 0 when a saved zero point is larger than the current
        // totals.
        long blocked = Math.max(0L, blockedQueries - prefs.getLong("stats_base_blocked", 0L));
        // Integer percent rounded down; e.g. 37 blocked of 200 gives 18, and no queries give 0
        // instead of dividing by zero.
        long pct = total > 0 ? blocked * 100 / total : 0;
        statsText.setText(getString(R.string.main_stats, total, blocked, pct));
    }

    /** Keeps a statistics reset: the log totals at the reset become the zero point. */
    public void persistStats() {
        executor.execute(() -> {
            // Runs on the pool; entry 0 is stored as the total and entry 1 as the blocked zero
            // point.
            long[] totals = database.getTotals();
            prefs.edit().putLong("stats_base_total", totals[0]).putLong("stats_base_blocked", totals[1]).apply();
        });
    }

    public void updateStats() {
        refreshStatsPanel();
        // The developer statistics job (UiTask 10) runs only while the developer area is switched
        // on.
        if (isDeveloperOn()) {
            executor.execute(new UiTask(this, 10));
        }
    }

    public void refreshTestState() {
        refreshCacheStats();
    }

    /** A DNS query (type A, recursion desired) for the domain test. */
    public static byte[] buildQuery(MainActivity activity, String domain) {
        // The query id is the low 16 bits of the uptime in ms; e.g. 70000 & 0xFFFF = 4464.
        return ActivityUtils.buildQuery((int) (SystemClock.elapsedRealtime() & 0xFFFF), domain);
    }

    // ---- settings

    /** Puts dns_prefs and ui_prefs into the settings views; checking a radio runs its listener. */
    public void refreshSettings() {
        // These defaults are the same ones refreshUpstreamLabel and onResume use, so an unset
        // preference shows the same value everywhere.
        dohUrlInput.setText(prefs.getString("doh_url", "https://cloudflare-dns.com/dns-query"));
        dotHostInput.setText(prefs.getString("dot_host", "dns.google"));
        dotPortInput.setText(String.valueOf(prefs.getInt("dot_port", 853)));
        upstreamPrimaryInput.setText(prefs.getString("upstream_primary", "1.1.1.1"));
        upstreamSecondaryInput.setText(prefs.getString("upstream_secondary", "8.8.8.8"));
        // Any saved mode other than DOT or UDP checks the DoH radio.
        String upstream = prefs.getString("upstream_mode", "DOH");
        ((RadioGroup) findViewById(R.id.rg_upstream)).check("DOT".equals(upstream) ? R.id.rb_upstream_dot
                : "UDP".equals(upstream) ? R.id.rb_upstream_udp : R.id.rb_upstream_doh);
        ((RadioGroup) findViewById(R.id.rg_block_action)).check("NXDOMAIN".equals(prefs.getString("block_action", "ZERO_IP"))
                ? R.id.rb_block_nxdomain : R.id.rb_block_zero_ip);
        ((RadioGroup) findViewById(R.id.rg_mode)).check("SERVER".equals(prefs.getString("operation_mode", "VPN"))
                ? R.id.rb_mode_server : R.id.rb_mode_vpn);
        String theme = AppUiUtils.getAppTheme(this);
        ((RadioGroup) findViewById(R.id.rg_theme)).check("light".equals(theme) ? R.id.rb_theme_light
                : "dark".equals(theme) ? R.id.rb_theme_dark : R.id.rb_theme_system);
        ((CompoundButton) findViewById(R.id.sw_cache_enabled)).setChecked(prefs.getBoolean("cache_enabled", true));
        ((CompoundButton) findViewById(R.id.sw_remote_sync)).setChecked(prefs.getBoolean("remote_sync_auto", false));
        ((CompoundButton) findViewById(R.id.sw_auto_start)).setChecked(prefs.getBoolean("auto_start_on_boot", false));
        ((CompoundButton) findViewById(R.id.sw_listen_all)).setChecked(prefs.getBoolean("server_listen_all_interfaces", false));
        refreshUpstreamLabel();
    }

    /** The traffic card's upstream label, from the saved upstream mode (also on each upstream radio change and save). */
    public void refreshUpstreamLabel() {
        String upstream = prefs.getString("upstream_mode", "DOH");
        String label = "DOT".equals(upstream) ? "DoT: " + prefs.getString("dot_host", "dns.google")
                : "UDP".equals(upstream) ? "UDP: " + prefs.getString("upstream_primary", "1.1.1.1")
                : getString(R.string.traffic_upstream_doh, prefs.getString("doh_url", "https://cloudflare-dns.com/dns-query"));
        trafficUpstreamText.setText(label);
    }

    /** After an import. */
    public void reloadSettings() {
        refreshSettings();
    }

    public void refreshViews() {
        refreshDashboard();
        reloadLists();
    }

    /** The shield settings: the shield_* switches the web shield reads, in one multi-choice dialog. */
    public void showShieldSettings() {
        // The keys and defaults line up by index with the options of main_shield_options; each
        // tick is saved at once, and OK only closes the dialog.
        String[] keys = {"shield_inspect_web", "shield_http_warning", "shield_download", "shield_record_payloads", "shield_blocklist_page"};
        boolean[] defaults = {false, true, true, false, true};
        boolean[] checked = new boolean[keys.length];
        for (int i = 0; i < keys.length; i++) {
            checked[i] = prefs.getBoolean(keys[i], defaults[i]);
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.main_shield_settings)
                .setMultiChoiceItems(R.array.main_shield_options, checked, (d, which, on) -> prefs.edit().putBoolean(keys[which], on).apply())
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** The update check's result (TaskRunnable 20): offers a newer version. */
    public void applyServerProfile(ServerProfile profile, boolean notify) {
        // Nothing is shown for no profile, a version code of 13 or lower, a silent check, or a
        // screen that is closing.
        if (profile == null || profile.versionCode <= 13 || !notify || isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.main_update_title, profile.versionName))
                .setMessage(profile.notes)
                .setPositiveButton(R.string.main_update_open, (d, w) -> PrefsHelper.openLink(this, profile.url))
                .setNegativeButton(R.string.main_update_later, null)
                .show();
    }

    public void applyChoice(int which, int value) {
        // Nothing builds its listener (ButtonClickListener 8), so there is nothing to apply.
    }

    public static void applySelection(MainActivity activity, String value) {
        // Nothing builds its listener (DialogClickListener 8), so there is nothing to apply.
    }

    // ---- logs, rules, sources, hotspot, tools, developer area, crash report

    /** Binds the views of the query log, rules and sources, hotspot devices, tools and developer area. */
    private void initLists() {
        ActivityRef ref = new ActivityRef(this, 0);
        // Each list gets the same ActivityRef, through which its rows reach this screen.
        queryAdapter = new MultiViewAdapter(2);
        queryAdapter.listener = ref;
        bindList(R.id.rv_logs, queryAdapter);
        queryEmptyView = findViewById(R.id.tv_logs_empty);
        logSearchInput = findViewById(R.id.et_log_search);
        logStateText = findViewById(R.id.tv_log_state);
        findViewById(R.id.btn_log_search).setOnClickListener(v -> refreshLogs());

        rulesLabelText = findViewById(R.id.tv_rules_label);
        rulesPanel = findViewById(R.id.layout_rules_panel);
        ruleDomainInput = findViewById(R.id.et_rule_domain);
        ruleIpInput = findViewById(R.id.et_rule_ip);
        listAdapter = new DomainListAdapter(0);
        listAdapter.tag = ref;
        bindList(R.id.rv_rules, listAdapter);
        findViewById(R.id.btn_add_rule).setOnClickListener(v -> addRuleFromInput());
        findViewById(R.id.btn_rules_remote).setOnClickListener(v -> openList("REMOTE"));

        sourcesPanel = findViewById(R.id.layout_sources_panel);
        sourcesAdapter = new MultiViewAdapter(0);
        sourcesAdapter.listener = ref;
        bindList(R.id.rv_sources, sourcesAdapter);
        sourcesCountText = findViewById(R.id.tv_sources_count);
        sourcesEmptyText = findViewById(R.id.tv_sources_empty);
        // The sources empty view is the same view as the empty text.
        sourcesEmptyView = sourcesEmptyText;
        syncButton = findViewById(R.id.btn_sync_sources);
        syncButton.setOnClickListener(v -> syncSources());
        findViewById(R.id.btn_add_source).setOnClickListener(v -> showAddSourceDialog());

        entriesAdapter = new MultiViewAdapter(1);
        entriesAdapter.listener = ref;
        entriesAdapter.extra = blockPolicy;
        entriesListView = bindList(R.id.rv_devices, entriesAdapter);
        entriesEmptyView = findViewById(R.id.tv_devices_empty);
        globalLimitText = findViewById(R.id.tv_global_limit);
        deviceList = findViewById(R.id.ll_arp_devices);
        findViewById(R.id.btn_devices_refresh).setOnClickListener(v -> refreshClientList());
        findViewById(R.id.btn_global_limit).setOnClickListener(v -> showGlobalLimitDialog());
        // Old device rows are removed before the scan so that its results replace them.
        findViewById(R.id.btn_arp_scan).setOnClickListener(v -> {
            deviceList.removeAllViews();
            // any job number past 17 is UiTask's ARP scan
            executor.execute(new UiTask(this, 18));
        });

        // MainActivityClickListener actions 18..29 (19 is a second export entry; 29 and up open
        // the mappings)
        int[] listIds = {R.id.btn_export_logs, 0, R.id.btn_log_all, R.id.btn_log_blocked, R.id.btn_log_allowed,
                R.id.btn_clear_logs, R.id.btn_log_on, R.id.btn_log_off, R.id.btn_reset_stats,
                R.id.btn_rules_blocked, R.id.btn_rules_whitelist, R.id.btn_rules_mappings};
        for (int i = 0; i < listIds.length; i++) {
            if (listIds[i] != 0) {
                findViewById(listIds[i]).setOnClickListener(new MainActivityClickListener(this, 18 + i));
            }
        }

        findViewById(R.id.btn_open_analyzer).setOnClickListener(v -> startActivity(new Intent(this, NetworkAnalyzerActivity.class)));
        findViewById(R.id.btn_open_firewall).setOnClickListener(v -> startActivity(new Intent(this, FirewallActivity.class)));
        findViewById(R.id.btn_open_trusted).setOnClickListener(v -> startActivity(new Intent(this, TrustedListActivity.class)));
        findViewById(R.id.btn_open_proxy).setOnClickListener(v -> startActivity(new Intent(this, ProxySetupActivity.class)));

        // developer area: seven taps on the version unlock it; UiTask 0..4 are its buttons
        findViewById(R.id.tv_app_version).setOnClickListener(new DialogClickHandler(new Toast[1], this, new CounterHolder(), 0));
        int[] devIds = {R.id.btn_dev_build_info, R.id.btn_dev_app_log, R.id.btn_dev_terminal, R.id.btn_dev_preview, R.id.btn_dev_disable};
        for (int i = 0; i < devIds.length; i++) {
            // The button's position in devIds is its UiTask job number, 0..4.
            Prefs.setClickListener(this, devIds[i], new UiTask(this, i));
        }
        findViewById(R.id.btn_dev_stats).setOnClickListener(v -> executor.execute(new UiTask(this, 10)));
        // The developer area's visibility is set once here, from the "developer" preferences.
        findViewById(R.id.layout_developer).setVisibility(isDeveloperOn() ? View.VISIBLE : View.GONE);

        updateLogState();
        // Sets the initial filter and runs the first log search; openList then opens the default
        // tab and loads it.
        setLogFilter(this, filterKey);
        openList("BLOCKED");
        refreshClientList();
        refreshLimits();
    }

    private View bindList(int id, RecyclerView.Adapter adapter) {
        RecyclerView list = findViewById(id);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        return list;
    }

    private boolean isDeveloperOn() {
        return getSharedPreferences("developer", MODE_PRIVATE).getBoolean("enabled", false);
    }

    /** The last crash (files/crash/last-crash.txt) with copy and e-mail buttons. */
    private void showCrashReport() {
        File file = CrashReporter.getCrashFile(this);
        // Without a crash file no dialog is shown.
        if (!file.isFile()) {
            return;
        }
        StringBuilder report = new StringBuilder();
        // Read as UTF-8 in 4096-character chunks; any read error drops the report without a
        // dialog.
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            char[] buffer = new char[4096];
            int n;
            while ((n = reader.read(buffer)) != -1) {
                report.append(buffer, 0, n);
            }
        } catch (IOException e) {
            return;
        }
        String text = report.toString();
        new AlertDialog.Builder(this)
                .setTitle(R.string.crash_report_title)
                .setMessage(text)
                .setPositiveButton(R.string.crash_report_copy, new CrashReportClickListener(this, text, 0))
                .setNeutralButton(R.string.crash_report_email, new CrashReportClickListener(this, text, 1))
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }

    public void refreshState() {
        reloadLists();
    }

    /** After the query log was deleted (SwitchRunnable 14); the statistics start again from 0. */
    public void clearLogList() {
        // The shown rows go at once, without waiting for a reload.
        queryAdapter.items.clear();
        queryAdapter.notifyDataSetChanged();
        queryEmptyView.setVisibility(View.VISIBLE);
        // With the log gone the zero points are removed, so the totals start again from the new
        // log.
        prefs.edit().remove("stats_base_total").remove("stats_base_blocked").apply();
    }

    /** Searches the log for the search text and the filter (QueryTask, then TaskRunnable 26). */
    public void refreshLogs() {
        // The search text is trimmed before the query runs on the pool.
        executor.execute(new QueryTask(this, logSearchInput.getText().toString().trim(), 0L, 0L));
    }

    /** Loads the open tab (UiTask 15): custom rules, or the remote sources. */
    public void reloadLists() {
        executor.execute(new UiTask(this, 15));
    }

    public void reloadData() {
        reloadLists();
    }

    /** Opens a tab of the rules card: BLOCKED, WHITELIST, MAPPINGS or REMOTE. */
    public void openList(String list) {
        rulesTab = list;
        boolean remote = "REMOTE".equals(list);
        rulesPanel.setVisibility(remote ? View.GONE : View.VISIBLE);
        sourcesPanel.setVisibility(remote ? View.VISIBLE : View.GONE);
        // The IP field is shown only for the mappings tab, the only tab whose rules take an
        // address.
        ruleIpInput.setVisibility("MAPPINGS".equals(list) ? View.VISIBLE : View.GONE);
        reloadLists();
    }

    /** The rule of the open tab for the typed domain (and IP for a mapping). */
    private void addRuleFromInput() {
        // Lowercased with Locale.ROOT so the result does not depend on the device language.
        String domain = ruleDomainInput.getText().toString().trim().toLowerCase(Locale.ROOT);
        String ip = ruleIpInput.getText().toString().trim();
        boolean mapping = "MAPPINGS".equals(rulesTab);
        // The domain is always required, and the IP only on the mappings tab; either gap shows the
        // same toast.
        if (domain.isEmpty() || (mapping && ip.isEmpty())) {
            Toast.makeText(this, R.string.toast_please_enter_a_domain_name, Toast.LENGTH_SHORT).show();
            return;
        }
        // MAPPINGS becomes MAPPING, WHITELIST becomes WHITE and any other tab, BLOCKED included,
        // becomes BLOCK; an IP is passed only for a mapping.
        applyRule(this, domain, mapping ? "MAPPING" : "WHITELIST".equals(rulesTab) ? "WHITE" : "BLOCK", mapping ? ip : null);
        // The fields are cleared at once, before the rule is saved on the pool.
        ruleDomainInput.setText("");
        ruleIpInput.setText("");
    }

    /** Name and https URL of a new remote list (ActionDialogListener 3). */
    private void showAddSourceDialog() {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        form.setPadding(pad, pad / 2, pad, 0);
        EditText nameInput = new EditText(this);
        nameInput.setId(R.id.et_source_name);
        nameInput.setHint(R.string.main_sources_name_hint);
        EditText urlInput = new EditText(this);
        urlInput.setId(R.id.et_source_url);
        urlInput.setHint(R.string.main_sources_url_hint);
        form.addView(nameInput);
        form.addView(urlInput);
        new AlertDialog.Builder(this)
                .setTitle(R.string.main_sources_add_title)
                .setView(form)
                .setPositiveButton(R.string.main_sources_add_button, new ActionDialogListener((Activity) this, nameInput, urlInput, 3))
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }

    /** Downloads every enabled remote list (TaskRunnable 9); MultiTypeWrapper reports to this screen. */
    private void syncSources() {
        // The button is disabled here, so a second sync cannot be started from it during this one.
        syncButton.setEnabled(false);
        // Runs on its own named thread, not the pool, so the shutdown in onDestroy does not reach
        // it.
        new Thread(new TaskRunnable(blocklistManager, 9, new MultiTypeWrapper(0, new MainActivityHolder(this))), "dorsaza-sync").start();
    }

    /** Reloads the hotspot devices seen in the log (UiTask 17, then TaskRunnable 28). */
    public void refreshClientList() {
        executor.execute(new UiTask(this, 17));
    }

    /** Shows the global daily limit and redraws the device rows. */
    public void refreshLimits() {
        // A limit of 0 or below is shown as no global limit.
        int limit = blockPolicy.prefs.getInt("global_daily_query_limit", 0);
        globalLimitText.setText(limit > 0 ? getString(R.string.main_hotspot_global_limit_value, limit)
                : getString(R.string.main_hotspot_no_global_limit));
        // Redraws every device row so that it reflects the current limits.
        entriesAdapter.notifyDataSetChanged();
    }

    /** The daily query limit for every device (DialogClickListener default). */
    private void showGlobalLimitDialog() {
        EditText input = new EditText(this);
        input.setId(R.id.et_global_limit);
        // Numeric keyboard; an existing limit is filled in, and none leaves the field empty.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        int limit = blockPolicy.prefs.getInt("global_daily_query_limit", 0);
        if (limit > 0) {
            input.setText(String.valueOf(limit));
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.main_hotspot_global_limit_title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogClickListener(input, 9, this))
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }

    public static void setLogFilter(MainActivity activity, String filter) {
        activity.filterKey = filter;
        // The button of the active filter is disabled, and the other two stay enabled.
        activity.findViewById(R.id.btn_log_all).setEnabled(!"ALL".equals(filter));
        activity.findViewById(R.id.btn_log_blocked).setEnabled(!"BLOCKED".equals(filter));
        activity.findViewById(R.id.btn_log_allowed).setEnabled(!"ALLOWED".equals(filter));
        activity.refreshLogs();
    }

    /** Query logging on or off (dns_prefs query_logging, read by QueryLogTask). */
    public static void applyLogToggle(MainActivity activity, boolean enabled) {
        activity.prefs.edit().putBoolean("query_logging", enabled).apply();
        activity.updateLogState();
    }

    private void updateLogState() {
        // Logging is treated as on when the key has never been saved.
        boolean on = prefs.getBoolean("query_logging", true);
        logStateText.setText(on ? R.string.main_logs_logging_on : R.string.main_logs_logging_off);
        findViewById(R.id.btn_log_on).setEnabled(!on);
        findViewById(R.id.btn_log_off).setEnabled(on);
    }

    /** Adds a BLOCK, WHITE or MAPPING rule off the main thread (ActionTask default, then SwitchRunnable 18). */
    public static void applyRule(MainActivity activity, String domain, String type, String ip) {
        activity.executor.execute(new ActionTask(activity, domain, type, ip, 3));
    }

    /** The details of a log row, with block, allow and copy. */
    public static void showLogDetail(MainActivity activity, LogEntry entry) {
        // Formatted in the device's time zone and language.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(entry.timestamp));
        entry.message = activity.getString(R.string.main_logs_detail, entry.domain, entry.queryType != null ? entry.queryType : "A",
                entry.status != null ? entry.status : "ALLOWED", time, entry.responseTimeMs,
                entry.upstream != null ? entry.upstream : activity.getString(R.string.log_unknown), entry.clientIp != null ? entry.clientIp : "127.0.0.1");
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (20 * activity.getResources().getDisplayMetrics().density);
        content.setPadding(pad, pad / 2, pad, 0);
        TextView details = new TextView(activity);
        details.setText(entry.message);
        details.setTextIsSelectable(true);
        content.addView(details);
        LinearLayout buttons = new LinearLayout(activity);
        ActivityRef ref = new ActivityRef(activity, 0);
        addButton(buttons, R.id.btn_log_detail_block, R.string.main_logs_block, new LogClickListener(ref, entry, 0));
        addButton(buttons, R.id.btn_log_detail_allow, R.string.main_logs_allow, new LogClickListener(ref, entry, 1));
        addButton(buttons, R.id.btn_log_detail_copy, R.string.main_logs_copy, new ButtonClickListener(entry, 6, activity));
        content.addView(buttons);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.main_logs_detail_title)
                .setView(content)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private static void addButton(LinearLayout row, int id, int text, View.OnClickListener listener) {
        Button button = new Button(row.getContext());
        button.setId(id);
        button.setText(text);
        button.setOnClickListener(listener);
        row.addView(button);
    }

    /** A long press on a log row copies its domain. */
    public static void onLogEntryLongClick(MainActivity activity, LogEntry entry) {
        // The copy listener is called directly with no view, so the long press copies without a
        // click.
        new ButtonClickListener(entry.domain, 7, activity).onClick(null);
    }
}
