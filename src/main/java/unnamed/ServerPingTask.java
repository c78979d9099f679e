package unnamed;

import java.util.concurrent.Callable;

/** Pings one candidate server during discovery; the result is the round trip in ms, -1 on failure. */
public final class ServerPingTask implements Callable<Double> {
    public final SpeedTestRunner runner;
    public final SpeedTestServer server;

    public ServerPingTask(SpeedTestRunner runner, SpeedTestServer server) {
        this.runner = runner;
        this.server = server;
    }

    @Override
    public Double call() {
        return runner.measurePing(server);
    }
}
