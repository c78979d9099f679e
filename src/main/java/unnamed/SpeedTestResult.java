package unnamed;

/** The outcome of one speed test: the chosen server, ping and jitter in ms, speeds in Mbps. */
public final class SpeedTestResult {
    public String server;
    public double ping;
    public double jitter;
    public double download;
    public double upload;
}
