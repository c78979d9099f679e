/*
 * Refreshes the foreground service's statistics notification while the shared service state is
 * nonzero. Each run computes queries per second since the previous run and the average response
 * time of non-blocked queries from the last ten seconds, builds the notification, posts it, and
 * reschedules itself two seconds later on the shared handler.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.dorsaza.dns.psbdx.service.DnsVpnService;

public final class ServiceStatsNotifier implements Runnable {
    public final Service service;
    public final String channelId;
    public long lastUpdateMillis;

    public ServiceStatsNotifier(Service service, String channelId) {
        this.service = service;
        this.channelId = channelId;
        this.lastUpdateMillis = System.currentTimeMillis();
    }

    @Override
    public final void run() {
        if (ActivityUtils.serviceState != 0) {
            long now = System.currentTimeMillis();
            // Floors the interval at one second so a quick rerun cannot divide by a tiny span; a
            // run 400 ms after the last counts as 1000 ms, so the rate equals the raw count.
            long interval = Math.max(1000L, now - lastUpdateMillis);
            lastUpdateMillis = now;

            AppDatabase config = AppDatabase.getInstance(service);
            double queriesPerSecond = config.countQueries(interval) / (interval / 1000.0);

            double avgMs;
            // Locks the database helper instance so this query does not interleave with other code
            // synchronized on the same object.
            synchronized (config) {
                long lastTenSeconds = System.currentTimeMillis() - 10000L;
                SQLiteDatabase db = config.getReadableDatabase();
                Cursor cursor = db.rawQuery(
                        "SELECT AVG(response_time) FROM query_logs WHERE status != 'BLOCKED' AND timestamp >= ?",
                        new String[]{String.valueOf(lastTenSeconds)});
                avgMs = 0.0;
                if (cursor != null) {
                    // AVG yields NULL when no rows match, which getDouble reads as 0, leading to
                    // the stored-average fallback.
                    if (cursor.moveToNext()) {
                        avgMs = cursor.getDouble(0);
                    }
                    cursor.close();
                }
            }
            // Fall back to the stored average when no recent answered queries exist
            double responseTime = avgMs <= 0.0 ? config.getAverageResponseTime() : avgMs;

            Notification notification = ActivityUtils.buildStatsNotification(service, channelId, queriesPerSecond, responseTime);
            
            NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // The fixed id replaces the previous stats notification instead of adding a new
                // one.
                notificationManager.notify(DnsVpnService.NOTIFICATION_ID, notification);
            }
            
            // Rescheduling stops once the state becomes 0 or the handler is null, since nothing
            // else here reposts this runnable.
            Handler handler = ActivityUtils.handler;
            if (handler != null) {
                handler.postDelayed(this, 2000L);
            }
        }
    }
}
