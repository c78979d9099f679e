package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Loads the installed apps for the split-tunnel dialog off the UI thread, then hands them to
 * TaskRunnable 4 on it, which fills the adapter with the selection of the current mode.
 */
public final class AppsLoadTask implements Runnable {
    public final Context context;
    public final Activity activity;
    public final View loadingView;
    public final AppsAdapter adapter;
    /** [0]: include mode */
    public final boolean[] filterFlag;
    public final HashSet primarySelection;
    public final HashSet fallbackSelection;
    /** [0]: set once the list is in the adapter */
    public final boolean[] loadedFlag;
    public final CheckBox selectAllCheckBox;

    public AppsLoadTask(Context context, Activity activity, View loadingView, AppsAdapter adapter, boolean[] filterFlag,
            HashSet primarySelection, HashSet fallbackSelection, boolean[] loadedFlag, CheckBox selectAllCheckBox) {
        this.context = context;
        this.activity = activity;
        this.loadingView = loadingView;
        this.adapter = adapter;
        this.filterFlag = filterFlag;
        this.primarySelection = primarySelection;
        this.fallbackSelection = fallbackSelection;
        this.loadedFlag = loadedFlag;
        this.selectAllCheckBox = selectAllCheckBox;
    }

    @Override
    public void run() {
        PackageManager pm = context.getPackageManager();
        ArrayList<ApplicationInfo> apps = new ArrayList<>();
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            if (!info.packageName.equals(context.getPackageName())) {
                apps.add(info);
            }
        }
        apps.sort((a, b) -> String.valueOf(a.loadLabel(pm)).compareToIgnoreCase(String.valueOf(b.loadLabel(pm))));
        activity.runOnUiThread(new TaskRunnable(this, 4, apps));
    }
}
