package unnamed;

/**
 * One recorded HTTP request for the analyzer: when, which host, the request line parts, a
 * printable copy of the head, and the payload previews appended later (request body, response
 * head).
 */
public final class TrafficEntry {
    public final long timestamp;
    public final String host;
    public final String method;
    public final String version;
    public final String text;
    public volatile String payload = "";

    public TrafficEntry(long timestamp, String host, String method, String version, String text) {
        this.timestamp = timestamp;
        this.host = host;
        this.method = method;
        this.version = version;
        this.text = text;
    }
}
