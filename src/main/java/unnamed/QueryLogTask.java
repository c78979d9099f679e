/*
 * Writes one DNS query's log row when run. The constructor captures the query details; run checks
 * the query_logging preference, treated as on when unset, stamps the entry with the current time,
 * stores it through the logger's config and then broadcasts ACTION_LOG_UPDATED. Any exception is
 * swallowed, so a logging failure never reaches the thread running the task.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

public final class QueryLogTask implements Runnable {
    public final DnsQueryHandler logger;
    public final String domain;
    public final String queryType;
    public final String status;
    public final long responseTimeMs;
    public final String upstream;
    public final String clientIp;

    public QueryLogTask(DnsQueryHandler logger, String domain, String queryType, String status, long responseTimeMs, String upstream, String clientIp) {
        this.logger = logger;
        this.domain = domain;
        this.queryType = queryType;
        this.status = status;
        this.responseTimeMs = responseTimeMs;
        this.upstream = upstream;
        this.clientIp = clientIp;
    }

    @Override
    public final void run() {
        Context context = this.logger.context;
        // The main screen's "logging off" (MainActivity.applyLogToggle) stops new log rows.
        if (!context.getSharedPreferences("dns_prefs", Context.MODE_PRIVATE).getBoolean("query_logging", true)) {
            return;
        }
        try {
            // The timestamp is taken when the task runs, not when it was built, so a queued task
            // records the time of its insert.
            long timestamp = System.currentTimeMillis();
            String domain = this.domain;
            String queryType = this.queryType;
            String status = this.status;
            long responseTimeMs = this.responseTimeMs;
            String upstream = this.upstream;
            String clientIp = this.clientIp;
            // A query without a client (the app's own test query) is logged as the loopback address.
            if (clientIp == null) {
                clientIp = "127.0.0.1";
            }
            LogEntry logEntry = new LogEntry();
            logEntry.timestamp = timestamp;
            logEntry.domain = domain;
            logEntry.queryType = queryType;
            logEntry.status = status;
            logEntry.responseTimeMs = responseTimeMs;
            logEntry.upstream = upstream;
            logEntry.clientIp = clientIp;
            // The broadcast is sent only after the insert returns; if insertLog throws, no update
            // is announced.
            this.logger.config.insertLog(logEntry);
            Intent intent = new Intent("com.dorsaza.dns.psbdx.dns.ACTION_LOG_UPDATED");
            // setPackage limits delivery to receivers inside this app's own package.
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        } catch (Exception ignored) {
        }
    }
}
