package unnamed;

import com.dorsaza.dns.psbdx.R;
import com.dorsaza.dns.psbdx.ui.NetworkAnalyzerActivity;

/**
 * The analyzer's side of one speed test: the runner reports its stage from its worker thread, and
 * the stage text is posted to the screen. Results are shown only while the screen still owns the
 * test (isAttached).
 */
public final class SpeedTest {
    public final Object activity;
    public final SpeedTestRunner runner;
    /** 1 finding servers, 2 ping, 3 download, 4 upload. */
    public volatile int stage;
    public volatile String server = "";

    public SpeedTest(NetworkAnalyzerActivity activity, SpeedTestRunner runner) {
        this.activity = activity;
        this.runner = runner;
    }

    /** Stage change, called on the test thread; shows the stage text without a value yet. */
    public void reportStage(int stage, String server) {
        this.stage = stage;
        this.server = server;
        ((NetworkAnalyzerActivity) activity).mainHandler.post(new ProgressUpdate(this, -1, stage));
    }

    /** True while the screen is alive and this is still its running test. */
    public static boolean isAttached(SpeedTest ui) {
        NetworkAnalyzerActivity a = (NetworkAnalyzerActivity) ui.activity;
        return !a.isFinishing() && !a.isDestroyed() && a.speedTest == ui.runner;
    }

    /** The text of a stage, with the live value when there is one (negative: none yet). */
    public String stageText(int step, double value) {
        NetworkAnalyzerActivity a = (NetworkAnalyzerActivity) activity;
        String text;
        switch (step) {
            case 1:
                return a.getString(R.string.speed_stage_discover);
            case 2:
                text = a.getString(R.string.speed_stage_ping, server);
                return value < 0 ? text : text + "  " + a.getString(R.string.speed_value_ms, ProfileUtils.formatSpeedFigure(value));
            case 3:
                text = a.getString(R.string.speed_stage_download, server);
                break;
            default:
                text = a.getString(R.string.speed_stage_upload, server);
                break;
        }
        return value < 0 ? text : text + "  " + a.getString(R.string.speed_value_mbps, ProfileUtils.formatSpeedFigure(value));
    }
}
