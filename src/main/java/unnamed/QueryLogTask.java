package unnamed;

import android.content.Context;
import android.content.Intent;

/**
 * Writes one answered DNS query to the log and tells the app's own receivers that the log changed.
 */
public final class QueryLogTask implements Runnable {
    public final DnsQueryHandler logger;
    public final String clientIp;
    public final String domain;
    public final String queryType;
    public final long responseTimeMs;
    public final String resultAction;
    public final String answerIp;

    public QueryLogTask(DnsQueryHandler logger, String clientIp, String domain, String queryType, long responseTimeMs, String resultAction, String answerIp) {
        this.logger = logger;
        this.clientIp = clientIp;
        this.domain = domain;
        this.queryType = queryType;
        this.responseTimeMs = responseTimeMs;
        this.resultAction = resultAction;
        this.answerIp = answerIp;
    }

    @Override
    public final void run() {
        Context context = this.logger.context;
        try {
            // The time is taken when this task runs, not when the query was answered, so a queued
            // task records a later time.
            long timestamp = System.currentTimeMillis();
            String clientIp = this.clientIp;
            String domain = this.domain;
            String queryType = this.queryType;
            long responseTimeMs = this.responseTimeMs;
            String resultAction = this.resultAction;
            String answerIp = this.answerIp;
            // A missing answer is logged as the loopback address.
            if (answerIp == null) {
                answerIp = "127.0.0.1";
            }
            LogEntry logEntry = new LogEntry();
            logEntry.timestamp = timestamp;
            logEntry.clientIp = clientIp;
            logEntry.domain = domain;
            logEntry.queryType = queryType;
            logEntry.responseTimeMs = responseTimeMs;
            logEntry.resultAction = resultAction;
            logEntry.answerIp = answerIp;
            this.logger.config.insertLog(logEntry);
            Intent intent = new Intent("com.dorsaza.dns.psbdx.dns.ACTION_LOG_UPDATED");
            // setPackage limits the broadcast to this app.
            intent.setPackage(context.getPackageName());
            // If the insert throws, the broadcast is skipped and the entry is dropped silently.
            context.sendBroadcast(intent);
        } catch (Exception ignored) {
        }
    }
}
