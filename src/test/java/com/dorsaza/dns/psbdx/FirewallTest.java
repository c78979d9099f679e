/*
 * Robolectric tests drive the firewall screen, the VPN service and the network analyzer from end
 * to end. Each firewall test installs two fake packages with fixed uids and sets rules by clicking
 * the firewall screen's switches and checkboxes. It then starts the VPN as the main screen does
 * and pushes UDP packets into the fake tun, each with a recorded socket owner. It checks which
 * payloads reach a loopback socket. The speed tests point the analyzer at a local backend through
 * the "speedtest" preferences and move the main looper until the run ends. tearDown wipes the
 * firewall preferences and the static native rules so no test sees another's state.
 */
package com.dorsaza.dns.psbdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.system.OsConstants;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.dns.psbdx.nativecore.NativeCore;
import com.dorsaza.dns.psbdx.service.DnsVpnService;
import com.dorsaza.dns.psbdx.ui.FirewallActivity;
import com.dorsaza.dns.psbdx.ui.NetworkAnalyzerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import speedtest.SpeedTestBackend;
import tun.FakeTun;
import tun.ShadowConnectionOwner;
import unnamed.PrefsHelper;
import unnamed.SpeedTestRunner;
import unnamed.SwitchRunnable;

/** The firewall and network analyzer and the speed test. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {tun.ShadowVpnServiceBuilder.class, tun.ShadowTunVpnService.class, ShadowConnectionOwner.class})
public class FirewallTest {
    // Fixed uids for the two fake packages; send() records them as socket owners so the service
    // can tie each packet to an app.
    private static final int BLOCKED_UID = 10101;
    private static final int ALLOWED_UID = 10102;

    private Application app;
    /** Stands for the outside host the apps send to. */
    private DatagramSocket remote;

    // Marks the native core usable, installs both apps and opens the remote socket on a free
    // loopback port.
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        NativeCore.available = true;
        install("com.example.blocked", "Blocked App", BLOCKED_UID);
        install("com.example.allowed", "Allowed App", ALLOWED_UID);
        remote = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // With this timeout, received() throws after 5 s instead of hanging when the expected
        // packet was dropped.
        remote.setSoTimeout(5000);
    }

    @After
    public void tearDown() {
        // The service is stopped before the socket closes. The native app, lockdown and IP rules
        // are set through static calls, so they must be reset here or they would carry into the
        // next test.
        PrefsHelper.stopService(app);
        remote.close();
        app.getSharedPreferences("firewall", 0).edit().clear().commit();
        app.getSharedPreferences("firewall_rules", 0).edit().clear().commit();
        NativeCore.clearAppRules();
        NativeCore.setLockdown(false);
        NativeCore.setIpRules("");
    }

    // The package requests INTERNET and has it granted. Its label is the name the analyzer shows
    // for the app's flows in the first test.
    private void install(String pkg, String label, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.requestedPermissions = new String[]{Manifest.permission.INTERNET};
        info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static void idle() {
        // Runs only the tasks due now on the main looper, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the firewall screen and waits for its app list. */
    private FirewallActivity openFirewall() throws Exception {
        FirewallActivity a = Robolectric.buildActivity(FirewallActivity.class).setup().get();
        // Waiting up to 10 s for an empty task on the activity's executor lets the work queued
        // there during setup take its turn, and idle() then applies what it posted to the main
        // looper.
        a.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        idle();
        return a;
    }

    /** The list row of an app on the firewall screen. */
    private static View row(FirewallActivity a, String pkg) {
        RecyclerView list = a.findViewById(R.id.rv_fw_apps);
        // A RecyclerView only creates child rows after measure and layout; a 1080x4000 frame gives
        // room for the rows looked up here.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows are matched by their package text, not by position, so the list order does not
            // matter.
            if (pkg.equals(((TextView) row.findViewById(R.id.tv_fw_package)).getText().toString())) {
                return row;
            }
        }
        // Reached when no laid-out row shows the package, for example if the list had not loaded.
        throw new AssertionError("no row for " + pkg);
    }

    /** Starts protection as the main screen does and returns its tun. */
    private FakeTun startVpn() {
        // Starting protection only records a service start in Robolectric, so the service is then
        // built and started by hand from that recorded intent.
        new SwitchRunnable(22, app).run();
        Intent intent = shadowOf(app).getNextStartedService();
        DnsVpnService service = Robolectric.buildService(DnsVpnService.class, intent).create().startCommand(0, 1).get();
        assertTrue(service.running);
        // The fake tun made while the service set up the VPN is read from a static field.
        return FakeTun.last;
    }

    /** A UDP packet from the app with uid into the tun, to the remote socket. */
    private void send(FakeTun tun, int uid, int srcPort, String text) throws Exception {
        // Each call uses its own source port, so the uid recorded for one packet never overwrites
        // another's.
        ShadowConnectionOwner.own(OsConstants.IPPROTO_UDP, srcPort, uid);
        tun.send(FakeTun.udpPacket(new byte[]{10, 0, 0, 2}, srcPort, new byte[]{127, 0, 0, 1},
                remote.getLocalPort(), text.getBytes(StandardCharsets.US_ASCII)));
    }

    private String received() throws Exception {
        // Datagrams longer than 100 bytes would be cut; all payloads in these tests are short
        // ASCII words.
        DatagramPacket p = new DatagramPacket(new byte[100], 100);
        remote.receive(p);
        return new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII);
    }

    @Test
    public void blockedAppDroppedAllowedPassedAndAnalyzerShowsThem() throws Exception {
        FirewallActivity fw = openFirewall();
        // The firewall switch is turned on first. Ticking both the wifi and the mobile box for the
        // app is what makes it blocked here.
        fw.findViewById(R.id.sw_firewall).performClick();
        View row = row(fw, "com.example.blocked");
        row.findViewById(R.id.cb_fw_wifi).performClick();
        row.findViewById(R.id.cb_fw_mobile).performClick();
        FakeTun tun = startVpn();
        // The route list is the failure message, so a failing run shows what the VPN set up.
        assertTrue(tun.routes.toString(), tun.routes.size() > 1);

        // Packets pass the tun in order: the allowed one arriving first means the blocked one was dropped.
        send(tun, BLOCKED_UID, 41001, "blocked");
        send(tun, ALLOWED_UID, 41002, "allowed");
        assertEquals("allowed", received());

        NetworkAnalyzerActivity an = Robolectric.buildActivity(NetworkAnalyzerActivity.class).setup().get();
        idle();
        // Two packets were sent and one was blocked, so index 0 must be at least 2 and index 1 at
        // least 1. The analyzer's metrics must show the same two numbers in its packet string.
        long[] stats = NativeCore.getStats();
        assertTrue(stats[0] >= 2 && stats[1] >= 1);
        assertTrue(an.metricsView.getText().toString().contains(
                an.getString(R.string.analyzer_m_packets, stats[0], stats[1])));
        StringBuilder flows = new StringBuilder();
        // Joins the text of every flow row with newlines so each assertion can search the whole
        // list at once.
        for (int i = 0; i < an.flowsContainer.getChildCount(); i++) {
            flows.append(((TextView) an.flowsContainer.getChildAt(i)).getText()).append('\n');
        }
        String port = "127.0.0.1:" + remote.getLocalPort();
        // Each expected row reads: app label, newline, protocol, arrow, destination, a middle dot,
        // then the blocked or allowed verdict.
        assertTrue(flows.toString(), flows.toString().contains("Blocked App\nUDP \u2192 " + port + "  \u00b7  "
                + an.getString(R.string.analyzer_blocked)));
        assertTrue(flows.toString(), flows.toString().contains("Allowed App\nUDP \u2192 " + port + "  \u00b7  "
                + an.getString(R.string.analyzer_allowed)));
    }

    @Test
    public void lockdownDropsEveryAppButThisOne() throws Exception {
        // Lockdown is switched on after the firewall itself.
        FirewallActivity fw = openFirewall();
        fw.findViewById(R.id.sw_firewall).performClick();
        fw.findViewById(R.id.sw_fw_lockdown).performClick();
        FakeTun tun = startVpn();
        send(tun, ALLOWED_UID, 42001, "other app");
        send(tun, app.getApplicationInfo().uid, 42002, "this app");
        // The other app's packet was sent first, so getting the service's own payload first shows
        // that the other packet was dropped.
        assertEquals("this app", received());
    }

    @Test
    public void backgroundRuleDropsAppUnlessInFront() throws Exception {
        FirewallActivity fw = openFirewall();
        fw.findViewById(R.id.sw_firewall).performClick();
        row(fw, "com.example.blocked").findViewById(R.id.cb_fw_background).performClick();
        FakeTun tun = startVpn();
        // With another app in front, the blocked app counts as in the background, so its packet is
        // dropped and the front app's passes.
        front("com.example.allowed");
        send(tun, BLOCKED_UID, 43001, "in background");
        send(tun, ALLOWED_UID, 43002, "other in front");
        assertEquals("other in front", received());
        // Once the app with the background rule is itself in front, its traffic passes again.
        front("com.example.blocked");
        send(tun, BLOCKED_UID, 43003, "itself in front");
        assertEquals("itself in front", received());
    }

    /** The app moves to the foreground; the VPN service reads usage events every second. */
    private void front(String pkg) {
        // The event takes the current time, and the clock then moves a full second so that at
        // least one of the service's reads sees it before the next packet.
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE))
                .addEvent(pkg, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    // ---- speed test ----

    private NetworkAnalyzerActivity startSpeedTest(SpeedTestBackend backend) {
        // The backend's list address and CA certificate must be saved before the activity is built
        // so that the run uses them. The Start button is then pressed.
        app.getSharedPreferences("speedtest", 0).edit().putString("server_list_url", backend.listUrl())
                .putString("ca_cert", SpeedTestBackend.CERT_PEM).commit();
        NetworkAnalyzerActivity an = Robolectric.buildActivity(NetworkAnalyzerActivity.class).setup().get();
        an.startButton.performClick();
        return an;
    }

    /** Lets the test run until its button is back to Start; the clock goes 4x real time. */
    private static void awaitEnd(NetworkAnalyzerActivity an) throws Exception {
        // Each pass sleeps 50 ms and moves the looper 200 ms. The loop stops once speedTest is
        // null or after 30 s of real time, and asserts nothing itself.
        long end = System.currentTimeMillis() + 30000;
        while (an.speedTest != null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        idle();
    }

    @Test
    public void fullRunGivesSpeeds() throws Exception {
        try (SpeedTestBackend backend = new SpeedTestBackend()) {
            NetworkAnalyzerActivity an = startSpeedTest(backend);
            awaitEnd(an);
            String text = an.resultView.getText().toString();
            // lookingAt anchors the match at the start only. The text must open with the stub
            // server's name, then download and upload rates, and may go on after that.
            Matcher m = Pattern.compile("Local stub\n\u2193 ([0-9.]+) Mbps\\s+\u2191 ([0-9.]+) Mbps").matcher(text);
            assertTrue(text, m.lookingAt());
            assertTrue(text, Double.parseDouble(m.group(1)) > 0 && Double.parseDouble(m.group(2)) > 0);
        }
    }

    @Test
    public void emptyServerListReportsError() throws Exception {
        // An empty JSON array as the server list leaves no server to try.
        try (SpeedTestBackend backend = new SpeedTestBackend("[]")) {
            NetworkAnalyzerActivity an = startSpeedTest(backend);
            awaitEnd(an);
            assertEquals(an.getString(R.string.speed_error, "no speed test server answered"),
                    an.resultView.getText().toString());
        }
    }

    @Test
    public void cancelStopsWorkers() throws Exception {
        try (SpeedTestBackend backend = new SpeedTestBackend()) {
            NetworkAnalyzerActivity an = startSpeedTest(backend);
            // The runner is kept in a local so that the same runner's executor and worker thread
            // can be checked after the cancel.
            SpeedTestRunner runner = an.speedTest;
            assertNotNull(runner);
            String download = an.getString(R.string.speed_stage_download, "Local stub");
            long end = System.currentTimeMillis() + 10000;
            // Polls for up to 10 s until the download stage for the stub server shows, so the
            // cancel comes while the workers are running.
            while (!an.resultView.getText().toString().startsWith(download) && System.currentTimeMillis() < end) {
                Thread.sleep(50);
                idle();
            }
            assertTrue(an.resultView.getText().toString().startsWith(download));
            // Pressing the button again during a run cancels it. The executor and the worker
            // thread must each end within 10 s, and the screen must show the cancelled message and
            // the Start label.
            an.startButton.performClick();
            assertTrue(runner.executor.awaitTermination(10, TimeUnit.SECONDS));
            runner.workerThread.join(10000);
            assertFalse(runner.workerThread.isAlive());
            assertEquals(an.getString(R.string.speed_cancelled), an.resultView.getText().toString());
            assertEquals(an.getString(R.string.analyzer_speed_start), an.startButton.getText().toString());
        }
    }
}
