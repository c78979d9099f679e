/*
 * Sends raw DNS query packets through DnsQueryHandler.resolve against a local DnsUpstream stub
 * that answers over UDP, DoH and DoT, and checks answers, block and mapping rules, the cache and
 * the query log. setUp resets the singletons and points plain UDP at the stub, so each test starts
 * with fresh instances and a zero upstream query counter. addRule waits for the manager's rebuild
 * so a new rule is live before the next query. lastLog waits on the handler's executor, where log
 * rows are written. The static helpers read the response code, the answer count and the first
 * answer's address straight from the response bytes.
 */
package com.dorsaza.dns.psbdx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import dnsupstream.DnsUpstream;
import unnamed.ActivityUtils;
import unnamed.AllowListStore;
import unnamed.AppContextHolder;
import unnamed.AppDatabase;
import unnamed.BlockPolicy;
import unnamed.BlocklistManager;
import unnamed.DnsQueryHandler;
import unnamed.DnsRule;
import unnamed.LogEntry;
import unnamed.Prefs;

/** The DNS engine: DnsQueryHandler.resolve with upstreams, filters, cache and query log. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = network.ShadowJvmNetwork.class)
public class EngineTest {
    static {
        // Set only when no trust store is configured, so a value from the build wins.
        if (System.getProperty("javax.net.ssl.trustStore") == null) {
            System.setProperty("javax.net.ssl.trustStore", "stubs/listserver/trust.p12");
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        }
    }

    private Application app;
    private DnsUpstream upstream;
    private SharedPreferences prefs;
    private AppDatabase config;
    private BlocklistManager manager;
    private DnsQueryHandler handler;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DnsQueryHandler.instance = null;
        AppDatabase.instance = null;
        BlocklistManager.instance = null;
        BlockPolicy.instance = null;
        AllowListStore.instance = null;
        // Cleared so a proxy setting from an earlier test cannot carry over.
        Prefs.proxyConfig = null;
        upstream = DnsUpstream.start();
        prefs = app.getSharedPreferences("dns_prefs", 0);
        // With the secondary empty, only the stub is configured, so upstream.queries counts every
        // forwarded query.
        prefs.edit().putString("upstream_mode", "UDP")
                .putString("upstream_primary", "127.0.0.1:" + upstream.udpPort())
                .putString("upstream_secondary", "").commit();
        config = AppDatabase.getInstance(app);
        manager = BlocklistManager.getInstance(app);
        handler = DnsQueryHandler.getInstance(app);
    }

    @After
    public void tearDown() throws Exception {
        // Both executors are drained before the database closes, so no rebuild or log write runs
        // against a closed config.
        manager.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
        handler.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
        config.close();
        upstream.close();
    }

    private byte[] resolve(int id, String name, String clientIp) {
        // The query carries the given id, which tests check is echoed in the reply.
        byte[] q = ActivityUtils.buildQuery(id, name);
        return handler.resolve(q, q.length, clientIp, -1, null, -1);
    }

    /** The newest log row, once the log executor has written it. */
    private LogEntry lastLog() throws Exception {
        // Log rows are written on the handler's executor, so it is drained before reading.
        handler.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
        ArrayList<LogEntry> rows = config.queryLogs(1, null, "ALL", 0, 0);
        return rows.get(0);
    }

    private void addRule(String domain, String type, String ip) throws Exception {
        config.addRule(new DnsRule(domain, type, ip, true));
        // The rule becomes effective only after the rebuild this schedules, hence the wait on the
        // executor.
        manager.scheduleReload();
        manager.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
    }

    private static int rcode(byte[] r) {
        // RCODE is the low four bits of header byte 3: 0 is NOERROR and 3 is NXDOMAIN.
        return r[3] & 15;
    }

    private static int answers(byte[] r) {
        // ANCOUNT is header bytes 6 and 7, big-endian; bytes 0x00 and 0x01 give 1.
        return (r[6] & 255) << 8 | (r[7] & 255);
    }

    /** rdata of the first answer (the answer name is a pointer). */
    private static byte[] firstAddress(byte[] r) {
        // Skips the 12-byte header, then walks the question name label by label; for "a.com", pos
        // moves 1+1 then 3+1 and stops on the zero byte.
        int pos = 12;
        while (r[pos] != 0) {
            pos += (r[pos] & 255) + 1;
        }
        // 5 covers the zero byte plus QTYPE and QCLASS, 2 the answer's compressed name pointer,
        // and 8 its TYPE, CLASS and TTL, leaving pos on RDLENGTH.
        pos += 5 + 2 + 8;
        // RDLENGTH, which is 4 for an IPv4 address.
        int len = (r[pos] & 255) << 8 | (r[pos + 1] & 255);
        return Arrays.copyOfRange(r, pos + 2, pos + 2 + len);
    }

    @Test
    public void allowedNameResolvesThroughEachUpstreamMode() throws Exception {
        prefs.edit().putString("upstream_mode", "DOH").putString("doh_url", upstream.dohUrl()).commit();
        byte[] r = resolve(0x1111, "doh.example.com", "10.0.0.2");
        assertNotNull(r);
        // The reply's first byte is the high byte of the query id 0x1111.
        assertEquals(0x11, r[0]);
        assertArrayEquals(DnsUpstream.ANSWER_IP, firstAddress(r));
        assertEquals("DoH (localhost)", lastLog().upstream);

        prefs.edit().putString("upstream_mode", "DOT").putString("dot_host", "localhost:" + upstream.dotPort()).commit();
        r = resolve(0x2222, "dot.example.com", "10.0.0.2");
        assertNotNull(r);
        assertArrayEquals(DnsUpstream.ANSWER_IP, firstAddress(r));
        assertEquals("DoT (localhost:" + upstream.dotPort() + ")", lastLog().upstream);

        prefs.edit().putString("upstream_mode", "UDP").commit();
        r = resolve(0x3333, "udp.example.com", "10.0.0.2");
        assertNotNull(r);
        assertArrayEquals(DnsUpstream.ANSWER_IP, firstAddress(r));
        LogEntry log = lastLog();
        assertEquals("ALLOWED", log.status);
        assertEquals("UDP (127.0.0.1:" + upstream.udpPort() + ")", log.upstream);
        // Each of the three modes reached the stub once.
        assertEquals(3, upstream.queries.get());
    }

    @Test
    public void encryptedUpstreamsResolveOnThePhonesWifi() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Reports an active Wi-Fi network with internet capability, so findActiveNetwork has a
        // network to return while the encrypted modes resolve.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        assertNotNull(Prefs.findActiveNetwork());
        prefs.edit().putString("upstream_mode", "DOH").putString("doh_url", upstream.dohUrl()).commit();
        assertArrayEquals(DnsUpstream.ANSWER_IP, firstAddress(resolve(0x1212, "doh.example.com", "10.0.0.2")));
        prefs.edit().putString("upstream_mode", "DOT").putString("dot_host", "localhost:" + upstream.dotPort()).commit();
        assertArrayEquals(DnsUpstream.ANSWER_IP, firstAddress(resolve(0x2323, "dot.example.com", "10.0.0.2")));
    }

    @Test
    public void connectionCheckTakesThePortFromDotHostAsTheResolverDoes() {
        prefs.edit().putString("upstream_mode", "DOT").putString("dot_host", "127.0.0.1:" + upstream.dotPort()).commit();
        AppContextHolder check = ActivityUtils.checkConnection(app);
        // errorLog is the assertion message if the check fails.
        assertTrue((String) check.errorLog, check.success);
    }

    @Test
    public void blockedNameIsAnsweredByEachBlockAction() throws Exception {
        addRule("ads.example.org", "BLOCK", null);
        byte[] r = resolve(0x0101, "cdn.ads.example.org", "192.168.43.9");
        assertEquals(0, rcode(r));
        assertEquals(1, answers(r));
        assertArrayEquals(new byte[4], firstAddress(r));
        assertEquals("Sinkhole (ZERO_IP)", lastLog().upstream);

        prefs.edit().putString("block_action", "NXDOMAIN").commit();
        r = resolve(0x0102, "ads.example.org", "192.168.43.9");
        assertEquals(3, rcode(r));
        assertEquals(0, answers(r));
        LogEntry log = lastLog();
        assertEquals("BLOCKED", log.status);
        assertEquals("Sinkhole (NXDOMAIN)", log.upstream);
        // Blocked queries never reach the upstream, under either action.
        assertEquals(0, upstream.queries.get());
    }

    @Test
    public void cacheHitAnswersWithTheNewQueryId() throws Exception {
        resolve(0x1234, "cached.example.com", "127.0.0.1");
        // The mixed-case name hits the entry cached for the first query, and the reply carries the
        // new id 0x5678 rather than the cached one.
        byte[] r = resolve(0x5678, "Cached.Example.com", "127.0.0.1");
        assertEquals(0x56, r[0]);
        assertEquals(0x78, r[1]);
        assertArrayEquals(DnsUpstream.ANSWER_IP, firstAddress(r));
        assertEquals(1, upstream.queries.get());
        assertEquals(1, handler.cache.hits.get());
        LogEntry log = lastLog();
        assertEquals("CACHED", log.status);
        assertEquals("In-Memory LRU Cache", log.upstream);
    }

    @Test
    public void mappingRuleAnswersWithItsAddress() throws Exception {
        addRule("nas.home", "MAPPING", "192.168.1.20");
        // The name matches the rule regardless of case, and the answer is built locally from the
        // rule's address.
        byte[] r = resolve(0x0203, "NAS.home", "127.0.0.1");
        assertEquals(0x02, r[0]);
        assertEquals(0, rcode(r));
        assertEquals(1, answers(r));
        assertArrayEquals(new byte[]{(byte) 192, (byte) 168, 1, 20}, firstAddress(r));
        LogEntry log = lastLog();
        assertEquals("LOCAL", log.status);
        assertEquals("Local Record (192.168.1.20)", log.upstream);
        assertEquals(0, upstream.queries.get());
    }

    @Test
    public void eachQueryIsLoggedAsOneRowAndAnnounced() throws Exception {
        long before = System.currentTimeMillis();
        resolve(0x0304, "row.example.com", "192.168.43.7");
        handler.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
        // Reads the table directly so every column is checked; a count of 1 means one query wrote
        // one row.
        try (Cursor c = config.getReadableDatabase().rawQuery(
                "SELECT timestamp, domain, query_type, status, response_time, upstream, client_ip FROM query_logs", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertTrue(c.getLong(0) >= before);
            assertEquals("row.example.com", c.getString(1));
            assertEquals("A", c.getString(2));
            assertEquals("ALLOWED", c.getString(3));
            assertTrue(c.getLong(4) >= 0);
            assertEquals("UDP (127.0.0.1:" + upstream.udpPort() + ")", c.getString(5));
            assertEquals("192.168.43.7", c.getString(6));
        }
        boolean announced = false;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Any broadcast with this action counts, whatever else was sent.
            announced |= "com.dorsaza.dns.psbdx.dns.ACTION_LOG_UPDATED".equals(i.getAction());
        }
        assertTrue(announced);
    }

    @Test
    public void trustedDomainPassesABlock() throws Exception {
        addRule("tracker.example.net", "BLOCK", null);
        // Allow-listing the parent domain overrides the BLOCK rule on its subdomain, so the query
        // is forwarded upstream.
        AllowListStore.getInstance(app).addDomain("example.net");
        byte[] r = resolve(0x0405, "tracker.example.net", "192.168.43.9");
        assertArrayEquals(DnsUpstream.ANSWER_IP, firstAddress(r));
        assertEquals("ALLOWED", lastLog().status);
        assertEquals(1, upstream.queries.get());
    }

    @Test
    public void failedUpstreamGivesNoAnswerAndLogsFailedThenPlainUdpFallbackAnswers() throws Exception {
        int closed;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening on it,
        // so DoH requests there fail.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        prefs.edit().putString("upstream_mode", "DOH").putString("doh_url", "https://localhost:" + closed + "/dns-query").commit();
        // No answer: the VPN and the hotspot server send none, the domain test shows FAILED.
        assertNull(resolve(0x0506, "down.example.com", "127.0.0.1"));
        LogEntry log = lastLog();
        assertEquals("FAILED", log.status);
        // The failure reason is appended in brackets to the upstream label.
        assertEquals("DoH (localhost) [Timeout]", log.upstream);

        // With plain UDP fallback enabled and pointed at the stub, the same failing DoH query is
        // answered and logged under the fallback label.
        prefs.edit().putBoolean("allow_plain_udp_fallback", true)
                .putString("udp_fallback_primary", "127.0.0.1:" + upstream.udpPort()).commit();
        byte[] r = resolve(0x0507, "down.example.com", "127.0.0.1");
        assertArrayEquals(DnsUpstream.ANSWER_IP, firstAddress(r));
        assertEquals("Fallback UDP (127.0.0.1:" + upstream.udpPort() + ")", lastLog().upstream);
    }
}
