package unnamed;

/**
 * One row of the query_logs table: a DNS query as the pipeline answered it.
 */
public final class LogEntry {
    public long timestamp;
    public String domain;
    public String queryType;
    /** ALLOWED, BLOCKED, CACHED, LOCAL or FAILED. */
    public String status;
    public long responseTimeMs;
    public String upstream;
    public String clientIp;
    /** Text of the detail dialog that its copy button puts on the clipboard; not stored. */
    public String message;
}
