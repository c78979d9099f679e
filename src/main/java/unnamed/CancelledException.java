package unnamed;

/** Thrown by SpeedTestRunner.throwIfCancelled once the test was cancelled; BackgroundTask drops it. */
public final class CancelledException extends RuntimeException {
    public CancelledException() {
        super("cancelled");
    }
}
