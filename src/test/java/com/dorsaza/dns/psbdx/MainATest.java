/*
 * Robolectric tests of the main screen build MainActivity through an ActivityController, click its
 * views, and check "dns_prefs", toasts, dialogs and started intents. setUp nulls the static
 * singletons and resets the service state and the update flag. It pushes the next update check out
 * of reach and marks code 13 as seen, so no update or what's-new dialog shows unless a test asks
 * for one. Tests that need the network start loopback servers and point the matching preferences
 * at them before start(). These are a UDP echo, a DNS upstream and an HTTP server. waitFor polls a
 * condition while draining the main looper, for work that ends on background threads.
 */
package com.dorsaza.dns.psbdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.dorsaza.dns.psbdx.ui.ConnectionCheckActivity;
import com.dorsaza.dns.psbdx.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import dnsupstream.DnsUpstream;
import unnamed.ActivityUtils;
import unnamed.AppDatabase;
import unnamed.BlockPolicy;
import unnamed.BlocklistManager;
import unnamed.DnsQueryHandler;
import unnamed.SwitchRunnable;
import unnamed.UiTask;
import unnamed.UpdateChecker;

/** Main screen part 1: status, protection, settings, cache, server check, domain test, configuration, dialogs. */
@RunWith(RobolectricTestRunner.class)
public class MainATest {
    private Application app;
    private SharedPreferences prefs;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("dns_prefs", Context.MODE_PRIVATE);
        // Long.MAX_VALUE puts the next automatic update check out of reach. 13 is the seen code
        // that the update test later expects start() to write back.
        prefs.edit().putLong("update_next_check_ms", Long.MAX_VALUE).putInt("whats_new_seen_code", 13).commit();
        // Nulling these static instances keeps one test's objects and preferences from being
        // reused by the next activity.
        AppDatabase.instance = null;
        BlockPolicy.instance = null;
        BlocklistManager.instance = null;
        DnsQueryHandler.instance = null;
        ActivityUtils.serviceState = 0;
        UpdateChecker.running.set(false);
        // Only dialogs from this test then count for latestDialog and the shown-dialog count.
        ShadowDialog.reset();
    }

    @After
    public void tearDown() {
        // Only tests that called start() have an activity to take down.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // the debounce compares with the elapsed time since boot
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 250 times with 20 ms sleeps, about 5 s. The looper is drained before each
        // sleep so results posted from worker threads reach the views; the last drain and assert
        // fail the test if the condition never held.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void click(int id) {
        // The click's posted work is run at once, so its effects are visible when click returns.
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void checkButtonIsDebouncedShowsOfflineOpensCheckAndStops() {
        start();
        main.isOnline = false;
        // Offline, the check button only shows the offline toast.
        click(R.id.btn_check);
        assertEquals(app.getString(R.string.offline_banner), ShadowToast.getTextOfLatestToast());
        int toasts = ShadowToast.shownToastCount();
        main.isOnline = true;
        // The second click falls inside the debounce window, so even online it shows no toast and
        // starts nothing.
        click(R.id.btn_check);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        // Once a second has passed, a click opens the connection check screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(R.id.btn_check);
        assertEquals(ConnectionCheckActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // With the status refreshed from service state 2, the same button stops protection, sets
        // the state back to 0 and shows the stopped status.
        ActivityUtils.serviceState = 2;
        main.refreshStatus();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(R.id.btn_check);
        assertEquals(0, ActivityUtils.serviceState);
        assertEquals(app.getString(R.string.main_status_stopped), main.statusText.getText().toString());
    }

    @Test
    public void failedProbeShowsTheOfflineBanner() throws Exception {
        start();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The active network is given the internet capability, so the offline result here comes
        // from the probe and not from the capabilities.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        int closedPort;
        // The port is bound and closed at once, so nothing listens there when the probe connects.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = s.getLocalPort();
        }
        prefs.edit().putString("online_probe_hosts", "127.0.0.1").putInt("online_probe_port", closedPort).commit();
        // The probe task is run directly on the test thread, then the looper is drained so its
        // result reaches the activity.
        new SwitchRunnable(11, new UiTask(main, 6)).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isOnline);
        assertEquals(View.VISIBLE, main.offlineBanner.getVisibility());
    }

    @Test
    public void pauseCountsDownAndResumes() {
        start();
        click(R.id.btn_pause_5);
        assertTrue(main.blocklistManager.isPaused());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_resume).getVisibility());
        // Two seconds into the pause, the countdown must contain "4:5"; from five minutes that
        // leaves 4:58.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(main.pauseStatusText.getText().toString().contains("4:5"));
        click(R.id.btn_resume);
        assertFalse(main.blocklistManager.isPaused());
        assertEquals(app.getString(R.string.toast_sinkhole_protection_resumed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsRadiosSwitchesAndPresetAreSaved() {
        start();
        // Choosing DoT saves the mode, shows the DoT panel, hides the DoH one and prefixes the
        // upstream label with "DoT: ".
        click(R.id.rb_upstream_dot);
        assertEquals("DOT", prefs.getString("upstream_mode", null));
        assertEquals(View.VISIBLE, main.dotSettingsView.getVisibility());
        assertEquals(View.GONE, main.dohSettingsView.getVisibility());
        assertTrue(main.trafficUpstreamText.getText().toString().startsWith("DoT: "));
        click(R.id.rb_upstream_doh);
        // The preset button writes its fixed DoH URL into "doh_url".
        click(R.id.btn_doh_adguard);
        assertEquals("https://dns.adguard-dns.com/dns-query", prefs.getString("doh_url", null));
        click(R.id.rb_block_nxdomain);
        assertEquals("NXDOMAIN", prefs.getString("block_action", null));
        click(R.id.rb_mode_server);
        assertEquals("SERVER", prefs.getString("operation_mode", null));
        assertEquals(View.VISIBLE, main.serverSettingsView.getVisibility());
        click(R.id.rb_theme_dark);
        // The theme is saved in the separate "ui_prefs" file, not in "dns_prefs".
        assertEquals("dark", app.getSharedPreferences("ui_prefs", 0).getString("app_theme", null));
        click(R.id.sw_cache_enabled);
        // Each getBoolean fallback below is the opposite of the value expected, so a key that was
        // never written fails the check.
        assertFalse(prefs.getBoolean("cache_enabled", true));
        click(R.id.sw_auto_start);
        assertTrue(prefs.getBoolean("auto_start_on_boot", false));
        click(R.id.sw_listen_all);
        assertTrue(prefs.getBoolean("server_listen_all_interfaces", false));

        // The copy button must put the address text shown on screen into the clipboard.
        click(R.id.btn_copy_address);
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(main.serverAddressText.getText().toString(), clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void cacheIsClearedAndFlushed() {
        start();
        // A null value is enough, since only the emptiness of the map is checked after clear and
        // flush.
        main.resolver.cache.entries.put("a.example#1", null);
        click(R.id.btn_clear_cache);
        assertTrue(main.resolver.cache.entries.isEmpty());
        assertEquals(app.getString(R.string.toast_in_memory_dns_cache_cleared), ShadowToast.getTextOfLatestToast());
        main.resolver.cache.entries.put("a.example#1", null);
        click(R.id.btn_flush_cache);
        assertTrue(main.resolver.cache.entries.isEmpty());
    }

    @Test
    public void serverCheckProbesTheSettingAndPicksAServer() throws Exception {
        try (DatagramSocket resolver = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // Echoes the first four datagrams back unchanged as each probe's answer. Errors are
            // ignored, so the thread ends once the socket closes with the try block.
            Thread answer = new Thread(() -> {
                try {
                    for (int i = 0; i < 4; i++) {
                        DatagramPacket p = new DatagramPacket(new byte[512], 512);
                        resolver.receive(p);
                        resolver.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
                    }
                } catch (Exception ignored) {
                }
            });
            answer.start();
            // Saved before start() so that the activity probes this loopback port.
            prefs.edit().putString("dns_probe_host", "127.0.0.1").putInt("dns_probe_port", resolver.getLocalPort()).commit();
            start();
            click(R.id.btn_check_servers);
            // Four server rows and a re-enabled check button mark the end of the check.
            waitFor(() -> main.serverAdapter.items.size() == 4 && main.checkButton.isEnabled());
            // Clicking the second row (index 1) must save its DoH URL and copy it into the URL
            // field.
            main.serverAdapter.container.getChildAt(1).performClick();
            assertEquals("https://dns.google/dns-query", prefs.getString("doh_url", null));
            assertEquals("https://dns.google/dns-query", main.dohUrlInput.getText().toString());
        }
    }

    @Test
    public void domainTestNeedsADomainAndReportsAnOverride() throws Exception {
        start();
        // With the field empty, the test only shows the please-enter toast.
        click(R.id.btn_test_domain);
        assertEquals(app.getString(R.string.toast_please_enter_a_domain_name), ShadowToast.getTextOfLatestToast());
        main.blocklistManager.mappings.put("printer.lan", "192.168.1.9");
        ((EditText) main.findViewById(R.id.et_test_domain)).setText("printer.lan");
        click(R.id.btn_test_domain);
        // The test button is enabled again when the lookup has finished.
        waitFor(() -> main.testButton.isEnabled());
        assertTrue(main.testResultText.getText().toString(), main.testResultText.getText().toString().contains("192.168.1.9"));
    }

    @Test
    public void domainTestAsksTheTypedUpstreamAndTheLabelShowsIt() throws Exception {
        try (DnsUpstream upstream = DnsUpstream.start()) {
            // The saved primary is a different port with no secondary, so one query reaching the
            // stub proves the lookup used the typed field. The label must also name the typed
            // address.
            prefs.edit().putString("upstream_mode", "UDP").putString("upstream_primary", "127.0.0.1:9").putString("upstream_secondary", "").commit();
            start();
            main.upstreamPrimaryInput.setText("127.0.0.1:" + upstream.udpPort());
            main.testDomainInput.setText("typed.example");
            click(R.id.btn_test_domain);
            waitFor(() -> main.testButton.isEnabled());
            assertEquals(1, upstream.queries.get());
            assertEquals("UDP: 127.0.0.1:" + upstream.udpPort(), main.trafficUpstreamText.getText().toString());
        }
    }

    @Test
    public void androidUpTo37GetsNoUnsupportedWarning() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field, so it is swapped by reflection only around start() and put
        // back in finally even if start() throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 37);
        try {
            start();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void configurationExportsAndBadImportIsRefused() {
        start();
        click(R.id.btn_export_config);
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        String json = clip.getPrimaryClip().getItemAt(0).getText().toString();
        // The export is checked only for a "preferences" key.
        assertTrue(json.contains("\"preferences\""));

        click(R.id.btn_import_config);
        AlertDialog dialog = latestDialog();
        EditText input = findEditText(dialog.getWindow().getDecorView());
        // Malformed JSON must be refused with the invalid-configuration toast.
        input.setText("{not json");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.toast_invalid_json_configuration), ShadowToast.getTextOfLatestToast());

        click(R.id.btn_import_config);
        dialog = latestDialog();
        // Re-importing the export with every quoted DOH swapped for UDP must set the UDP mode and
        // show the UDP panel.
        findEditText(dialog.getWindow().getDecorView()).setText(json.replace("\"DOH\"", "\"UDP\""));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("UDP", prefs.getString("upstream_mode", null));
        assertEquals(View.VISIBLE, main.udpSettingsView.getVisibility());
    }

    private static EditText findEditText(View view) {
        // Walks the view tree depth-first and returns the first EditText in child order, or null
        // if there is none.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void appRoutingIsSavedAndSummarised() throws Exception {
        start();
        click(R.id.btn_split_tunnel);
        AlertDialog dialog = latestDialog();
        // The app list loads in the background; the dialog is used only after its loading bar is
        // gone.
        waitFor(() -> dialog.findViewById(R.id.pb_loading_apps).getVisibility() == View.GONE);
        dialog.findViewById(R.id.rb_mode_include).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Include mode must be saved, and the summary must show the split_summary_all text.
        assertTrue(prefs.getBoolean("vpn_route_include_mode", false));
        assertEquals(app.getString(R.string.split_summary_all), main.splitTunnelSummary.getText().toString());
    }

    @Test
    public void permissionShieldAndForumButtonsOpenTheirScreens() {
        start();
        click(R.id.btn_overlay);
        // Each button must start an activity with its own settings action, and the forum button a
        // view intent.
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", shadowOf(main).getNextStartedActivity().getAction());
        click(R.id.btn_notifications);
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadowOf(main).getNextStartedActivity().getAction());
        click(R.id.btn_forum);
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());

        click(R.id.btn_shield_settings);
        ListView options = latestDialog().getListView();
        // Clicking the first shield option must turn on "shield_inspect_web".
        options.performItemClick(options.getChildAt(0), 0, 0);
        assertTrue(prefs.getBoolean("shield_inspect_web", false));

        // With one allowed host saved, clicking its entry in the exceptions list must leave an
        // empty set.
        prefs.edit().putStringSet("shield_http_allow", Collections.singleton("plain.example")).commit();
        click(R.id.btn_shield_exceptions);
        ListView list = latestDialog().getListView();
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getStringSet("shield_http_allow", null).isEmpty());
    }

    @Test
    public void updateCheckOffersANewerVersionAndWhatsNewShowsOnce() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread serve = new Thread(() -> {
                // Serves one connection: it reads one request chunk and answers with JSON offering
                // version code 14, one above the 13 that start() records as seen, then closes.
                try (Socket s = server.accept()) {
                    s.getInputStream().read(new byte[4096]);
                    byte[] body = "{\"ok\":true,\"version_code\":14,\"version_name\":\"4.1.0\",\"download_url\":\"https://example.invalid/app.apk\"}"
                            .getBytes(StandardCharsets.UTF_8);
                    OutputStream out = s.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + body.length
                            + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.write(body);
                } catch (Exception ignored) {
                }
            });
            serve.start();
            // A next-check time of 0 makes a check due at once, and seen code 0 makes the
            // what's-new dialog appear.
            prefs.edit().putString("update_url", "http://127.0.0.1:" + server.getLocalPort() + "/")
                    .putLong("update_next_check_ms", 0L).putInt("whats_new_seen_code", 0).commit();
            start();
            // start() records 13 as seen, so what's-new will not show again on the next start.
            assertEquals(13, prefs.getInt("whats_new_seen_code", 0));
            // Two shown dialogs, what's-new and the update offer, along with the cached response,
            // mark the end of the check.
            waitFor(() -> prefs.getString("update_cached_json", null) != null && ShadowDialog.getShownDialogs().size() == 2);
            assertNotNull(latestDialog().findViewById(android.R.id.message));
            // The offer is the latest dialog, with a message and the "later" text on its negative
            // button.
            assertEquals(app.getString(R.string.main_update_later), latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        }
    }
}
