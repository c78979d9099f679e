package com.dorsaza.dns.psbdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.dns.psbdx.ui.FirewallActivity;
import com.dorsaza.dns.psbdx.ui.ListDetailActivity;
import com.dorsaza.dns.psbdx.ui.MainActivity;
import com.dorsaza.dns.psbdx.ui.NetworkAnalyzerActivity;
import com.dorsaza.dns.psbdx.ui.ProxySetupActivity;
import com.dorsaza.dns.psbdx.ui.TrafficChartView;
import com.dorsaza.dns.psbdx.ui.TrustedListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import unnamed.AppDatabase;
import unnamed.BlockPolicy;
import unnamed.BlocklistManager;
import unnamed.CrashHandler;
import unnamed.CrashReporter;
import unnamed.DnsQueryHandler;
import unnamed.DnsRule;
import unnamed.FilterSource;
import unnamed.LogEntry;
import unnamed.UiTask;

/** Main screen part 2: query log, rules and sources, statistics, hotspot devices, developer area, crash report. */
@RunWith(RobolectricTestRunner.class)
public class MainBTest {
    private Application app;
    /**
     * Database singleton for this test's application; tests seed log rows through it and read back
     * rules and sources.
     */
    private AppDatabase config;
    /**
     * Set by start(); tearDown destroys only the controller held here, so a test that starts a
     * second activity must destroy the first itself.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // no update check and no start dialogs during the tests
        app.getSharedPreferences("dns_prefs", Context.MODE_PRIVATE).edit()
                .putLong("update_next_check_ms", Long.MAX_VALUE).putInt("whats_new_seen_code", 13).commit();
        // the singletons of an earlier test hold that test's application
        AppDatabase.instance = null;
        BlockPolicy.instance = null;
        BlocklistManager.instance = null;
        DnsQueryHandler.instance = null;
        // Fetched after the reset, so it is a new instance bound to this test's application, and
        // the seeded rows below go into it.
        config = AppDatabase.getInstance(app);
        // Clears dialogs recorded by earlier tests, so latestDialog() only sees the ones shown in
        // this test.
        ShadowDialog.reset();
        // Both seeded rows share one client address, so the device list starts with one entry
        // while the query list starts with two.
        log("ads.example.com", "BLOCKED", "192.168.43.10");
        log("news.example.org", "ALLOWED", "192.168.43.10");
    }

    @After
    public void tearDown() {
        // Null when a test never called start().
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Inserts one A query row stamped with the current time directly into the database; tests that
     * need a running activity to notice it also send the log-updated broadcast.
     */
    private void log(String domain, String status, String client) {
        LogEntry e = new LogEntry();
        e.timestamp = System.currentTimeMillis();
        e.domain = domain;
        e.queryType = "A";
        e.status = status;
        e.responseTimeMs = 12;
        e.upstream = "DoH";
        e.clientIp = client;
        config.insertLog(e);
    }

    private void start() {
        // setup() runs create, start and resume, so the activity's first loads are already under
        // way when this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    /** Runs the main looper until the condition holds (the jobs run on the activity's executor). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 250 rounds of 20 ms, about five seconds; each round drains main-looper messages
        // so results posted back from the executor are applied.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last drain before the check; if the time runs out, the test fails here with an
        // assertion error.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    private AlertDialog latestDialog() {
        // Null if no dialog was shown since setUp's reset; the cast expects the newest dialog to
        // be an androidx AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private View row(int listId, int position) {
        RecyclerView list = main.findViewById(listId);
        // Robolectric does not lay views out on its own, so the list is measured at 1080 wide and
        // up to 2000 tall and then laid out; without this findViewByPosition finds no children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 2000);
        // Null if that position did not fit within the laid-out height.
        return list.getLayoutManager().findViewByPosition(position);
    }

    @Test
    public void queryLogFiltersSearchesAndBlocksFromTheDetail() throws Exception {
        start();
        // Both seeded rows load first, so the later size changes come from the filters alone.
        waitFor(() -> main.queryAdapter.items.size() == 2);
        // The blocked filter keeps only the ads.example.com row.
        main.findViewById(R.id.btn_log_blocked).performClick();
        waitFor(() -> main.queryAdapter.items.size() == 1);
        assertEquals("ads.example.com", ((LogEntry) main.queryAdapter.items.get(0)).domain);

        // a filter that matches nothing shows the empty view
        ((EditText) main.findViewById(R.id.et_log_search)).setText("nothing-matches");
        main.findViewById(R.id.btn_log_search).performClick();
        waitFor(() -> main.queryAdapter.items.isEmpty() && main.queryEmptyView.getVisibility() == View.VISIBLE);

        ((EditText) main.findViewById(R.id.et_log_search)).setText("");
        // With the search cleared, the allowed filter keeps only news.example.org, which becomes
        // row 0.
        main.findViewById(R.id.btn_log_allowed).performClick();
        waitFor(() -> main.queryAdapter.items.size() == 1);
        // Opens the detail dialog for that row; its block button must store a BLOCK rule for the
        // domain.
        row(R.id.rv_logs, 0).performClick();
        latestDialog().findViewById(R.id.btn_log_detail_block).performClick();
        waitFor(() -> hasRule("news.example.org", "BLOCK"));

        // logging off stops new rows
        main.findViewById(R.id.btn_log_off).performClick();
        // The read defaults to true, so false can only come from the button having written it.
        assertFalse(app.getSharedPreferences("dns_prefs", 0).getBoolean("query_logging", true));
    }

    @Test
    public void longPressOnALogRowCopiesTheDomain() throws Exception {
        start();
        waitFor(() -> main.queryAdapter.items.size() == 2);
        // Read before the long press, so the check does not depend on how the list is sorted.
        String domain = ((LogEntry) main.queryAdapter.items.get(0)).domain;
        // performLongClick returns true only when a listener consumed the press.
        assertTrue(row(R.id.rv_logs, 0).performLongClick());
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(domain, clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.log_detail_copied), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Exact, case-sensitive match on both fields across every stored rule; used to show that an
     * added domain is stored in lower case.
     */
    private boolean hasRule(String domain, String type) {
        for (DnsRule rule : config.getRules()) {
            if (rule.domain.equals(domain) && rule.ruleType.equals(type)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void rulesAreAddedListedAndRemoved() throws Exception {
        start();
        // Switches the rules section to its whitelist tab, so the rule added below is typed WHITE.
        main.findViewById(R.id.btn_rules_whitelist).performClick();
        ((EditText) main.findViewById(R.id.et_rule_domain)).setText("Safe.Example.com");
        main.findViewById(R.id.btn_add_rule).performClick();
        waitFor(() -> main.listAdapter.items.size() == 1);
        // Entered with capitals but found in lower case, so the add path normalizes case.
        assertTrue(hasRule("safe.example.com", "WHITE"));
        assertEquals(app.getString(R.string.rules_active_whitelist), main.rulesLabelText.getText().toString());
        // The domain must also pass the live blocklist check, not just appear in the list.
        waitFor(() -> main.blocklistManager.isAllowed("safe.example.com"));

        // Delete button of the first rule row; the wait covers the list, the manager and then the
        // database.
        row(R.id.rv_rules, 0).findViewById(R.id.btn_delete_rule).performClick();
        waitFor(() -> main.listAdapter.items.isEmpty() && !main.blocklistManager.isAllowed("safe.example.com"));
        assertFalse(hasRule("safe.example.com", "WHITE"));
        assertEquals(app.getString(R.string.rules_none_whitelist), main.rulesLabelText.getText().toString());
    }

    /**
     * Opens the add-source dialog, fills both fields and presses the positive button; the dialog
     * used is whichever was shown last.
     */
    private void addSource(String name, String url) {
        main.findViewById(R.id.btn_add_source).performClick();
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.et_source_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.et_source_url)).setText(url);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void remoteSourcesAreValidatedAddedToggledSyncedAndDeleted() throws Exception {
        start();
        main.findViewById(R.id.btn_rules_remote).performClick();
        // An empty name is refused.
        addSource("", "https://lists.example/hosts.txt");
        // A plain http URL is refused too; the latest toast, from this attempt, carries the
        // required-fields message, and no source is stored.
        addSource("Plain", "http://lists.example/hosts.txt");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.toast_name_and_url_are_required), ShadowToast.getTextOfLatestToast());
        assertTrue(config.getFilterSources().isEmpty());

        // 127.0.0.1:9 refuses, so the sync reports its error and frees the button
        addSource("Local", "https://127.0.0.1:9/hosts.txt");
        waitFor(() -> main.sourcesAdapter.items.size() == 1);
        CompoundButton enabled = row(R.id.rv_sources, 0).findViewById(R.id.switch_source_enabled);
        // Each click flips the stored enabled flag, so two clicks end where they began.
        enabled.performClick();
        waitFor(() -> !config.getFilterSources().get(0).enabled);
        enabled.performClick();
        waitFor(() -> config.getFilterSources().get(0).enabled);
        // Tapping the row body opens the list's detail screen instead of toggling the source.
        row(R.id.rv_sources, 0).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ListDetailActivity.class.getName(), detail.getComponent().getClassName());

        main.findViewById(R.id.btn_sync_sources).performClick();
        // Disabled at once while the sync runs and enabled again once it has failed.
        assertFalse(main.syncButton.isEnabled());
        waitFor(() -> main.syncButton.isEnabled());
        // Formatting the message with an empty argument and trimming leaves its fixed prefix, so
        // the check holds whatever the error text is.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.toast_sync_error, "").trim()));

        // Removal must reach both the adapter and the database.
        row(R.id.rv_sources, 0).findViewById(R.id.btn_delete_source).performClick();
        waitFor(() -> main.sourcesAdapter.items.isEmpty() && config.getFilterSources().isEmpty());
    }

    @Test
    public void aListRenamedOnItsScreenShowsOnReturn() throws Exception {
        // Stored before start, so the sources list shows it on first display.
        config.addSource(new FilterSource("Old", "https://127.0.0.1:9/hosts.txt", true));
        start();
        main.findViewById(R.id.btn_rules_remote).performClick();
        waitFor(() -> main.sourcesAdapter.items.size() == 1);
        // Stopping stands for leaving the main screen for the list screen.
        controller.pause().stop();
        // what the list screen's rename saves (ActionTask 2)
        FilterSource source = config.getFilterSources().get(0);
        source.name = "New";
        config.updateSource(source);
        // The activity is not recreated, so the new name has to come from a reload when it returns
        // to the foreground.
        controller.restart().resume();
        waitFor(() -> "New".equals(((FilterSource) main.sourcesAdapter.items.get(0)).name));
    }

    @Test
    public void toolButtonsOpenTheirScreens() {
        start();
        // The two arrays are parallel: button i must start screen i.
        int[] buttons = {R.id.btn_open_analyzer, R.id.btn_open_firewall, R.id.btn_open_trusted, R.id.btn_open_proxy};
        Class<?>[] screens = {NetworkAnalyzerActivity.class, FirewallActivity.class, TrustedListActivity.class, ProxySetupActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each round sees only the
            // intent from its own click.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void statisticsShowAndResetAndDeveloperStatsDraw() throws Exception {
        start();
        TextView stats = main.findViewById(R.id.tv_stats);
        // Two seeded rows, one of them blocked; the statistics line is expected to be formatted
        // with 2, 1 and 50.
        waitFor(() -> main.totalQueries == 2);
        assertEquals(app.getString(R.string.main_stats, 2L, 1L, 50L), stats.getText().toString());
        // a new log row is broadcast by the engine: the totals and the list follow it
        log("late.example.net", "ALLOWED", "192.168.43.10");
        app.sendBroadcast(new Intent("com.dorsaza.dns.psbdx.dns.ACTION_LOG_UPDATED").setPackage(app.getPackageName()));
        // Advances the main looper clock by 400 ms so any delayed refresh scheduled in response to
        // the broadcast can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        waitFor(() -> main.totalQueries == 3 && main.queryAdapter.items.size() == 3);
        main.findViewById(R.id.btn_reset_stats).performClick();
        // The reset stores the current total of 3 as the base.
        waitFor(() -> app.getSharedPreferences("dns_prefs", 0).getLong("stats_base_total", 0) == 3);
        // UiTask with code 7 runs on the activity's own executor; after the reset the statistics
        // line must read all zeros.
        main.executor.execute(new UiTask(main, 7));
        waitFor(() -> stats.getText().toString().equals(app.getString(R.string.main_stats, 0L, 0L, 0L)));

        // With code 10 the traffic chart gets eight buckets; all three rows were logged moments
        // ago, so the newest bucket, index 7, holds all of them.
        main.executor.execute(new UiTask(main, 10));
        TrafficChartView chart = main.findViewById(R.id.chart_traffic);
        waitFor(() -> chart.buckets.size() == 8);
        assertEquals(3, chart.buckets.get(7).allowed + chart.buckets.get(7).blocked);
        // ads.example.com is the only blocked domain logged, so it must appear in the top-blocked
        // text.
        assertTrue(((TextView) main.findViewById(R.id.tv_dev_top_blocked)).getText().toString().contains("ads.example.com"));
    }

    @Test
    public void hotspotDevicesListBlockAndLimit() throws Exception {
        start();
        waitFor(() -> main.entriesAdapter.items.size() == 1);
        // a new log row (as the engine broadcasts it) refreshes the device list
        log("tv.example.com", "ALLOWED", "127.0.0.1");
        app.sendBroadcast(new Intent("com.dorsaza.dns.psbdx.dns.ACTION_LOG_UPDATED").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        waitFor(() -> main.entriesAdapter.items.size() == 2);
        View device = row(R.id.rv_devices, 1);
        ((CompoundButton) device.findViewById(R.id.switch_device_block)).performClick();
        // Checked straight after the click with no wait, so the block must be recorded in the
        // policy synchronously.
        assertTrue(BlockPolicy.getInstance(app).blockedDevices.contains("192.168.43.10"));

        main.findViewById(R.id.btn_global_limit).performClick();
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.et_global_limit)).setText("50");
        // The limit must be saved under global_daily_query_limit and shown in the formatted limit
        // text.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(50, BlockPolicy.getInstance(app).prefs.getInt("global_daily_query_limit", 0));
        assertEquals(app.getString(R.string.main_hotspot_global_limit_value, 50), ((TextView) main.findViewById(R.id.tv_global_limit)).getText().toString());
    }

    @Test
    public void sevenTapsUnlockTheDeveloperAreaAndItTurnsOff() {
        start();
        View developer = main.findViewById(R.id.layout_developer);
        assertEquals(View.GONE, developer.getVisibility());
        // Seven taps on the version line in a row, with no delay between them.
        for (int i = 0; i < 7; i++) {
            main.findViewById(R.id.tv_app_version).performClick();
        }
        assertEquals(View.VISIBLE, developer.getVisibility());
        main.findViewById(R.id.btn_dev_disable).performClick();
        assertEquals(View.GONE, developer.getVisibility());
    }

    @Test
    public void crashIsWrittenThenReportedCopiedAndMailed() throws Exception {
        // The handler is called directly instead of by throwing, so the test thread survives; the
        // crash file must exist when the call returns.
        new CrashHandler(app, null).uncaughtException(Thread.currentThread(), new IllegalStateException("bad \"token\" from 10.1.2.3"));
        File crash = CrashReporter.getCrashFile(app);
        assertTrue(crash.isFile());

        start();
        // The report dialog appears at launch because a crash file exists.
        AlertDialog report = latestDialog();
        assertNotNull(report);
        // The neutral button starts a chooser wrapping a mail intent whose attachment is served
        // through the crashshare authority, and the crash file is then removed.
        report.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.dorsaza.dns.psbdx.crashshare", attachment.getAuthority());
        assertFalse(crash.exists());

        new CrashHandler(app, null).uncaughtException(Thread.currentThread(), new IllegalStateException("again"));
        // The first controller is destroyed here because start() overwrites the field that
        // tearDown uses.
        controller.pause().stop().destroy();
        start();
        // The positive button copies the report to the clipboard; it holds the second crash's
        // message, and the file is removed again.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String copied = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied.contains("again"));
        assertFalse(crash.exists());
    }
}
