/*
 * Drives the web shield over loopback HTTP and checks the trusted list's effect on DNS answers.
 * setUp clears the singletons and starts a loopback server that records request lines. It then
 * points the shield at that server's port and starts the proxy's accept thread; each test opens
 * connections through the router as the VPN hands them over. tearDown closes the proxy and server,
 * then waits on the blocklist and DNS executors before closing the database. The tests cover the
 * block page with its single-use continue token and the plain-HTTP warning with its never link.
 * They also cover a download held until its notification is answered, and a trusted domain
 * overriding a block rule.
 */
package com.dorsaza.dns.psbdx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.dns.psbdx.ui.TrustedListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import dnsupstream.DnsUpstream;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.AcceptRunnable;
import unnamed.ActivityUtils;
import unnamed.AllowListStore;
import unnamed.AppDatabase;
import unnamed.AppContextHolder;
import unnamed.NetworkUtils;
import unnamed.BlockPageRenderer;
import unnamed.BlocklistManager;
import unnamed.DnsQueryHandler;
import unnamed.DnsRule;
import unnamed.MultiTypeWrapper;
import unnamed.ShieldNotifier;
import unnamed.ShieldUtils;
import unnamed.SocketConnector;
import unnamed.TunnelCallbacks;
import unnamed.WebShieldProxy;

/** Web shield and trusted list. */
@RunWith(RobolectricTestRunner.class)
public class ShieldTest {
    private Application app;
    private WebShieldProxy proxy;
    private MultiTypeWrapper router;
    private ServerSocket upstream;
    /**
     * Written by the server thread and read by the test thread, hence a concurrent list.
     */
    private final List<String> upstreamRequests = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Cleared so each getInstance in this test builds a fresh instance for this test's
        // application instead of reusing one from an earlier test.
        AppDatabase.instance = null;
        BlocklistManager.instance = null;
        AllowListStore.instance = null;
        DnsQueryHandler.instance = null;
        // The upstream "real host": a loopback HTTP server that port 80 is mapped to.
        upstream = new ServerSocket(0, 16, InetAddress.getLoopbackAddress());
        Thread server = new Thread(this::serveUpstream);
        server.setDaemon(true);
        server.start();
        // Committed before the proxy is built, so the proxy finds web inspection on and the
        // upstream port set.
        NetworkUtils.getPreferences(app).edit()
                .putInt("shield_upstream_port", upstream.getLocalPort())
                .putBoolean("shield_inspect_web", true)
                .commit();
        // Filled from the app's string resources, the same strings the tests later look for in the
        // pages.
        BlockPageRenderer renderer = new BlockPageRenderer(0);
        renderer.language = "en";
        renderer.title = app.getString(R.string.shield_page_title);
        renderer.insecureHeading = app.getString(R.string.shield_insecure_heading);
        renderer.insecureBody = app.getString(R.string.shield_insecure_body);
        renderer.blockedHeading = app.getString(R.string.shield_blocklisted_heading);
        renderer.blockedBody = app.getString(R.string.shield_blocklisted_body);
        renderer.siteLabel = app.getString(R.string.shield_site);
        renderer.continueLabel = app.getString(R.string.shield_continue);
        renderer.neverLabel = app.getString(R.string.shield_never);
        renderer.backLabel = app.getString(R.string.shield_back);
        renderer.footer = app.getString(R.string.shield_footer);
        proxy = new WebShieldProxy(new AppContextHolder(app, false), new ShieldNotifier(app),
                new SocketConnector((TunnelCallbacks) null), renderer, ShieldUtils.sharedCache);
        Thread accept = new Thread(new AcceptRunnable(5, proxy), "web-shield-accept");
        accept.setDaemon(true);
        accept.start();
        router = new MultiTypeWrapper(0, proxy);
    }

    @After
    public void tearDown() throws Exception {
        proxy.close();
        upstream.close();
        // An empty task is submitted to each executor and awaited for up to 20 s, so earlier
        // queued work gets its turn before the database closes; DnsQueryHandler exists only after
        // a test used DNS.
        BlocklistManager.getInstance(app).executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
        if (DnsQueryHandler.instance != null) {
            DnsQueryHandler.instance.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
        }
        AppDatabase.getInstance(app).close();
    }

    private void serveUpstream() {
        // The loop ends when tearDown closes the socket: accept then throws, the exception is
        // swallowed, and the condition fails.
        while (!upstream.isClosed()) {
            try (Socket s = upstream.accept()) {
                byte[] buf = new byte[16384];
                int len = 0;
                // Reads until the header's blank line is found or the client closes the stream.
                while (AllowListStore.findHeaderEnd(buf, len) < 0) {
                    int n = s.getInputStream().read(buf, len, buf.length - len);
                    if (n < 0) break;
                    len += n;
                }
                // ISO-8859-1 maps each byte to one char, so string indexes match buffer offsets.
                String head = new String(buf, 0, len, StandardCharsets.ISO_8859_1);
                // Keeps only the request line; when no CRLF is found, Math.max turns the -1 into
                // an empty entry instead of an exception.
                upstreamRequests.add(head.substring(0, Math.max(0, head.indexOf("\r\n"))));
                // Content-Length 8 is the length of "upstream", the body the tests check with
                // endsWith.
                s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 8\r\n"
                        + "Connection: close\r\n\r\nupstream").getBytes(StandardCharsets.ISO_8859_1));
            } catch (Exception ignored) {
            }
        }
    }

    /** Sends one request through the shield as the VPN would hand it over and reads the answer. */
    private String exchange(String dstHost, String request) throws Exception {
        // The address the app connected to is given to the router, and the Host header travels
        // separately in the request.
        try (Socket s = router.openProxySocket(80, dstHost)) {
            s.setSoTimeout(20000);
            OutputStream out = s.getOutputStream();
            out.write(request.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            InputStream in = s.getInputStream();
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Reads until the shield closes the connection, so one exchange carries one request;
            // the 20 s timeout fails one that stalls.
            while ((n = in.read(buf)) >= 0) {
                got.write(buf, 0, n);
            }
            return got.toString("UTF-8");
        }
    }

    /** A BLOCK rule and the rebuild every rule change ends with. */
    private void block(String domain) throws Exception {
        BlocklistManager blocklist = BlocklistManager.getInstance(app);
        AppDatabase.getInstance(app).addRule(new DnsRule(domain, "BLOCK", null, true));
        blocklist.scheduleReload();
        // Waits for an empty task submitted after the reload request, so the rule is in force
        // before the method returns.
        blocklist.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
    }

    @Test
    public void blockedHostGetsBlockPageAndContinueTokenLetsItThrough() throws Exception {
        block("blocked.test");

        String page = exchange("10.0.0.1",
                "GET /page?x=1 HTTP/1.1\r\nHost: blocked.test\r\nAccept: text/html\r\n\r\n");
        assertTrue(page, page.startsWith("HTTP/1.1 200"));
        assertTrue(page, page.contains(app.getString(R.string.shield_blocklisted_heading)));
        Matcher m = Pattern.compile("/__dorsaza__/continue\\?t=([0-9a-f]{32})").matcher(page);
        assertTrue(m.find());
        String token = m.group(1);
        // Not HTML: an empty 204 instead of the page.
        assertTrue(exchange("10.0.0.1", "GET /img.png HTTP/1.1\r\nHost: blocked.test\r\n\r\n")
                .startsWith("HTTP/1.1 204"));

        // The next parameter is /page?x=1 URL-encoded, and the 302 redirects back to it.
        String redirect = exchange("10.0.0.1", "GET /__dorsaza__/continue?t=" + token
                + "&next=%2Fpage%3Fx%3D1 HTTP/1.1\r\nHost: blocked.test\r\n\r\n");
        assertTrue(redirect, redirect.startsWith("HTTP/1.1 302"));
        assertTrue(redirect.contains("Location: /page?x=1\r\n"));
        // The token is single use.
        assertTrue(exchange("10.0.0.1", "GET /__dorsaza__/continue?t=" + token
                + " HTTP/1.1\r\nHost: blocked.test\r\n\r\n").startsWith("HTTP/1.1 403"));

        // Once continued, the identical request is relayed to the upstream server unchanged.
        String relayed = exchange("10.0.0.1",
                "GET /page?x=1 HTTP/1.1\r\nHost: blocked.test\r\nAccept: text/html\r\n\r\n");
        assertTrue(relayed, relayed.endsWith("upstream"));
        assertTrue(upstreamRequests.contains("GET /page?x=1 HTTP/1.1"));
    }

    @Test
    public void plainHttpPageGetsTheWarningAndItsNeverLinkAddsAnException() throws Exception {
        String get = "GET /a HTTP/1.1\r\nHost: plain.test\r\nAccept: text/html\r\n\r\n";
        String page = exchange("127.0.0.1", get);
        assertTrue(page, page.contains(app.getString(R.string.shield_insecure_heading)));
        Matcher m = Pattern.compile("/__dorsaza__/never\\?t=[0-9a-f]{32}").matcher(page);
        assertTrue(m.find());
        // The matched link ends with its token, so the next parameter is appended with "&"; it
        // encodes /a, the redirect target.
        assertTrue(exchange("127.0.0.1", "GET " + m.group() + "&next=%2Fa HTTP/1.1\r\nHost: plain.test\r\n\r\n")
                .contains("Location: /a\r\n"));
        assertTrue(NetworkUtils.getPreferences(app).getStringSet("shield_http_allow", null).contains("plain.test"));
        // With plain.test in shield_http_allow, the same request is now relayed.
        assertTrue(exchange("127.0.0.1", get).endsWith("upstream"));
    }

    @Test
    public void downloadWaitsForTheReceiversAnswer() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        // Action 0 lets the download through to the upstream server; action 1 ends it with an
        // empty answer and no upstream request.
        assertTrue(download("once.test", 0).endsWith("upstream"));
        assertEquals("", download("stop.test", 1));
        assertFalse(upstreamRequests.contains("GET /stop.test/app.apk HTTP/1.1"));
    }

    /** Requests an .apk and answers the download notification with button `action`. */
    private String download(String host, int action) throws Exception {
        String[] result = new String[1];
        // Runs on its own thread because the shield holds back the .apk answer until the prompt is
        // answered, while the test must keep turning the main looper.
        Thread client = new Thread(() -> {
            try {
                result[0] = exchange("93.184.216.34", "GET /" + host + "/app.apk HTTP/1.1\r\nHost: "
                        + host + "\r\n\r\n");
            } catch (Exception e) {
                result[0] = "error " + e;
            }
        });
        client.start();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification prompt = null;
        // Polls up to 500 rounds of 20 ms, about 10 s; each round looks up the notification id
        // 7100 plus the pending key mod 1000 for every key, e.g. key 1234 gives 7334.
        for (int i = 0; i < 500 && prompt == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Object id : ShieldNotifier.pendingDecisions.keySet()) {
                prompt = shadowOf(nm).getNotification(7100 + (Integer) id % 1000);
            }
            Thread.sleep(20);
        }
        assertNotNull("no download prompt", prompt);
        // The client is still blocked, which shows the answer waits on the prompt.
        assertTrue(client.isAlive());
        prompt.actions[action].actionIntent.send();
        // Idles the looper so the fired action is handled before waiting for the client.
        shadowOf(Looper.getMainLooper()).idle();
        client.join(20000);
        return result[0];
    }

    /** The address the DNS filter answers for an A query of name. */
    private static byte[] resolve(String name) {
        byte[] q = ActivityUtils.buildQuery(0x4242, name);
        byte[] r = DnsQueryHandler.getInstance(RuntimeEnvironment.getApplication())
                .resolve(q, q.length, "10.0.0.2", -1, null, -1);
        // Takes the reply's last four bytes, where the IPv4 address of its answer record ends.
        return Arrays.copyOfRange(r, r.length - 4, r.length);
    }

    @Test
    public void trustedDomainResolvesWhileListedAndTheFilterFollows() throws Exception {
        DnsUpstream dns = DnsUpstream.start();
        try {
            // DNS goes over UDP to the local test server, with the secondary upstream left empty.
            NetworkUtils.getPreferences(app).edit().putString("upstream_mode", "UDP")
                    .putString("upstream_primary", "127.0.0.1:" + dns.udpPort())
                    .putString("upstream_secondary", "").commit();
            block("ads.trusted.test");
            TrustedListActivity activity = Robolectric.buildActivity(TrustedListActivity.class).setup().get();
            EditText field = activity.findViewById(R.id.et_trusted_domain);
            View add = activity.findViewById(R.id.btn_add_trusted_domain);

            // An empty field gives the toast and adds nothing.
            add.performClick();
            assertEquals(app.getString(R.string.toast_enter_a_domain_first), ShadowToast.getTextOfLatestToast());

            field.setText("ads.trusted.test");
            add.performClick();
            // While trusted, even a subdomain of the blocked domain resolves to the upstream's
            // answer.
            assertArrayEquals(DnsUpstream.ANSWER_IP, resolve("x.ads.trusted.test"));

            RecyclerView list = activity.findViewById(R.id.rv_trusted_domains);
            // Measure and layout make the RecyclerView create its row views; before that
            // getChildAt(0) has no row to click.
            list.measure(0, 0);
            list.layout(0, 0, 1000, 1000);
            list.getChildAt(0).findViewById(R.id.btn_remove_trusted_domain).performClick();
            // Blocked again: answered with the block page's address.
            assertArrayEquals(new byte[]{10, 0, 0, 1}, resolve("x.ads.trusted.test"));
        } finally {
            dns.close();
        }
    }
}
