package unnamed;

import android.app.Activity;
import android.os.Bundle;

/** Attaches the lifecycle reporter to each created activity. */
public final class LifecycleCallbacks2 extends ActivityLifecycleAdapter {
    /**
     * Runs for every activity created, so each one gets the reporter attached.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        ReportingFragment.attach(activity);
    }
}
