package unnamed;

import android.view.View;

import com.dorsaza.dns.psbdx.R;
import com.dorsaza.dns.psbdx.ui.ProxySetupActivity;

/** Hands a background result back to the screen on the UI thread; kind picks the screen. */
public final class DownloadFinishedTask implements Runnable {
    public final Object owner;
    public final int value;
    public final int kind;

    public DownloadFinishedTask(Object owner, int value, int kind) {
        this.owner = owner;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // A finished remote-source sync (TaskRunnable 9): value is the number of active
                // blocked domains, reported to the sync's StatusCallback.
                ((StatusCallback) ((TaskRunnable) owner).payload).onSyncComplete(value);
                return;
            }
            case 5: {
                // The proxy test result: value is the status from ActivityUtils.detectProxyMode.
                ProxySetupActivity activity = (ProxySetupActivity) ((BackgroundTask2) owner).owner;
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                boolean passed = ErrorCodes.resultCodeOf(value) == 0;
                // Only a passed test lets the enable switch be turned on.
                activity.testPassed = passed;
                activity.testButton.setEnabled(true);
                activity.testProgress.setVisibility(View.GONE);
                activity.testResultView.setTextColor(activity.getResources().getColor(passed ? R.color.colorAllowed : R.color.colorBlocked));
                activity.testResultView.setText(Prefs.getProxyResultString(value));
                return;
            }
        }
    }
}
