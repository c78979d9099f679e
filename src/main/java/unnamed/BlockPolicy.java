package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Per-client rules of the DNS server: blocked devices, daily query limits (per client in
 * client_limits_json, all clients in global_daily_query_limit; 0 = none) and display names
 * (client_names_json), keyed by client IP. Today's counters live in memory only.
 */
public final class BlockPolicy {
    public static BlockPolicy instance;

    public final SharedPreferences prefs;
    public final HashMap deviceLimits = new HashMap();
    public final HashMap names = new HashMap();
    public final Set<String> blockedDevices = ConcurrentHashMap.newKeySet();
    public final ConcurrentHashMap deviceCounters = new ConcurrentHashMap();
    public final AtomicInteger totalQueries = new AtomicInteger();
    /** Local calendar day (year * 1000 + day of year) the counters belong to. */
    public int counterDay = -1;

    public BlockPolicy(Context context) {
        prefs = context.getSharedPreferences("dns_prefs", Context.MODE_PRIVATE);
        try {
            JSONObject limits = new JSONObject(prefs.getString("client_limits_json", "{}"));
            for (Iterator<String> it = limits.keys(); it.hasNext(); ) {
                String key = it.next();
                deviceLimits.put(key, limits.getInt(key));
            }
        } catch (Exception ignored) {
        }
        try {
            JSONObject saved = new JSONObject(prefs.getString("client_names_json", "{}"));
            for (Iterator<String> it = saved.keys(); it.hasNext(); ) {
                String key = it.next();
                names.put(key, saved.getString(key));
            }
        } catch (Exception ignored) {
        }
        try {
            JSONArray blocked = new JSONArray(prefs.getString("blocked_devices_json", "[]"));
            for (int i = 0; i < blocked.length(); i++) {
                blockedDevices.add(blocked.getString(i));
            }
        } catch (Exception ignored) {
        }
        refreshDailyCounters();
    }

    public static synchronized BlockPolicy getInstance(Context context) {
        if (instance == null) {
            instance = new BlockPolicy(context.getApplicationContext());
        }
        return instance;
    }

    /** Clears today's counters when the local day has changed since they were started. */
    public final synchronized void refreshDailyCounters() {
        Calendar now = Calendar.getInstance();
        int day = now.get(Calendar.YEAR) * 1000 + now.get(Calendar.DAY_OF_YEAR);
        if (day != counterDay) {
            counterDay = day;
            deviceCounters.clear();
            totalQueries.set(0);
        }
    }

    /** Writes blockedDevices to blocked_devices_json. */
    public final void saveBlockedDevices() {
        prefs.edit().putString("blocked_devices_json", new JSONArray(blockedDevices).toString()).apply();
    }
}
