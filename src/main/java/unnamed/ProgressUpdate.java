package unnamed;

import com.dorsaza.dns.psbdx.ui.NetworkAnalyzerActivity;

/** Posted on the analyzer's main handler: shows a speed-test stage and its live value (ping ms or Mbps). */
public final class ProgressUpdate implements Runnable {
    public final SpeedTest ui;
    public final double value;
    public final int step;

    public ProgressUpdate(SpeedTest ui, double value, int step) {
        this.ui = ui;
        this.value = value;
        this.step = step;
    }

    @Override
    public void run() {
        if (SpeedTest.isAttached(ui)) {
            ((NetworkAnalyzerActivity) ui.activity).resultView.setText(ui.stageText(step, value));
        }
    }
}
