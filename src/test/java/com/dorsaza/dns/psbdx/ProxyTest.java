/*
 * Robolectric tests for the proxy setup screen, the subscription dialog and the connection check,
 * run against real loopback servers. startSocks5 and startResolver each start a daemon thread
 * serving a socket kept in a field; tearDown closes those sockets, which ends the serving loops.
 * setUp marks VPN consent as given and gives the active network the internet capability.
 * Background results are awaited with waitFor, which drains the main looper between 20 ms sleeps
 * for up to about eight seconds.
 */
package com.dorsaza.dns.psbdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorsaza.dns.psbdx.service.DnsVpnService;
import com.dorsaza.dns.psbdx.ui.ConnectionCheckActivity;
import com.dorsaza.dns.psbdx.ui.ProxySetupActivity;
import com.dorsaza.dns.psbdx.ui.VpnServersActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import unnamed.SubscriptionStore;

/** Proxy setup, subscriptions and the connection check. */
@RunWith(RobolectricTestRunner.class)
public class ProxyTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences dnsPrefs = app.getSharedPreferences("dns_prefs", Context.MODE_PRIVATE);
    /**
     * Set by startSocks5; stays null in tests that never start it.
     */
    private ServerSocket socks;
    /**
     * Set by startResolver; stays null in tests that never start it.
     */
    private DatagramSocket resolver;

    @Before
    public void setUp() {
        ShadowDialog.reset();
        // the VPN consent was given before
        ShadowVpnService.setPrepareResult(null);
        // Gives the active network the internet capability, so the screens see a connected
        // network.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    @After
    public void tearDown() throws Exception {
        if (socks != null) socks.close();
        if (resolver != null) resolver.close();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 rounds of 20 ms, about eight seconds, before the final drain and assertion.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /** A tiny SOCKS5 server (no login, CONNECT to an IPv4 address): it connects to the target and says so. */
    private int startSocks5(AtomicInteger connects) throws Exception {
        // Port 0 lets the system pick a free port; bound to loopback only, with a backlog of 5.
        socks = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            // accept throws once the socket is closed; the catch swallows that, and this check
            // then ends the loop.
            while (!socks.isClosed()) {
                try (Socket c = socks.accept()) {
                    DataInputStream in = new DataInputStream(c.getInputStream());
                    OutputStream out = c.getOutputStream();
                    // Greeting: skips the version byte, then reads the method count and that many
                    // method bytes without checking them.
                    in.readUnsignedByte();
                    in.readFully(new byte[in.readUnsignedByte()]);
                    // Answers the greeting by choosing no authentication, whatever the client
                    // offered.
                    out.write(new byte[]{5, 0});
                    byte[] head = new byte[4];
                    // The request header is read and ignored, so every request is treated as a
                    // CONNECT to an IPv4 address.
                    in.readFully(head);
                    byte[] addr = new byte[4];
                    in.readFully(addr);
                    int port = in.readUnsignedShort();
                    // Opens a real connection to the requested target; only if it succeeds is the
                    // counter raised and a success reply sent, otherwise a failure reply goes out.
                    try (Socket target = new Socket(InetAddress.getByAddress(addr), port)) {
                        connects.incrementAndGet();
                        out.write(new byte[]{5, 0, 0, 1, 127, 0, 0, 1, 0, 0});
                    } catch (Exception e) {
                        out.write(new byte[]{5, 5, 0, 1, 0, 0, 0, 0, 0, 0});
                    }
                    out.flush();
                } catch (Exception ignored) {
                    // closed
                }
            }
        });
        // Daemon, so a loop still blocked in accept does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return socks.getLocalPort();
    }

    private ProxySetupActivity openProxySetup(int port) {
        ProxySetupActivity a = Robolectric.buildActivity(ProxySetupActivity.class).setup().get();
        // The typed port is what the proxy test uses and what gets saved when the proxy is
        // enabled.
        a.portInput.setText(String.valueOf(port));
        return a;
    }

    @Test
    public void switchRefusedBeforeTestThenProxyTestPassesThroughSocks5AndEnables() throws Exception {
        AtomicInteger connects = new AtomicInteger();
        int socksPort = startSocks5(connects);
        // The probe listener only has to accept at socket level; the SOCKS server's CONNECT to it
        // succeeds without anyone calling accept.
        try (ServerSocket probe = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // Points the proxy test's target at the probe listener.
            dnsPrefs.edit().putString("probe_host", "127.0.0.1").putInt("probe_port", probe.getLocalPort()).commit();
            ProxySetupActivity a = openProxySetup(socksPort);

            // Enabling before a passing test is refused: the switch springs back and a toast asks
            // for the test first.
            a.enabledSwitch.setChecked(true);
            assertFalse(a.enabledSwitch.isChecked());
            assertEquals(app.getString(R.string.proxy_test_first), ShadowToast.getTextOfLatestToast());

            a.testButton.performClick();
            // Waits for a result other than the in-progress text.
            waitFor(() -> a.testResultView.getText().length() > 0 && !a.testResultView.getText().toString().equals(app.getString(R.string.proxy_testing)));
            assertEquals(app.getString(R.string.proxy_result_ok), a.testResultView.getText().toString());
            // Exactly one CONNECT went through the SOCKS server.
            assertEquals(1, connects.get());

            // After the passing test, the same action sticks and the settings are saved, port
            // included.
            a.enabledSwitch.setChecked(true);
            assertTrue(a.enabledSwitch.isChecked());
            SharedPreferences saved = app.getSharedPreferences("proxy_settings", Context.MODE_PRIVATE);
            assertTrue(saved.getBoolean("enabled", false));
            assertEquals(socksPort, saved.getInt("port", 0));
        }
    }

    @Test
    public void proxyTestFailsWithItsResultString() throws Exception {
        int closedPort;
        // Binding and closing at once yields a loopback port that most likely has no listener, so
        // the connection is refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = s.getLocalPort();
        }
        ProxySetupActivity a = openProxySetup(closedPort);
        a.testButton.performClick();
        waitFor(() -> a.testResultView.getText().length() > 0 && !a.testResultView.getText().toString().equals(app.getString(R.string.proxy_testing)));
        assertEquals(app.getString(R.string.proxy_result_not_running), a.testResultView.getText().toString());
        assertFalse(a.testPassed);
    }

    @Test
    public void chooseAppsDialogDescribesTheProxyRoute() {
        // 1080 is only the port typed in; the dialog opens from the proxy screen.
        openProxySetup(1080).findViewById(R.id.btn_proxy_choose_apps).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView desc = dialog.findViewById(R.id.tv_split_desc);
        // Exclude is the default mode; selecting include swaps the description.
        assertEquals(app.getString(R.string.split_proxy_exclude_desc), desc.getText().toString());
        dialog.findViewById(R.id.rb_mode_include).performClick();
        assertEquals(app.getString(R.string.split_proxy_include_desc), desc.getText().toString());
    }

    @Test
    public void subscriptionWithBadUrlIsRefusedAndAGoodOneIsAdded() {
        VpnServersActivity a = Robolectric.buildActivity(VpnServersActivity.class).setup().get();
        a.findViewById(R.id.btn_add_subscription).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.et_sub_name);
        EditText url = dialog.findViewById(R.id.et_sub_url);
        // With the name empty and an http URL, the entry is refused with a toast.
        url.setText("http://subs.example/list");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.proxy_sub_invalid), ShadowToast.getTextOfLatestToast());
        // The dialog stays open after a refusal, so the button's handler keeps it from dismissing.
        assertTrue(dialog.isShowing());
        // A fresh store reads what was saved, so this checks what was persisted, not just the
        // screen.
        assertTrue(new SubscriptionStore(app).load().isEmpty());

        name.setText("Home");
        url.setText("https://subs.example/list");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, new SubscriptionStore(app).load().size());
        // One row view for each saved subscription.
        assertEquals(1, ((LinearLayout) a.findViewById(R.id.ll_subscriptions)).getChildCount());
    }

    private static boolean hasText(View v, String text) {
        // Depth-first search for a substring in any TextView under v, v itself included; buttons
        // match as well, since they are TextViews.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** A UDP resolver on loopback that answers every question with an empty NOERROR reply. */
    private String startResolver() throws Exception {
        resolver = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            // One 512-byte buffer is reused for each request and its reply.
            byte[] buf = new byte[512];
            while (!resolver.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    resolver.receive(p);
                    // Sets the response bit in the first flags byte and keeps the query's ID,
                    // opcode and question.
                    buf[2] |= (byte) 0x80;
                    // Overwrites the second flags byte, so its low bits, the response code, end up
                    // zero.
                    buf[3] = (byte) 0x80;
                    // Sent back to the sender with the request's own length.
                    resolver.send(new DatagramPacket(buf, p.getLength(), p.getSocketAddress()));
                } catch (Exception ignored) {
                    // closed
                }
            }
        });
        t.setDaemon(true);
        t.start();
        // Returned in the host:port form that the upstream preferences use.
        return "127.0.0.1:" + resolver.getLocalPort();
    }

    @Test
    public void connectionCheckPassesStartsProtectionAndCloses() throws Exception {
        // UDP mode with the local resolver as the only server.
        dnsPrefs.edit().putString("upstream_mode", "UDP").putString("upstream_primary", startResolver())
                .putString("upstream_secondary", "").commit();
        ConnectionCheckActivity a = Robolectric.buildActivity(ConnectionCheckActivity.class).setup().get();
        // Finishing means the check passed; it must also have started DnsVpnService.
        waitFor(a::isFinishing);
        assertEquals(DnsVpnService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void connectionCheckFailsShowsLogAndUdpAnswerChecksAgain() throws Exception {
        int closedPort;
        // Closed at once, so queries to this UDP port get no answer and the first check fails.
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            closedPort = s.getLocalPort();
        }
        String local = startResolver();
        // The primary server is dead, while the UDP fallback points at the working resolver.
        dnsPrefs.edit().putString("upstream_mode", "UDP").putString("upstream_primary", "127.0.0.1:" + closedPort)
                .putString("upstream_secondary", "").putString("udp_fallback_primary", local)
                .putString("udp_fallback_secondary", "").commit();
        ConnectionCheckActivity a = Robolectric.buildActivity(ConnectionCheckActivity.class).setup().get();
        waitFor(() -> a.dialog != null && a.dialog.isShowing());
        AlertDialog failed = a.dialog;
        // The failure dialog offers UDP and shows the error log.
        assertTrue(hasText(failed.getWindow().getDecorView(), app.getString(R.string.conn_ask_udp)));
        assertTrue(hasText(failed.getWindow().getDecorView(), "Error: "));
        assertFalse(a.isFinishing());

        // Accepting copies the fallback into upstream_primary and keeps UDP mode; the check then
        // passes and the activity finishes.
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(a::isFinishing);
        assertEquals(local, dnsPrefs.getString("upstream_primary", ""));
        assertEquals("UDP", dnsPrefs.getString("upstream_mode", ""));
    }
}
