/*
 * Runs the app's VPN and hotspot DNS server under Robolectric against loopback fakes, checking the
 * packets that come back out. Each test gets a fresh UDP upstream resolver from setUp, which
 * resets the app's singletons and points the preferences at that resolver. startVpn drives the
 * same start path the screen uses, and the FakeTun shadow records what the service configured and
 * carries packets in and out. The SOCKS and echo servers run on daemon threads and report to the
 * test through socksTargets. tearDown stops the service after every test.
 */
package com.dorsaza.dns.psbdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.dorsaza.dns.psbdx.service.DnsServerService;
import com.dorsaza.dns.psbdx.service.DnsVpnService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import tun.FakeTun;
import unnamed.ActivityUtils;
import unnamed.AllowListStore;
import unnamed.AppDatabase;
import unnamed.BlockPolicy;
import unnamed.BlocklistManager;
import unnamed.DnsQueryHandler;
import unnamed.DnsRule;
import unnamed.PrefsHelper;
import unnamed.SwitchRunnable;

/** The VPN and the hotspot DNS server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {tun.ShadowVpnServiceBuilder.class, tun.ShadowTunVpnService.class})
public class VpnTest {
    private Application app;
    private SharedPreferences prefs;
    /** The upstream resolver: answers every A query with 93.184.216.34. */
    private DatagramSocket upstream;
    // Written by the SOCKS thread and read by the test thread, so it uses a list type that is safe
    // across threads; each entry is "host:port" as the client asked for it.
    private final List<String> socksTargets = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clears the cached singletons so that each test builds its database, policy, blocklist,
        // handler and allow list again from the current preferences.
        AppDatabase.instance = null;
        BlockPolicy.instance = null;
        BlocklistManager.instance = null;
        DnsQueryHandler.instance = null;
        AllowListStore.instance = null;
        // Port 0 takes a free loopback port, so parallel runs don't collide; the service is told
        // the real port through the preferences below.
        upstream = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serveDns, "test-upstream");
        t.setDaemon(true);
        t.start();
        String server = "127.0.0.1:" + upstream.getLocalPort();
        prefs = app.getSharedPreferences("dns_prefs", Context.MODE_PRIVATE);
        // Primary and secondary both name the same fake, so a query reaches it whichever server
        // the app chooses.
        prefs.edit().putString("upstream_mode", "UDP").putString("upstream_primary", server)
                .putString("upstream_secondary", server).commit();
    }

    @After
    public void tearDown() {
        // Stops the VPN started by a test. Closing the socket then makes the blocked receive
        // throw, and the serveDns loop ends on its isClosed check.
        PrefsHelper.stopService(app);
        upstream.close();
    }

    private void serveDns() {
        byte[] buf = new byte[512];
        while (!upstream.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                upstream.receive(p);
                int n = p.getLength();
                // Keeps the whole query, header and question, and makes room for one 16-byte
                // answer after it.
                byte[] r = Arrays.copyOf(buf, n + 16);
                // 0x81 in byte 2 sets the response and recursion-desired bits. 0x80 in byte 3 sets
                // recursion-available with rcode 0.
                r[2] = (byte) 0x81;
                r[3] = (byte) 0x80;
                r[7] = 1; // ANCOUNT
                // Name pointer 0xC0 0x0C back to the question at offset 12, type A, class IN, TTL
                // 60, length 4, then the address given in the field comment.
                byte[] answer = {(byte) 0xC0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 93, (byte) 184, (byte) 216, 34};
                System.arraycopy(answer, 0, r, n, 16);
                upstream.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
            } catch (Exception ignored) {
            }
        }
    }

    /** Starts protection as the main screen does (SwitchRunnable 22) and returns its tun. */
    private DnsVpnService startVpn() {
        // Expects the runnable to request a service start. The intent is then replayed by hand,
        // because Robolectric only records started services and does not run them.
        new SwitchRunnable(22, app).run();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(DnsVpnService.class.getName(), intent.getComponent().getClassName());
        // create() followed by startCommand(flags 0, startId 1) runs the service's own start path,
        // which opens the tun through the shadow builder.
        DnsVpnService service = Robolectric.buildService(DnsVpnService.class, intent).create().startCommand(0, 1).get();
        assertTrue(service.running);
        return service;
    }

    @Test
    public void queryInTheTunIsAnsweredBackIntoTheTun() throws Exception {
        startVpn();
        FakeTun tun = FakeTun.last;
        assertEquals(Collections.singletonList("10.0.0.2/32"), tun.addresses);
        assertEquals(Collections.singletonList("10.0.0.1"), tun.dnsServers);
        tun.send(FakeTun.dnsQuery("example.com", 1, 0x1234, 40001));
        byte[] answer = tun.receive(5000);
        assertNotNull(answer);
        assertTrue(FakeTun.checksumsOk(answer));
        assertEquals("10.0.0.1:53 -> 10.0.0.2:40001 id=4660 rcode=0 A 93.184.216.34 ttl=60",
                FakeTun.describe(answer));
        assertEquals(2, ActivityUtils.serviceState);
    }

    @Test
    public void stopTearsDown() throws Exception {
        DnsVpnService service = startVpn();
        FakeTun tun = FakeTun.last;
        PrefsHelper.stopService(app);
        // Runs work that stopping posted to the main looper. Without it the checks below could run
        // before the teardown does.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tun.closed);
        assertFalse(service.running);
        assertNull(DnsVpnService.instance);
        assertEquals(0, ActivityUtils.serviceState);
        assertTrue(shadowOf(service).isStoppedBySelf());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(DnsVpnService.NOTIFICATION_ID));
        // The tun reader thread may still be leaving its loop after the service has stopped, so
        // the test waits up to 3 s before checking it is dead.
        service.tunThread.join(3000);
        assertFalse(service.tunThread.isAlive());
    }

    @Test
    public void excludedAppIsLeftOutOfTheBuilder() {
        prefs.edit().putStringSet("vpn_route_exclude_apps", new HashSet<>(Arrays.asList("com.example.skip"))).commit();
        startVpn();
        assertEquals(Collections.singletonList("com.example.skip"), FakeTun.last.disallowedApps);
        // Only excluded apps are given to the builder. Android's VpnService.Builder refuses to mix
        // allowed and disallowed apps.
        assertTrue(FakeTun.last.allowedApps.isEmpty());
    }

    @Test
    public void bootStartsTheVpnOnlyWhenAutoStartIsOnAndConsentHeld() {
        // A null prepare result means VPN consent is already held.
        ShadowVpnService.setPrepareResult(null);
        assertNull(boot());
        prefs.edit().putBoolean("auto_start_on_boot", true).commit();
        assertEquals(DnsVpnService.class.getName(), boot().getComponent().getClassName());
        // Consent withdrawn: prepare() asks for it again, so nothing starts.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
        assertNull(boot());
    }

    private Intent boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The receiver runs on the main looper. idle() lets it finish before the test asks whether
        // it started a service; the answer is null if it did not.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    // ---- proxy routing: a TCP flow through a SOCKS5 server ----

    /** A SOCKS5 server (RFC 1928, no login, CONNECT) that answers "pong " + the first line itself. */
    private void serveSocks(ServerSocket server) {
        try (Socket s = server.accept()) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            // Greeting: version 5, then the number of auth methods offered. Those methods are read
            // and skipped, and the reply picks method 0, no login.
            int methods = (in.readUnsignedByte() == 5) ? in.readUnsignedByte() : 0;
            in.readFully(new byte[methods]);
            out.write(new byte[]{5, 0});
            byte[] head = new byte[4];
            in.readFully(head);
            // The request header is version, command, reserved, address type. Type 1 is a 4-byte
            // IPv4 address; any other type is read as a length-prefixed name.
            byte[] addr = new byte[head[3] == 1 ? 4 : in.readUnsignedByte()];
            in.readFully(addr);
            int port = in.readUnsignedShort();
            socksTargets.add((head[3] == 1 ? InetAddress.getByAddress(addr).getHostAddress()
                    : new String(addr, StandardCharsets.US_ASCII)) + ":" + port);
            out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
            StringBuilder line = new StringBuilder();
            for (int c; (c = in.read()) >= 0 && c != '\n'; ) line.append((char) c);
            out.write(("pong " + line + "\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            // Keeps the connection open for half a second after the reply, instead of closing
            // right away.
            Thread.sleep(500);
        } catch (Exception ignored) {
        }
    }

    @Test
    public void tcpFlowIsRelayedThroughTheSocksProxy() throws Exception {
        ServerSocket socks = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> serveSocks(socks), "test-socks");
        t.setDaemon(true);
        t.start();
        app.getSharedPreferences("proxy_settings", Context.MODE_PRIVATE).edit().putBoolean("enabled", true)
                .putString("package", "com.example.proxy").putString("host", "127.0.0.1")
                .putInt("port", socks.getLocalPort()).commit();
        startVpn();
        FakeTun tun = FakeTun.last;
        // The proxy app's own package is kept out of the tun, so its connections leave directly
        // and do not come back in.
        assertTrue(tun.disallowedApps.contains("com.example.proxy"));
        byte[] me = {10, 0, 0, 2};
        byte[] remote = {93, (byte) 184, (byte) 216, 34};
        tun.send(FakeTun.tcpPacket(me, 50000, remote, 443, 1000, 0, 0x02, new byte[0]));
        byte[] synAck = tun.receive(5000);
        assertNotNull(synAck);
        // Byte 33 is TCP flags byte 13 after a 20-byte IPv4 header. 0x12 means SYN and ACK
        // together.
        assertEquals(0x12, synAck[33] & 0x3F);
        // The ack number at byte 28 must be 1000 + 1, the SYN taking one sequence number.
        assertEquals(1001, getInt(synAck, 28));
        assertTrue(FakeTun.tcpChecksumOk(synAck));
        // The app's own initial sequence is read from byte 24. The next segment acknowledges it
        // plus one.
        int serverSeq = getInt(synAck, 24) + 1;
        tun.send(FakeTun.tcpPacket(me, 50000, remote, 443, 1001, serverSeq, 0x18, "ping\n".getBytes(StandardCharsets.US_ASCII)));
        String got = "";
        for (int i = 0; i < 10 && got.isEmpty(); i++) {
            byte[] p = tun.receive(5000);
            assertNotNull(p);
            assertTrue(FakeTun.tcpChecksumOk(p));
            // The TCP data offset is the high nibble of byte 32, counted in 4-byte words. With no
            // options it is 5, giving a payload start of 20 + 20 = 40.
            int off = 20 + ((p[32] >> 4) & 0x0F) * 4;
            got = new String(p, off, p.length - off, StandardCharsets.US_ASCII);
        }
        assertEquals("pong ping\n", got);
        // The proxy got the raw IPv4 address and port of the flow, not a name.
        assertEquals(Collections.singletonList("93.184.216.34:443"), socksTargets);
        socks.close();
    }

    @Test
    @Config(shadows = tun.ShadowConnectionOwner.class)
    public void appOutsideTheProxyScopeConnectsDirectly() throws Exception {
        ServerSocket socks = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
        ServerSocket echo = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            try (Socket s = echo.accept()) {
                // Reads one byte and answers "direct " plus that character and a newline. The
                // result shows the connection reached this server without a proxy in between.
                s.getOutputStream().write(("direct " + (char) s.getInputStream().read() + "\n").getBytes(StandardCharsets.US_ASCII));
            } catch (Exception ignored) {
            }
        }, "test-echo");
        t.setDaemon(true);
        t.start();
        app.getSharedPreferences("proxy_settings", Context.MODE_PRIVATE).edit().putBoolean("enabled", true)
                .putString("host", "127.0.0.1").putInt("port", socks.getLocalPort()).commit();
        // The proxy applies to every app except this one, because no proxy package is set and the
        // chat app is excluded.
        prefs.edit().putStringSet("proxy_route_exclude_apps", Collections.singleton("com.example.chat")).commit();
        int uid = install("com.example.chat");
        startVpn();
        String got = FakeTun.tcp("127.0.0.1", echo.getLocalPort(), uid, "x", 3000);
        assertTrue(got, got.endsWith("\ndirect x\n"));
        // Nothing reached the SOCKS server, so the excluded app's flow was not proxied.
        assertTrue(socksTargets.isEmpty());
        socks.close();
        echo.close();
    }

    @Test
    @Config(shadows = tun.ShadowConnectionOwner.class)
    public void queryOfATrustedAppSkipsTheBlocklist() throws Exception {
        int uid = install("com.example.chat");
        AppDatabase.getInstance(app).addRule(new DnsRule("ads.test", "BLOCK", null, true));
        BlocklistManager.getInstance(app).scheduleReload();
        // After the reload is scheduled, an empty task is awaited on the manager's executor for up
        // to 20 s. The test goes on only after the executor has reached it.
        BlocklistManager.getInstance(app).executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
        AllowListStore.getInstance(app).allowedApps.add("com.example.chat");
        startVpn();
        // uid -1 is a query with no owning app, which gets the blocked answer pointing at
        // 10.0.0.1. The allow-listed app's uid gets the upstream address.
        assertTrue(FakeTun.query("ads.test", -1, 5000).endsWith(" A 10.0.0.1 ttl=60"));
        assertTrue(FakeTun.query("ads.test", uid, 5000).endsWith(" A 93.184.216.34 ttl=60"));
    }

    /** Installs an app that may use the internet; returns its uid. */
    private int install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Every call uses the same uid, 10123, so one test can install only one distinct app.
        info.applicationInfo.uid = 10123;
        shadowOf(app.getPackageManager()).installPackage(info);
        return 10123;
    }

    private static int get16(byte[] p, int i) {
        // Big-endian 16-bit read. Bytes 0x03 0xE9 give 1001.
        return ((p[i] & 0xFF) << 8) | (p[i + 1] & 0xFF);
    }

    private static int getInt(byte[] p, int i) {
        // Two big-endian halves make 32 bits. For example, 00 00 03 E9 gives 1001, as the SYN-ACK
        // check expects.
        return (get16(p, i) << 16) | get16(p, i + 2);
    }

    // ---- hotspot DNS server ----

    @Test
    public void serverAnswersALocalClientAndRefusesItOverItsDailyLimit() throws Exception {
        int port;
        // Binds to find a free port and frees it again at once, so the server service can bind it.
        try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        prefs.edit().putString("operation_mode", "SERVER").putInt("server_port", port)
                .putString("client_limits_json", "{\"127.0.0.1\":1}").commit();
        Robolectric.buildService(DnsServerService.class).create().startCommand(0, 1);
        assertNotNull(DnsServerService.instance);
        try (DatagramSocket client = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            client.setSoTimeout(5000);
            client.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            // The first query is within the limit and is forwarded to the fake upstream.
            assertEquals("id=7 rcode=0 A 93.184.216.34 ttl=60", ask(client, 7));
            // Over the limit of one query a day: a 0.0.0.0 answer (ZERO_IP), the upstream not asked.
            assertEquals("id=8 rcode=0 A 0.0.0.0 ttl=", ask(client, 8).replaceAll("ttl=\\d+", "ttl="));
        }
    }

    /** One A query for example.com from client; the answer described without its packet addresses. */
    private static String ask(DatagramSocket client, int id) throws Exception {
        byte[] ip = FakeTun.dnsQuery("example.com", 1, id, 1);
        // Drops the 20-byte IPv4 header and the 8-byte UDP header built by dnsQuery, leaving only
        // the DNS message to send over a real socket.
        byte[] query = Arrays.copyOfRange(ip, 28, ip.length);
        client.send(new DatagramPacket(query, query.length));
        byte[] buf = new byte[512];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        client.receive(p);
        // Wraps the reply in a UDP packet with zero addresses so describe can parse it. Ports 53
        // and 1 only fill the header.
        String d = FakeTun.describe(FakeTun.udpPacket(new byte[4], 53, new byte[4], 1,
                Arrays.copyOf(buf, p.getLength())));
        // Cuts off the address part of the description, which is meaningless here, and keeps the
        // text from "id=" on.
        return d.substring(d.indexOf("id="));
    }
}
