package unnamed;

import android.widget.RadioGroup;

import com.example.ui.ProxySetupActivity;

/** The reduced proxy screen's app choice (kind 1): resets the test and shows the app's hint. */
public final class RadioChangeListener implements RadioGroup.OnCheckedChangeListener {
    public final ProxySetupActivity activity;
    public final int kind;

    public RadioChangeListener(ProxySetupActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        if (!activity.isLoading) {
            ProxySetupActivity.stopTestAndDisable(activity);
            activity.updateProxyHint();
            activity.updateVpnWarning();
        }
    }
}
