/*
 * Wraps a FailureHandler so that a watchdog timeout stops that controller.
 */
package unnamed;

public final class ControllerStopTask extends WatchdogTimeout {
    public final FailureHandler controller;

    public ControllerStopTask(FailureHandler controller) {
        this.controller = controller;
    }

    @Override
    public final void timedOut() {
        controller.stop();
    }
}
