/*
 * Tests the block-list pipeline end to end under Robolectric. A local HTTPS stub serves one
 * hosts-style list, setUp registers it as an enabled source and builds a fresh BlocklistManager,
 * and each test drives a sync, a list edit or a rule change before asking isBlocked for verdicts.
 * Singletons are nulled first, so every test gets its own database and manager. Background work is
 * flushed with drain on the executors and idle on the main looper, so assertions see finished
 * rebuilds and delivered callbacks. The shared callback records progress messages, synced rule
 * counts and errors for the assertions.
 */
package com.dorsaza.dns.psbdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dorsaza.dns.psbdx.nativecore.NativeCore;
import com.dorsaza.dns.psbdx.ui.ListDetailActivity;
import com.dorsaza.dns.psbdx.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import listserver.HttpsListServer;
import unnamed.ActivityUtils;
import unnamed.AppDatabase;
import unnamed.BlockPolicy;
import unnamed.BlocklistManager;
import unnamed.DialogClickListener;
import unnamed.DnsQueryHandler;
import unnamed.DnsRule;
import unnamed.EditSet;
import unnamed.FilterSource;
import unnamed.ListEntry;
import unnamed.PrefsHelper;
import unnamed.StatusCallback;
import unnamed.TaskRunnable;

/** Remote block lists, per-list edits and the native core. */
@RunWith(RobolectricTestRunner.class)
public class BlocklistsTest {
    static {
        // The run trusts the stub list server through the JVM trust-store setting (set in the
        // build's surefire argLine; this covers a run started without it).
        if (System.getProperty("javax.net.ssl.trustStore") == null) {
            // Set only when no trust store is configured yet, so a value supplied by the build is
            // never overridden.
            System.setProperty("javax.net.ssl.trustStore", "stubs/listserver/trust.p12");
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        }
    }

    private static final String LIST = "# test list\n0.0.0.0 ads.example.com\ntracker.example.net\n127.0.0.1 localhost\n";

    private Application app;
    private HttpsListServer server;
    private AppDatabase config;
    private BlocklistManager manager;
    private String url;
    /**
     * Copy-on-write lists let the callback append from any thread while the test thread reads
     * them.
     */
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final List<String> errors = new CopyOnWriteArrayList<>();
    private final List<Integer> counts = new CopyOnWriteArrayList<>();

    /**
     * Events are appended in arrival order, so messages.get(0) is the first progress line of a
     * sync.
     */
    private final StatusCallback callback = new StatusCallback() {
        @Override
        public void onMessage(String str) {
            messages.add(str);
        }

        @Override
        public void onSyncComplete(int i) {
            counts.add(i);
        }

        @Override
        public void onError(String str) {
            errors.add(str);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Rebuilds take the native path while this flag is true; the native-versus-Java test
        // clears it, and tearDown sets it back.
        NativeCore.loaded = true;
        // Without the reset, getInstance would return objects still bound to the previous test's
        // database and server URL.
        BlocklistManager.instance = null;
        AppDatabase.instance = null;
        server = HttpsListServer.start();
        server.put("/ads.txt", LIST);
        url = server.url("/ads.txt");
        config = AppDatabase.getInstance(app);
        config.addSource(new FilterSource("Ads", url, true));
        manager = BlocklistManager.getInstance(app);
        // Lets any work the new manager queued at creation finish before the test starts.
        drain(manager.executor);
    }

    @After
    public void tearDown() throws Exception {
        // Waits for pending rebuilds before the database closes, so no queued task runs against a
        // closed config.
        drain(manager.executor);
        config.close();
        server.close();
        NativeCore.loaded = true;
    }

    private static void drain(ExecutorService executor) throws Exception {
        // Waits for an empty task; on an executor that runs tasks in submission order, that means
        // all earlier work is done. The 20-second limit turns a hang into a TimeoutException
        // instead of a stuck run.
        executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
    }

    private static void idle() {
        // Runs everything posted to the main looper, such as status callbacks and toasts, before
        // the assertions read them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sync all sources as the main screen's sync button does (TaskRunnable 9). */
    private void sync() {
        // run() is called directly on the test thread; idle() then delivers whatever it posted to
        // the main thread.
        new TaskRunnable(manager, 9, callback).run();
        idle();
    }

    @Test
    public void syncDownloadsListAndBlocksListedHosts() {
        sync();
        assertTrue(errors.toString(), errors.isEmpty());
        assertEquals("Downloading Ads\u2026", messages.get(0));
        // One enabled source was synced, and it produced 2 rules.
        assertEquals(List.of(2), counts);
        assertTrue(manager.isBlocked("ads.example.com"));
        // A subdomain of a listed host is blocked, matching ignores case, and the parent
        // "example.com" is not implied by its child.
        assertTrue(manager.isBlocked("cdn.ads.example.com"));
        assertTrue(manager.isBlocked("Tracker.Example.NET"));
        assertFalse(manager.isBlocked("example.com"));
        FilterSource stored = config.getFilterSources().get(0);
        assertEquals(2, stored.ruleCount);
        assertTrue(stored.lastUpdated > 0);
        // One hit shows the sync fetched the list exactly once.
        assertEquals(1, server.hits("/ads.txt"));
    }

    @Test
    public void keptUpToDateListsSyncWhenProtectionStarts() throws Exception {
        // Long.MAX_VALUE puts the next update check beyond any clock value, and remote_sync_auto
        // enables syncing kept-up-to-date lists when protection starts.
        app.getSharedPreferences("dns_prefs", 0).edit().putBoolean("remote_sync_auto", true)
                .putLong("update_next_check_ms", Long.MAX_VALUE).putInt("whats_new_seen_code", 13).commit();
        DnsQueryHandler.instance = null;
        BlockPolicy.instance = null;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PrefsHelper.setServiceState(app, 2);
        ActivityUtils.serviceState = 0;
        // Polls at most 250 times with a 20 ms sleep (about 5 s plus idle time) until the sync
        // button is enabled again and the source has a timestamp; the assertion below fails if
        // that never happens.
        for (int i = 0; i < 250 && !(main.syncButton.isEnabled() && config.getFilterSources().get(0).lastUpdated > 0); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(config.getFilterSources().get(0).lastUpdated > 0);
    }

    @Test
    public void deletingListedHostOnListScreenUnblocksIt() throws Exception {
        sync();
        Intent intent = new Intent(app, ListDetailActivity.class)
                .putExtra(ListDetailActivity.EXTRA_NAME, "Ads")
                .putExtra(ListDetailActivity.EXTRA_URL, url);
        ListDetailActivity screen = Robolectric.buildActivity(ListDetailActivity.class, intent).setup().get();
        // The screen loads its rows on its own executor; draining it and then idling delivers them
        // into screen.rules.
        drain(screen.executor);
        idle();
        assertEquals(2, screen.rules.size());
        ListEntry listed = null;
        for (Object o : screen.rules) {
            if (((ListEntry) o).value.equals("0.0.0.0 ads.example.com")) {
                listed = (ListEntry) o;
            }
        }
        assertNotNull(listed);
        // Row menu item 1 is "Delete".
        new DialogClickListener(screen, listed, 5, false).onClick(null, 1);
        // Order matters: the save runs on the screen executor, idle runs what it posted, the
        // manager drain finishes the rebuild, and the last drain and idle refresh the list rows.
        drain(screen.executor);
        idle();
        drain(manager.executor);
        drain(screen.executor);
        idle();
        assertFalse(manager.isBlocked("ads.example.com"));
        assertTrue(manager.isBlocked("tracker.example.net"));
        String edits = new String(Files.readAllBytes(manager.editsFile(url).toPath()), StandardCharsets.UTF_8);
        // A removal is stored as the raw list line prefixed with "-".
        assertEquals("-0.0.0.0 ads.example.com\n", edits);
        assertEquals(1, screen.rules.size());
        // A save that fails says so and reloads nothing.
        File editsFile = manager.editsFile(url);
        editsFile.delete();
        // A directory with a child now sits at the edits path, so writing the edits file there
        // fails.
        new File(editsFile, "held").mkdirs();
        // Added without scheduling a reload; it stays unblocked below only if the failed save
        // started no rebuild.
        config.addRule(new DnsRule("late.example.org", "BLOCK", null, true));
        new DialogClickListener(screen, (ListEntry) screen.rules.get(0), 5, false).onClick(null, 1);
        drain(screen.executor);
        idle();
        drain(manager.executor);
        assertEquals(app.getString(R.string.list_detail_save_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(manager.isBlocked("late.example.org"));
    }

    @Test
    public void whiteRuleWinsOverListedHost() {
        sync();
        // The shield's "never block" path: a WHITE rule and a rebuild (TaskRunnable 6).
        new TaskRunnable(manager, 6, "ads.example.com").run();
        assertFalse(manager.isBlocked("ads.example.com"));
        // The WHITE rule also covers subdomains, while other listed hosts stay blocked.
        assertFalse(manager.isBlocked("cdn.ads.example.com"));
        assertTrue(manager.isBlocked("tracker.example.net"));
    }

    @Test
    public void failedDownloadKeepsOldListAndReportsError() throws Exception {
        sync();
        File cached = manager.cacheFile(url);
        // From now on the stub answers this path with HTTP 500; the error reads as the source name
        // followed by the status.
        server.fail("/ads.txt", 500);
        sync();
        assertEquals(List.of("Ads: HTTP 500"), errors);
        // The cached copy still holds the earlier body byte for byte.
        assertEquals(LIST, new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8));
        assertTrue(manager.isBlocked("ads.example.com"));
        // Plain http is refused before any connection.
        try {
            BlocklistManager.downloadList(manager, "http://localhost:" + server.port() + "/ads.txt");
            throw new AssertionError("http list was downloaded");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("https"));
        }
        // Two hits come from the two syncs, so the plain-http attempt reached the server zero
        // times.
        assertEquals(2, server.hits("/ads.txt"));
    }

    @Test
    public void ruleChangeRebuildsOnceOnTheWorkerAndDropsOrphanFiles() throws Exception {
        sync();
        // A file in the list directory that matches no source's cache file; the rebuild is
        // expected to delete it.
        File orphan = new File(manager.getListDirectory(), "0123456789abcdef.txt");
        Files.write(orphan.toPath(), LIST.getBytes(StandardCharsets.UTF_8));
        java.util.concurrent.CountDownLatch hold = new java.util.concurrent.CountDownLatch(1);
        // Occupies the executor so the reload queues behind it; the unblocked verdict before
        // countDown shows scheduleReload does not rebuild on the calling thread.
        manager.executor.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        // What every rule change ends with (main screen rule add, source toggle, list edits).
        config.addRule(new DnsRule("block.example.org", "BLOCK", null, true));
        manager.scheduleReload();
        assertFalse(manager.isBlocked("block.example.org"));
        hold.countDown();
        drain(manager.executor);
        assertTrue(manager.isBlocked("sub.block.example.org"));
        assertTrue(manager.isBlocked("ads.example.com"));
        assertFalse(orphan.exists());
        assertTrue(manager.cacheFile(url).isFile());
    }

    @Test
    public void pauseAndTemporaryAllowLetListedHostsThrough() throws Exception {
        sync();
        manager.pause(60_000L);
        manager.pause(60_000L);
        assertFalse(manager.isBlocked("ads.example.com"));
        // Advancing the main looper clock 61 s runs the resume posted for the 60 s pause; the
        // drain then waits for the reload it starts.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        drain(manager.executor);
        assertTrue(manager.isBlocked("ads.example.com"));
        // Two pauses, then the one reload when the pause ends.
        int pauseBroadcasts = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.dorsaza.dns.psbdx.dns.ACTION_PAUSE_STATE_CHANGED".equals(sent.getAction())) {
                pauseBroadcasts++;
            }
        }
        assertEquals(3, pauseBroadcasts);
        // The shield's "continue": a 30-minute allow of the host and its subdomains.
        manager.temporaryAllows.put("ads.example.com", System.currentTimeMillis() + 30 * 60_000L);
        assertFalse(manager.isBlocked("cdn.ads.example.com"));
        assertTrue(manager.isBlocked("tracker.example.net"));
        // An expired entry is ignored, and the lookup prunes it, which leaves the map empty.
        manager.temporaryAllows.put("ads.example.com", System.currentTimeMillis() - 1);
        assertTrue(manager.isBlocked("cdn.ads.example.com"));
        assertTrue(manager.temporaryAllows.isEmpty());
    }

    @Test
    public void nativeCoreAgreesWithJavaFallback() throws Exception {
        sync();
        config.addRule(new DnsRule("good.ads.example.com", "WHITE", null, true));
        config.addRule(new DnsRule("block.example.org", "BLOCK", null, true));
        config.addRule(new DnsRule("off.example.org", "BLOCK", null, false));
        EditSet edits = new EditSet(14);
        edits.added.add("extra.example.com");
        edits.removed.add("tracker.example.net");
        // Edits add a host the list lacks and remove a listed one, so both list edits feed into
        // the rebuild.
        manager.writeEdits(url, edits);
        String[] names = {"ads.example.com", "x.ads.example.com", "good.ads.example.com",
                "deep.good.ads.example.com", "tracker.example.net", "extra.example.com",
                "block.example.org", "sub.block.example.org", "off.example.org", "example.com",
                "ADS.Example.COM", "localhost", "com"};
        List<Boolean> nativeVerdicts = new ArrayList<>();
        BlocklistManager.rebuildRules(manager);
        for (String n : names) {
            nativeVerdicts.add(manager.isBlocked(n));
        }
        // With the flag cleared, the same rules are rebuilt through the Java path for comparison.
        NativeCore.loaded = false;
        BlocklistManager.rebuildRules(manager);
        List<Boolean> javaVerdicts = new ArrayList<>();
        for (String n : names) {
            javaVerdicts.add(manager.isBlocked(n));
        }
        assertEquals(javaVerdicts, nativeVerdicts);
        // Trace: the WHITE rule unblocks good.ads.example.com and its deeper subdomain, the edit
        // removes tracker.example.net, the disabled rule leaves off.example.org unblocked, and
        // localhost, example.com and bare "com" match nothing.
        assertEquals(List.of(true, true, false, false, false, true, true, true, false, false, true, false, false),
                nativeVerdicts);
    }
}
