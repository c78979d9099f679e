package unnamed;

/** One DNS server probed by the latency check (UiTask 8); latency is -1 when it did not answer. */
public final class DnsServerCheck {
    public final String name;
    public final String ip;
    public final String url;
    public final long latency;
    public final boolean reachable;

    public DnsServerCheck(String name, String ip, String url, long latency, boolean reachable) {
        this.name = name;
        this.ip = ip;
        this.url = url;
        this.latency = latency;
        this.reachable = reachable;
    }
}
