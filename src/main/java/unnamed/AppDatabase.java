/*
 * Keeps the DNS query log, the user's rules and the remote block-list sources in one SQLite file,
 * and computes the statistics the screens read from the log. getInstance hands out one helper
 * built from the application context, and every public data method is synchronized on it. onCreate
 * and onUpgrade both run ensureSchema, whose statements all use IF NOT EXISTS, so running it again
 * leaves existing tables and rows in place. Each read opens a cursor and closes it in a finally
 * block, and each write builds ContentValues from the entry object.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;

/**
 * The app's database: the query log (query_logs), the custom BLOCK/WHITE/MAPPING rules
 * (custom_rules) and the remote block lists (remote_sources). One instance per process; callers
 * may lock it to group several reads, and every method here locks it too.
 */
public final class AppDatabase extends SQLiteOpenHelper {
    /**
     * Null until the first getInstance call, which sets it once.
     */
    public static AppDatabase instance;

    public AppDatabase(Context context) {
        // Opens dns_filter.db at schema version 1; a later higher number would make
        // SQLiteOpenHelper call onUpgrade.
        super(context, "dns_filter.db", null, 1);
    }

    /**
     * Synchronized on the class so two threads calling at once get the same helper; the
     * application context is used so a passed-in Activity is not held by the process-wide helper.
     */
    public static synchronized AppDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new AppDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        ensureSchema(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading only adds missing tables and the index: IF NOT EXISTS skips a whole CREATE
        // TABLE, so new columns in a changed definition would not reach a table that already
        // exists.
        ensureSchema(db);
    }

    /** Creates any missing table or index; safe to call on every open. */
    public final void ensureSchema(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS query_logs (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER NOT NULL, domain TEXT, query_type TEXT, status TEXT, response_time INTEGER, upstream TEXT, client_ip TEXT)");
        // The timestamp index serves the time bounds and the ORDER BY in queryLogs and the window
        // in countQueries.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_query_logs_timestamp ON query_logs(timestamp)");
        db.execSQL("CREATE TABLE IF NOT EXISTS custom_rules (id INTEGER PRIMARY KEY AUTOINCREMENT, domain TEXT NOT NULL, rule_type TEXT NOT NULL, target_ip TEXT, enabled INTEGER NOT NULL DEFAULT 1)");
        // The UNIQUE url is what addSource relies on: with CONFLICT_IGNORE, a second row with the
        // same URL is not inserted.
        db.execSQL("CREATE TABLE IF NOT EXISTS remote_sources (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, url TEXT NOT NULL UNIQUE, enabled INTEGER NOT NULL DEFAULT 1, rule_count INTEGER NOT NULL DEFAULT 0, last_updated INTEGER NOT NULL DEFAULT 0)");
    }

    /* ---------------------------------------------------------------- query log */

    public final synchronized void insertLog(LogEntry entry) {
        ContentValues values = new ContentValues();
        values.put("timestamp", entry.timestamp);
        values.put("domain", entry.domain);
        values.put("query_type", entry.queryType);
        values.put("status", entry.status);
        values.put("response_time", entry.responseTimeMs);
        values.put("upstream", entry.upstream);
        values.put("client_ip", entry.clientIp);
        // insert returns -1 on failure instead of throwing, and the new row id is not copied back
        // to the entry.
        getWritableDatabase().insert("query_logs", null, values);
    }

    /**
     * Newest first, at most limit rows. query (may be null or empty) matches part of the domain;
     * filter is a status or "ALL"; from and to bound the timestamp when above 0.
     */
    public final synchronized ArrayList<LogEntry> queryLogs(int limit, String query, String filter, long from, long to) {
        // Starting with "1=1" lets each optional condition be appended with a leading AND. For
        // example, query "ads" and filter "BLOCKED" give "1=1 AND domain LIKE ? AND status = ?"
        // with args ["%ads%", "BLOCKED"].
        StringBuilder where = new StringBuilder("1=1");
        ArrayList<String> args = new ArrayList<>();
        if (query != null && !query.trim().isEmpty()) {
            where.append(" AND domain LIKE ?");
            // The text is bound as a parameter, but a % or _ in it still acts as a LIKE wildcard,
            // and SQLite's LIKE ignores ASCII case by default.
            args.add("%" + query.trim() + "%");
        }
        if (filter != null && !filter.isEmpty() && !"ALL".equalsIgnoreCase(filter)) {
            where.append(" AND status = ?");
            args.add(filter);
        }
        // A bound of 0 or less leaves that side open; from=0 with to>0 keeps only the upper limit.
        if (from > 0) {
            where.append(" AND timestamp >= ?");
            args.add(String.valueOf(from));
        }
        if (to > 0) {
            where.append(" AND timestamp <= ?");
            args.add(String.valueOf(to));
        }
        ArrayList<LogEntry> list = new ArrayList<>();
        // The args must stay in the order their placeholders were appended. Rows with equal
        // timestamps come newest-inserted first through id DESC, and a negative limit becomes
        // LIMIT 0, which returns no rows.
        Cursor c = getReadableDatabase().query("query_logs", null, where.toString(), args.toArray(new String[0]),
                null, null, "timestamp DESC, id DESC", String.valueOf(Math.max(0, limit)));
        try {
            while (c.moveToNext()) {
                LogEntry e = new LogEntry();
                e.timestamp = c.getLong(c.getColumnIndexOrThrow("timestamp"));
                e.domain = c.getString(c.getColumnIndexOrThrow("domain"));
                e.queryType = c.getString(c.getColumnIndexOrThrow("query_type"));
                e.status = c.getString(c.getColumnIndexOrThrow("status"));
                e.responseTimeMs = c.getLong(c.getColumnIndexOrThrow("response_time"));
                e.upstream = c.getString(c.getColumnIndexOrThrow("upstream"));
                e.clientIp = c.getString(c.getColumnIndexOrThrow("client_ip"));
                list.add(e);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** Queries logged in the last windowMs milliseconds. */
    public final synchronized int countQueries(long windowMs) {
        // The window is counted back from now: windowMs=3600000 counts rows with timestamp at or
        // after now minus one hour. The long count is narrowed to int.
        return (int) longQuery("SELECT COUNT(*) FROM query_logs WHERE timestamp >= ?",
                String.valueOf(System.currentTimeMillis() - windowMs));
    }

    /** Mean response time in ms over all answered (not blocked) queries; 0 when there are none. */
    public final synchronized double getAverageResponseTime() {
        // Rows with a NULL status are excluded as well, because NULL != 'BLOCKED' is not true in
        // SQL; AVG also skips NULL response times.
        Cursor c = getReadableDatabase().rawQuery("SELECT AVG(response_time) FROM query_logs WHERE status != 'BLOCKED'", null);
        try {
            return c.moveToNext() ? c.getDouble(0) : 0.0;
        } finally {
            c.close();
        }
    }

    /** {all queries, blocked queries}. */
    public final synchronized long[] getTotals() {
        // An aggregate query without GROUP BY returns one row even on an empty table, where COUNT
        // is 0 and SUM is NULL.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT COUNT(*), SUM(CASE WHEN status = 'BLOCKED' THEN 1 ELSE 0 END) FROM query_logs", null);
        try {
            if (c.moveToNext()) {
                return new long[]{c.getLong(0), c.getLong(1)};
            }
            return new long[]{0L, 0L};
        } finally {
            c.close();
        }
    }

    /**
     * The n domains queried most since the given time (0 = ever), blocked ones or the others, as
     * entries of domain to count, most frequent first.
     */
    public final synchronized ArrayList<Map.Entry<String, Integer>> getTopDomains(int n, boolean blocked, long since) {
        ArrayList<Map.Entry<String, Integer>> list = new ArrayList<>();
        // Only the status condition is put into the SQL text, picked from two fixed strings; since
        // and n are bound. Rows with a NULL status fall into neither list, and the order among
        // domains with equal counts is not fixed.
        Cursor c = getReadableDatabase().rawQuery("SELECT domain, COUNT(*) AS cnt FROM query_logs WHERE "
                        + (blocked ? "status = 'BLOCKED'" : "status != 'BLOCKED'")
                        + " AND timestamp >= ? GROUP BY domain ORDER BY cnt DESC LIMIT ?",
                new String[]{String.valueOf(since), String.valueOf(n)});
        try {
            while (c.moveToNext()) {
                list.add(new AbstractMap.SimpleEntry<>(c.getString(0), c.getInt(1)));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** The clients seen in the log, the most recently active first, with their totals. */
    public final synchronized ArrayList<ClientEntry> getRecentEntries() {
        ArrayList<ClientEntry> list = new ArrayList<>();
        // At most 100 clients, ordered by each one's latest timestamp. Rows with a NULL or empty
        // client_ip are left out, so they form no group.
        Cursor c = getReadableDatabase().rawQuery("SELECT client_ip, COUNT(*), SUM(CASE WHEN status = 'BLOCKED' THEN 1 ELSE 0 END) FROM query_logs "
                + "WHERE client_ip IS NOT NULL AND client_ip != '' GROUP BY client_ip ORDER BY MAX(timestamp) DESC LIMIT 100", null);
        try {
            while (c.moveToNext()) {
                // ClientEntry takes the address, the total count and the blocked count, in that
                // order.
                list.add(new ClientEntry(c.getString(0), c.getLong(1), c.getLong(2)));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /* ---------------------------------------------------------------- rules */

    public final synchronized ArrayList<DnsRule> getRules() {
        ArrayList<DnsRule> list = new ArrayList<>();
        // Ordered by id, so rules come back in the order they were added.
        Cursor c = getReadableDatabase().query("custom_rules", null, null, null, null, null, "id ASC");
        try {
            while (c.moveToNext()) {
                DnsRule rule = new DnsRule();
                rule.id = c.getLong(c.getColumnIndexOrThrow("id"));
                rule.domain = c.getString(c.getColumnIndexOrThrow("domain"));
                rule.ruleType = c.getString(c.getColumnIndexOrThrow("rule_type"));
                rule.targetIp = c.getString(c.getColumnIndexOrThrow("target_ip"));
                // Only a stored 1 reads as enabled; any other value reads as disabled.
                rule.enabled = c.getInt(c.getColumnIndexOrThrow("enabled")) == 1;
                list.add(rule);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** Stores the rule and sets its id. */
    public final synchronized long addRule(DnsRule rule) {
        ContentValues values = new ContentValues();
        values.put("domain", rule.domain);
        values.put("rule_type", rule.ruleType);
        values.put("target_ip", rule.targetIp);
        values.put("enabled", rule.enabled ? 1 : 0);
        // The id becomes -1 if the insert fails.
        rule.id = getWritableDatabase().insert("custom_rules", null, values);
        return rule.id;
    }

    /* ---------------------------------------------------------------- remote sources */

    public final synchronized ArrayList<FilterSource> getFilterSources() {
        ArrayList<FilterSource> list = new ArrayList<>();
        Cursor c = getReadableDatabase().query("remote_sources", null, null, null, null, null, "id ASC");
        try {
            while (c.moveToNext()) {
                FilterSource s = new FilterSource(c.getString(c.getColumnIndexOrThrow("name")),
                        c.getString(c.getColumnIndexOrThrow("url")),
                        c.getInt(c.getColumnIndexOrThrow("enabled")) == 1);
                s.id = c.getLong(c.getColumnIndexOrThrow("id"));
                s.ruleCount = c.getInt(c.getColumnIndexOrThrow("rule_count"));
                s.lastUpdated = c.getLong(c.getColumnIndexOrThrow("last_updated"));
                list.add(s);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** Stores a new source and sets its id; a URL already stored is left as it is (returns -1). */
    public final synchronized long addSource(FilterSource source) {
        // The -1 from an ignored duplicate is written into source.id, so a later updateSource or
        // removeEntry with this object matches no row.
        source.id = getWritableDatabase().insertWithOnConflict("remote_sources", null, sourceValues(source),
                SQLiteDatabase.CONFLICT_IGNORE);
        return source.id;
    }

    /** Rewrites the stored row with source.id (name, url, enabled, rule count, last update). */
    public final synchronized void updateSource(FilterSource source) {
        // Matches by id only; when no row has that id nothing changes and no error is raised.
        getWritableDatabase().update("remote_sources", sourceValues(source), "id = ?",
                new String[]{String.valueOf(source.id)});
    }

    /** Deletes a DnsRule (by id) or a FilterSource (by id) from its table. */
    public final synchronized void removeEntry(Object entry) {
        // An object of any other type is ignored.
        if (entry instanceof DnsRule) {
            getWritableDatabase().delete("custom_rules", "id = ?", new String[]{String.valueOf(((DnsRule) entry).id)});
        } else if (entry instanceof FilterSource) {
            getWritableDatabase().delete("remote_sources", "id = ?", new String[]{String.valueOf(((FilterSource) entry).id)});
        }
    }

    /**
     * Shared by addSource and updateSource so both write the same five columns. id is left out so
     * SQLite assigns it on insert and an update never changes it.
     */
    private static ContentValues sourceValues(FilterSource source) {
        ContentValues values = new ContentValues();
        values.put("name", source.name);
        values.put("url", source.url);
        values.put("enabled", source.enabled ? 1 : 0);
        values.put("rule_count", source.ruleCount);
        values.put("last_updated", source.lastUpdated);
        return values;
    }

    /**
     * Not synchronized itself; its caller, countQueries, holds the lock. Returns 0 when the cursor
     * has no row.
     */
    private long longQuery(String sql, String arg) {
        Cursor c = getReadableDatabase().rawQuery(sql, new String[]{arg});
        try {
            return c.moveToNext() ? c.getLong(0) : 0L;
        } finally {
            c.close();
        }
    }
}
