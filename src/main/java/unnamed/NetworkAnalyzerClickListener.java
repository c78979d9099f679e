package unnamed;

import android.view.View;

import com.dorsaza.dns.psbdx.R;
import com.dorsaza.dns.psbdx.ui.NetworkAnalyzerActivity;

/** The analyzer's clicks: kind 0 the back icon, kind 1 the speed-test button (start, or stop a running test). */
public final class NetworkAnalyzerClickListener implements View.OnClickListener {
    public final NetworkAnalyzerActivity activity;
    public final int kind;

    public NetworkAnalyzerClickListener(NetworkAnalyzerActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        NetworkAnalyzerActivity activity = this.activity;
        if (kind == 0) {
            activity.finish();
            return;
        }
        SpeedTestRunner running = activity.speedTest;
        if (running != null) {
            // A second tap cancels; clearing speedTest first detaches the test, so nothing it
            // still posts reaches the screen.
            activity.speedTest = null;
            running.cancel();
            activity.startButton.setText(R.string.analyzer_speed_start);
            activity.resultView.setText(R.string.speed_cancelled);
            return;
        }
        SpeedTestRunner runner = new SpeedTestRunner(activity);
        activity.speedTest = runner;
        SpeedTest ui = new SpeedTest(activity, runner);
        activity.startButton.setText(R.string.analyzer_speed_stop);
        activity.resultView.setText(R.string.speed_stage_discover);
        // Its own thread: the background executor keeps serving the query list meanwhile.
        Thread thread = new Thread(new BackgroundTask(runner, 5, ui), "speed-test");
        runner.workerThread = thread;
        thread.start();
    }
}
