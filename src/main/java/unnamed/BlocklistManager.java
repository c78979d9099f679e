/*
 * Holds the domain rules that DNS lookups consult: block, allow and address-mapping rules from
 * AppDatabase, plus hosts-style lists downloaded per filter source, each with a file of local
 * additions and removals. rebuildRules, run under the manager's lock, feeds these either to
 * NativeCore when it is loaded or to the blockedDomains and allowedDomains sets, refreshes
 * mappings, and deletes list files no source claims. isBlocked and isAllowed answer lookups from
 * the same two backends, first honouring a pause deadline and per-domain temporary allows. Tasks
 * run on a single-thread executor, and the constructor queues one through scheduleReload.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.dorsaza.dns.psbdx.nativecore.NativeCore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 远程列表管理。
 */
public final class BlocklistManager {
    /**
     * Lazily created singleton; getInstance is the only method here that assigns it.
     */
    public static BlocklistManager instance;
    /**
     * One worker thread, so queued tasks run one after another in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Maps a lowercased domain to a System.currentTimeMillis() deadline; until then isBlocked
     * returns false for that domain and its subdomains.
     */
    public final ConcurrentHashMap temporaryAllows = new ConcurrentHashMap();
    /** 未加载原生核心时使用的拦截域名集合。 */
    public final Set blockedDomains = Collections.newSetFromMap(new ConcurrentHashMap());
    public final Set allowedDomains = Collections.newSetFromMap(new ConcurrentHashMap());
    /**
     * Domain to target IP from enabled MAPPING rules, filled by rebuildRules in both native and
     * fallback modes.
     */
    public final ConcurrentHashMap mappings = new ConcurrentHashMap();
    /**
     * 暂停结束时的 elapsedRealtime 毫秒数。
     */
    public volatile long pausedUntil = 0L;
    /**
     * 主线程上的 Handler。
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted on the main handler by pause, so it runs once the pause has ended.
     */
    public final BlocklistTask reloadTask = new BlocklistTask(this, 0);
    public final Context context;
    public final AppDatabase store;

    public BlocklistManager(Context context) {
        this.context = context;
        store = AppDatabase.getInstance(context);
        // Queues a BlocklistTask as soon as the manager exists, so the first getInstance call
        // already starts work on the executor.
        scheduleReload();
    }

    public static void downloadList(BlocklistManager manager, String sourceUrl) {
        // The body goes to a .tmp file beside the cache file and is renamed over the old copy only
        // after it has been read in full. A network error or an oversize body therefore leaves the
        // previous list untouched.
        try {
            File target = manager.cacheFile(sourceUrl);
            File temp = new File(target.getPath() + ".tmp");
            HttpURLConnection connection = null;

            try {
                // Lists are only fetched over https; the list screen accepts no other URL either.
                if (!sourceUrl.regionMatches(true, 0, "https://", 0, 8)) {
                    throw new IOException("Only https:// lists are allowed");
                }
                connection = (HttpURLConnection) new URL(sourceUrl).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(15000);
                connection.setUseCaches(false);
                connection.setRequestProperty("User-Agent", "LocalDNS-Resolver/1.0");
                // A final status other than 200 aborts before the temp file is created.
                int code = connection.getResponseCode();
                if (code != 200) {
                    throw new IOException("HTTP " + code);
                }
                byte[] buffer = new byte[16384];
                long bytesRead = 0L;
                try (InputStream in = connection.getInputStream()) {
                    try (OutputStream sink = new FileOutputStream(temp)) {
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            bytesRead += n;
                            // Stops once more than 134217728 bytes (128 MiB) have been read; the
                            // chunk that crosses the limit is not written.
                            if (bytesRead > 134217728L) {
                                throw new IOException("List is too large");
                            }
                            sink.write(buffer, 0, n);
                        }
                    }
                }
                // An empty body is rejected so the existing copy is not replaced by nothing.
                if (bytesRead == 0L) {
                    throw new IOException("Empty list");
                }
                if (target.exists() && !target.delete()) {
                    throw new IOException("Cannot replace the old copy of the list");
                }
                if (!temp.renameTo(target)) {
                    throw new IOException("Cannot save the list");
                }
            } finally {
                // This also runs after success, when the temp path no longer exists after the
                // rename; on failure it removes the partial file.
                if (temp.exists()) {
                    temp.delete();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        } catch (Throwable throwable) {
            // Checked IOExceptions leave through rethrow without being wrapped or declared.
            throw rethrow(throwable);
        }
    }

    /**
     * Returns, for each enabled filter source URL, how many entries its list file and added edits
     * contributed; disabled sources are absent from the map.
     */
    public static HashMap rebuildRules(BlocklistManager manager) {
        HashMap map;
        synchronized (manager) {
            map = new HashMap();
            ArrayList rules = manager.store.getRules();
            ArrayList sources = manager.store.getFilterSources();
            ConcurrentHashMap compiledMappings = new ConcurrentHashMap();
            HashSet usedFiles = new HashSet();
            // The mode is read once, so a single rebuild never mixes the native and fallback paths
            // even if NativeCore.loaded changes meanwhile.
            boolean nativeReady = NativeCore.loaded;
            HashSet blocked = new HashSet();
            HashSet allowed = new HashSet();
            // In native mode NativeCore.d is called before any rule is handed over and
            // NativeCore.e after the last one.
            if (nativeReady) {
                NativeCore.d();
            }

            String target;
/*
                 Rules
 * ============================================================
 */

            for (Object item : rules) {
                DnsRule rule = (DnsRule) item;
                if (rule.enabled) {
                    // Domains are trimmed and lowercased with the root locale, the form the
                    // fallback lookups compare against.
                    target = rule.domain.trim().toLowerCase(Locale.ROOT);
                    if ("BLOCK".equals(rule.ruleType)) {
                        if (nativeReady) {
                            NativeCore.b(target, false);
                        } else {
                            blocked.add(target);
                        }
                    } else if ("WHITE".equals(rule.ruleType)) {
                        if (nativeReady) {
                            NativeCore.b(target, true);
                        } else {
                            allowed.add(target);
                        }
                    } else if ("MAPPING".equals(rule.ruleType) && rule.targetIp != null && !rule.targetIp.isEmpty()) {
                        compiledMappings.put(target, rule.targetIp.trim());
                    }
                }
            }

/*
              Files
 * ============================================================
 */

            for (Object item : sources) {
                FilterSource source = (FilterSource) item;
                File cacheFile = manager.cacheFile(source.url);
                // Both file names of every source, enabled or not, are marked as used so the
                // cleanup below keeps them.
                usedFiles.add(cacheFile.getName());
                usedFiles.add(manager.editsFile(source.url).getName());
                if (source.enabled) {
                    EditSet editSet;
                    try {
                        editSet = manager.readEdits(source.url);
                    } catch (IOException e) {
                        // An unreadable edits file is treated as having no edits rather than
                        // failing the whole rebuild.
                        editSet = new EditSet(14);
                    }

                    int sourceCount = 0;
                    // A source with no downloaded file yet still counts its added edits.
                    if (cacheFile.isFile()) {
                        sourceCount = nativeReady ? countNativeFileRules(cacheFile, editSet) : loadFileRules(cacheFile, blocked, editSet);
                    }

                    sourceCount += countRules(editSet, blocked, nativeReady);
                    map.put(source.url, sourceCount);
                }
            }
/*
             Commit
 * ============================================================
 */
            if (nativeReady) {
                NativeCore.e();
            } else {
                // The fallback sets are replaced in place: entries whose rules were removed are
                // dropped, and those that stay are never missing meanwhile.
                manager.blockedDomains.retainAll(blocked);
                manager.blockedDomains.addAll(blocked);
                manager.allowedDomains.retainAll(allowed);
                manager.allowedDomains.addAll(allowed);
            }

            // Stale keys are dropped first and current ones written after, so a key that stays
            // keeps a value throughout.
            manager.mappings.keySet().retainAll(compiledMappings.keySet());
            manager.mappings.putAll(compiledMappings);
            // Any file in the list directory whose name no source claims is deleted, including
            // leftover .tmp files.
            File[] files = manager.getListDirectory().listFiles();
            if (files != null) {
                for (File file : files) {
                    if (!usedFiles.contains(file.getName())) {
                        file.delete();
                    }
                }
            }
        }
        return map;
    }

    /**
     * Counts the added edits of one source. In native mode they are joined into one
     * newline-separated UTF-8 buffer handed to NativeCore.a, whose result is the count; otherwise
     * each edit is parsed with parseHostLine and each valid host goes into uninstalledHosts.
     */
    public static int countRules(EditSet edits, HashSet uninstalledHosts, boolean buildRegex) {
        int loadedCount = 0;
        StringBuilder regexPatterns = new StringBuilder();
        ArrayList added = new ArrayList(edits.added);
        for (Object item : added) {
            String pattern = (String) item;
            if (buildRegex) {
                regexPatterns.append(pattern).append('\n');
            } else {
                String host = parseHostLine(pattern);
                if (host != null) {
                    uninstalledHosts.add(host);
                    ++loadedCount;
                }
            }
        }
        if (buildRegex && regexPatterns.length() > 0) {
            byte[] data = regexPatterns.toString().getBytes(StandardCharsets.UTF_8);
            loadedCount += NativeCore.a(data, data.length);
        }

        return loadedCount;
    }

    /**
     * Fallback loader: each line whose EditSet.normalizeLine form is not among the removed edits
     * is parsed, and each valid host is added. The count includes hosts that were already in the
     * set.
     */
    public static int loadFileRules(File file, HashSet uninstalledHosts, EditSet edits) {
        try {
            int loadedCount = 0;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!edits.removed.contains(EditSet.normalizeLine(line))) {
                        String domain = parseHostLine(line);
                        if (domain != null) {
                            uninstalledHosts.add(domain);
                            ++loadedCount;
                        }
                    }
                }
            }
            return loadedCount;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public static int countNativeFileRules(File file, EditSet edits) {
        try {
            LinkedHashSet removed = edits.removed;
            // A non-negative result from NativeCore.c is taken as the count; a negative one makes
            // this method read the file itself and pass it to NativeCore.a in pieces.
            int parsed = NativeCore.c(file.getAbsolutePath(), removed);
            if (parsed >= 0) {
                return parsed;
            }
            int loadedCount;
            int read;
            // With removed edits, each line must be checked, so lines are filtered one by one and
            // kept lines are flushed in batches once the buffer reaches 262144 characters.
            if (!removed.isEmpty()) {
                loadedCount = 0;
                StringBuilder buffer = new StringBuilder(262144 + 1024);
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8), 65536)) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (!removed.contains(EditSet.normalizeLine(line))) {
                            buffer.append(line).append('\n');
                            if (buffer.length() >= 262144) {
                                byte[] base = buffer.toString().getBytes(StandardCharsets.UTF_8);
                                loadedCount += NativeCore.a(base, base.length);
                                buffer.setLength(0);
                            }
                        }
                    }
                }
                // Sends the last batch, which is below the flush size.
                if (buffer.length() > 0) {
                    byte[] base = buffer.toString().getBytes(StandardCharsets.UTF_8);
                    loadedCount += NativeCore.a(base, base.length);
                }

                return loadedCount;
            } else {
                // 按完整行分块交给原生核心，超长且无换行的块被丢弃
                byte[] buf = new byte[262144];
                int len = 0;
                loadedCount = 0;

                try (InputStream in = new FileInputStream(file)) {
                    // Each read fills the space after the carried-over tail; everything up to the
                    // last newline is handed over and the rest moves to the front. For example,
                    // with len 262144 and the last newline at 262000, 262001 bytes are sent and
                    // 143 are carried.
                    while ((read = in.read(buf, len, buf.length - len)) > 0) {
                        len += read;
                        int lastNewline = len - 1;
                        while (lastNewline >= 0 && buf[lastNewline] != '\n') {
                            --lastNewline;
                        }
                        if (lastNewline >= 0) {
                            int end = lastNewline + 1;
                            loadedCount += NativeCore.a(buf, end);
                            System.arraycopy(buf, end, buf, 0, len - end);
                            len -= end;
                        } else if (len == buf.length) {
                            len = 0;
                        }
                    }
                    // A final line without a trailing newline is sent on its own.
                    if (len > 0) {
                        loadedCount += NativeCore.a(buf, len);
                    }
                    return loadedCount;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public static String parseHostLine(String line) {
        String value = line.trim();
        if (value.isEmpty() || value.startsWith("#")) {
            return null;
        }
        int hashIndex = value.indexOf('#');
        if (hashIndex != -1) {
            value = value.substring(0, hashIndex).trim();
        }
        String[] parts = value.split("\\s+");
        String host;
        // With two or more fields only the second is used, so extra hostnames on the same line are
        // ignored.
        if (parts.length >= 2) {
            host = parts[0];
            if (!host.equals("127.0.0.1") && !host.equals("0.0.0.0")) {
                return null;
            }
            host = parts[1];
        } else {
            if (parts.length != 1) {
                return null;
            }
            host = parts[0];
        }
        host = host.toLowerCase(Locale.ROOT);
        // Loopback names and any value without a dot are rejected, so "localhost" or a single
        // label such as "ads" gives null.
        if (!host.equals("localhost") && !host.equals("broadcasthost") && !host.equals("local")) {
            return host.contains(".") ? host : null;
        } else {
            return null;
        }
    }


    /**
     * Synchronized so concurrent first calls build only one manager; it keeps the application
     * context rather than the caller's.
     */
    public static synchronized BlocklistManager getInstance(Context context) {
        if (instance == null) {
            instance = new BlocklistManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * 判断域名或其上级域名是否在白名单中。
     */
    public boolean isAllowed(String hostname) {
        if (hostname == null) {
            return false;
        }
        // The native path receives the hostname as given, while the fallback lowercases it before
        // comparing.
        if (NativeCore.loaded) {
            return (NativeCore.g(hostname) & 255) == 1;
        }
        String normalized = hostname.toLowerCase(Locale.ROOT);
        if (allowedDomains.contains(normalized)) {
            return true;
        }
        // Parents are tested by dropping labels from the left: "a.b.example.com" tests
        // "b.example.com", "example.com" and "com".
        int dot = normalized.indexOf('.');
        while (dot != -1) {
            String parent = normalized.substring(dot + 1);
            if (allowedDomains.contains(parent)) {
                return true;
            }
            dot = normalized.indexOf('.', dot + 1);
        }
        return false;
    }

    public boolean isBlocked(String hostname) {
        // Checks run in order: null, pause, temporary allows on the name and its parents, then the
        // rule backend. In the fallback, allow rules win over block rules on the name or any
        // parent.
        if (hostname != null) {
            if (isPaused()) {
                return false;
            } else {
                if (!temporaryAllows.isEmpty()) {
                    long now = System.currentTimeMillis();
                    String lookup = hostname.toLowerCase(Locale.ROOT);
                    while (true) {
                        Long expiresAt = (Long) temporaryAllows.get(lookup);
                        if (expiresAt != null) {
                            if (expiresAt > now) {
                                return false;
                            }
                            // Expired entries are removed lazily when a lookup meets them, unless
                            // renewed since.
                            temporaryAllows.remove(lookup, expiresAt);
                        }
                        int dot = lookup.indexOf('.');
                        // Stops at the last label or at a trailing dot, so "x.ads.com" checks
                        // "x.ads.com", "ads.com" and "com".
                        if (dot < 0 || dot == lookup.length() - 1) {
                            break;
                        }
                        lookup = lookup.substring(dot + 1);
                    }
                }
                if (NativeCore.loaded) {
                    // Here a low byte of 2 from NativeCore.g counts as blocked, as 1 counts as
                    // allowed in isAllowed.
                    return (NativeCore.g(hostname) & 255) == 2;
                } else {
                    String normalized = hostname.toLowerCase(Locale.ROOT);
                    if (isAllowed(normalized)) {
                        return false;
                    } else if (this.blockedDomains.contains(normalized)) {
                        return true;
                    } else {
                        int dot = normalized.indexOf('.');
                        while (dot != -1) {
                            String parent = normalized.substring(dot + 1);
                            if (this.blockedDomains.contains(parent)) {
                                return true;
                            }
                            dot = normalized.indexOf('.', dot + 1);
                        }
                        return false;
                    }
                }
            }
        } else {
            return false;
        }
    }

    public boolean isPaused()
    {
        // elapsedRealtime keeps counting through sleep and ignores wall-clock changes, so the
        // deadline set by pause is not shifted by either.
        return SystemClock.elapsedRealtime() < pausedUntil;
    }

    public void scheduleReload() {
        // Each call queues a new task; repeated calls are not merged.
        executor.execute(new BlocklistTask(this, 1));
    }

    public File cacheFile(String url) {
        try {
            // The name is the first 8 bytes of the URL's SHA-256 in hex, which is 16 characters
            // plus .txt, so the same URL maps to the same file across runs.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();

            for(int i = 0; i < 8; ++i) {
                name.append(String.format(Locale.ROOT, "%02x", hash[i]));
            }

            return new File(this.getListDirectory(), name.toString() + ".txt");
        } catch (NoSuchAlgorithmException e) {
            return new File(this.getListDirectory(), Integer.toHexString(url.hashCode()) + ".txt");
        }
    }

    public File editsFile(String url) {
        // Edits sit beside the list as the cache name plus .edits, so both names derive from the
        // URL alone.
        return new File(this.cacheFile(url).getPath() + ".edits");
    }

    public File getListDirectory() {
        File directory = new File(this.context.getFilesDir(), "blocklists");
        // Created on demand; a failed mkdirs is not reported here and surfaces later as a file
        // error.
        if (!directory.isDirectory()) {
            directory.mkdirs();
        }

        return directory;
    }

    public EditSet readEdits(String url) throws IOException {
        File editFile = this.editsFile(url);
        EditSet edits = new EditSet(14);
        // A missing edits file means no edits.
        if (!editFile.isFile()) {
            return edits;
        } else {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(editFile), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines of the form +pattern go to added and -pattern to removed; shorter
                    // lines and other prefixes are skipped. This matches what writeEdits produces.
                    if (line.length() >= 2) {
                        if (line.charAt(0) == '+') {
                            edits.added.add(line.substring(1));
                        } else if (line.charAt(0) == '-') {
                            edits.removed.add(line.substring(1));
                        }
                    }
                }
            }

            return edits;
        }
    }

    public void writeEdits(String url, EditSet edits) throws IOException {
        try {
            File editFile = this.editsFile(url);
            Set plus = edits.added;
            Set minus = edits.removed;
            // With nothing to record, the file is deleted rather than left empty; readEdits treats
            // a missing file the same way.
            if (plus.isEmpty() && minus.isEmpty()) {
                if (editFile.exists() && !editFile.delete()) {
                    throw new IOException("Cannot remove " + editFile);
                }
            } else {
                File tempFile = new File(editFile.getPath() + ".tmp");
                try (Writer writer = new OutputStreamWriter(new FileOutputStream(tempFile), StandardCharsets.UTF_8)) {
                    for (Object rule : plus) {
                        writer.write('+');
                        writer.write((String) rule);
                        writer.write('\n');
                    }

                    for (Object rule : minus) {
                        writer.write('-');
                        writer.write((String) rule);
                        writer.write('\n');
                    }
                }

                // The new content is written in full to the .tmp file before the old file is
                // deleted and the temp is renamed over it.
                if (editFile.exists() && !editFile.delete()) {
                    throw new IOException("Cannot replace " + editFile);
                } else if (!tempFile.renameTo(editFile)) {
                    throw new IOException("Cannot save " + editFile);
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public void pause(long durationMs) {
        this.pausedUntil = SystemClock.elapsedRealtime() + durationMs;
        // Removing first leaves one pending post, so only the latest pause triggers reloadTask, 50
        // ms after its deadline, when isPaused already reports false.
        this.handler.removeCallbacks(this.reloadTask);
        this.handler.postDelayed(this.reloadTask, durationMs + 50L);
        this.sendPauseBroadcast();
    }

    public void sendPauseBroadcast() {
        Intent intent = new Intent("com.dorsaza.dns.psbdx.dns.ACTION_PAUSE_STATE_CHANGED");
        // setPackage limits delivery to receivers in this app's own package.
        intent.setPackage(this.context.getPackageName());
        this.context.sendBroadcast(intent);
    }

    /** 不声明即抛出受检异常。 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        // The cast to T is erased, so any throwable leaves unchanged. The RuntimeException return
        // type lets callers write throw rethrow(t) so the compiler sees the path end.
        throw (T) throwable;
    }
}
