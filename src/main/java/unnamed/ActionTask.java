/*
 * Carries one of three jobs behind a single Runnable, chosen by taskType: loading an app icon for
 * TrustedAppPicker, renaming a filter source and its files for ListDetailActivity, or saving a new
 * DNS rule for MainActivity. The four Object fields are cast in run to whatever the chosen job
 * expects, so the constructor and argument order must match that job. Each job ends by posting a
 * follow-up to a view or to a main handler instead of doing that work inline.
 */
package unnamed;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.dorsaza.dns.psbdx.ui.ListDetailActivity;
import com.dorsaza.dns.psbdx.ui.MainActivity;

import java.io.File;
import java.util.ArrayList;

public final class ActionTask implements Runnable {
    public final int taskType;
    public final Object owner;
    public final Object primary;
    public final Object extra;
    public final Object second;

    public ActionTask(BaseActivity owner, String key, String domain, String ip, int taskType) {
        this.taskType = taskType;
        this.owner = owner;
        this.primary = key;
        this.extra = domain;
        this.second = ip;
    }

    /**
     * Unlike the first constructor, this one stores its second argument in extra and its third in
     * primary.
     */
    public ActionTask(Object host, Object decision, Object domain, Object ip, int taskType) {
        this.taskType = taskType;
        this.owner = host;
        this.extra = decision;
        this.primary = domain;
        this.second = ip;
    }

    @Override
    public final void run() {
        int index = 0;
        // Only 0 and 2 have their own branch; every other taskType, 1 included, adds a rule.
        switch (this.taskType) {
            case 0:
                String packageName = (String) this.primary;
                Drawable applicationIcon;
                try {
                    applicationIcon = ((PackageManager) this.extra).getApplicationIcon(packageName);
                } catch (PackageManager.NameNotFoundException | RuntimeException e) {
                    // A package that cannot be found, or any runtime failure, ends the task
                    // quietly: nothing is cached and the view is left as it is.
                    return;
                }
                ((TrustedAppPicker) this.owner).icons.put(packageName, applicationIcon);
                ((ImageView) this.second).post(new TaskRunnable(this, 5, applicationIcon));
                return;
            case 2:
                String newUrl = (String) this.second;
                String oldUrl = (String) this.primary;
                ListDetailActivity listDetailActivity = (ListDetailActivity) this.owner;
                AppDatabase appConfig = AppDatabase.getInstance(listDetailActivity);
                ArrayList sources = appConfig.getFilterSources();
                int size = sources.size();
                while (index < size) {
                    Object item = sources.get(index);
                    index++;
                    FilterSource filterSource = (FilterSource) item;
                    // Only the first source whose URL equals the old one is changed; if none
                    // match, the database is untouched but the file moves and the reload below
                    // still run.
                    if (filterSource.url.equals(oldUrl)) {
                        filterSource.name = (String) this.extra;
                        filterSource.url = newUrl;
                        appConfig.updateSource(filterSource);
                        break;
                    }
                }
                // Keep the downloaded and edited list files under the source's new URL
                if (!oldUrl.equals(newUrl)) {
                    BlocklistManager manager = BlocklistManager.getInstance(listDetailActivity);
                    File oldCacheFile = manager.cacheFile(oldUrl);
                    File newCacheFile = manager.cacheFile(newUrl);
                    // Reads as: nothing to move, target already taken, or the move worked. Only a
                    // failed rename of the cache file skips the edits file. Example: a cache file
                    // exists for the old URL and none for the new one, the rename succeeds, so the
                    // edits file is moved too if it exists and its target name is free.
                    if (!oldCacheFile.isFile() || newCacheFile.exists() || oldCacheFile.renameTo(newCacheFile)) {
                        File oldEditsFile = manager.editsFile(oldUrl);
                        File newEditsFile = manager.editsFile(newUrl);
                        if (oldEditsFile.isFile() && !newEditsFile.exists()) {
                            oldEditsFile.renameTo(newEditsFile);
                        }
                    }
                }
                BlocklistManager.getInstance(listDetailActivity).scheduleReload();
                listDetailActivity.mainHandler.post(new SwitchRunnable(9, this));
                return;
            default:
                // Passes primary, extra and second in that order with true last, so with the first
                // constructor these are key, domain and ip.
                DnsRule dnsRule = new DnsRule((String) this.primary, (String) this.extra, (String) this.second, true);
                MainActivity mainActivity = (MainActivity) this.owner;
                mainActivity.database.addRule(dnsRule);
                // The rule is stored before the reload is scheduled, and the follow-up goes
                // through mainHandler rather than running here.
                mainActivity.blocklistManager.scheduleReload();
                mainActivity.mainHandler.post(new SwitchRunnable(18, this));
                return;
        }
    }
}
