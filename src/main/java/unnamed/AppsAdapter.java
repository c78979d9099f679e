/*
 * Lists apps as plain check boxes for choosing the split-tunnel packages. setApps keeps both the
 * app list and the caller's selection set by reference, and reload rebuilds visible from
 * showSystemApps and the search query; binding and getItemCount read only visible. Icons load on
 * iconExecutor and are posted back to the box that asked for them.
 */
package unnamed;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * The split-tunnel app list: one check box per app (label and icon), ticked when the package is in
 * the current mode's selection. Ticking edits that set directly; the dialog saves it.
 */
public final class AppsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public PackageManager packageManager;
    public ExecutorService iconExecutor;
    /**
     * Read only in reload, so a change takes effect only after reload is called.
     */
    public boolean showSystemApps;
    public ArrayList<ApplicationInfo> apps = new ArrayList<>();
    public Set<String> selection = new HashSet<>();
    public String query = "";
    public final ArrayList<ApplicationInfo> visible = new ArrayList<>();

    /**
     * Neither argument is copied, so check-box changes go straight into the caller's set.
     */
    public void setApps(ArrayList apps, Set selection) {
        this.apps = apps;
        this.selection = selection;
        reload();
    }

    /** True when a selected app is a system app, which only shows with "show system apps" ticked. */
    public boolean hasSelectedSystemApp() {
        for (ApplicationInfo info : apps) {
            if (isSystem(info) && selection.contains(info.packageName)) {
                return true;
            }
        }
        return false;
    }

    public void setQuery(String query) {
        // query must not be null. Labels are lower-cased before comparing, but package names are
        // compared as they are.
        this.query = query.trim().toLowerCase(Locale.ROOT);
        reload();
    }

    /** Re-applies the system-app and search filters. */
    public void reload() {
        visible.clear();
        for (ApplicationInfo info : apps) {
            // With showSystemApps false and query "map", a system app labelled Maps is hidden,
            // while a user app whose package contains "map" is shown.
            if ((showSystemApps || !isSystem(info))
                    && (query.isEmpty() || label(info).toLowerCase(Locale.ROOT).contains(query) || info.packageName.contains(query))) {
                visible.add(info);
            }
        }
        notifyDataSetChanged();
    }

    private static boolean isSystem(ApplicationInfo info) {
        return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    private String label(ApplicationInfo info) {
        // Falls back to the package name when there is no PackageManager, so text and search still
        // work.
        return packageManager == null ? info.packageName : String.valueOf(info.loadLabel(packageManager));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CheckBox box = new CheckBox(parent.getContext());
        box.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        box.setCompoundDrawablePadding(16);
        return new RecyclerView.ViewHolder(box) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ApplicationInfo info = visible.get(position);
        CheckBox box = (CheckBox) holder.itemView;
        // The old listener is removed first; otherwise setChecked on a recycled box would fire it
        // and change the previous app's selection.
        box.setOnCheckedChangeListener(null);
        box.setText(label(info));
        box.setChecked(selection.contains(info.packageName));
        box.setOnCheckedChangeListener((b, on) -> {
            if (on) {
                selection.add(info.packageName);
            } else {
                selection.remove(info.packageName);
            }
        });
        // The tag records which package the box shows now; the icon callback compares against it.
        box.setTag(info.packageName);
        // Clears the icon left from the box's previous row while the new one loads.
        box.setCompoundDrawables(null, null, null, null);
        // With no executor, a shut-down executor or no PackageManager, rows show text only.
        if (iconExecutor != null && packageManager != null && !iconExecutor.isShutdown()) {
            iconExecutor.execute(() -> {
                Drawable icon = info.loadIcon(packageManager);
                // 32 dp in pixels; at density 3.0 this is 96.
                int size = (int) (32 * box.getResources().getDisplayMetrics().density);
                icon.setBounds(0, 0, size, size);
                box.post(() -> {
                    // The box may have been rebound to another app before the icon arrived; this
                    // check drops an icon that no longer matches.
                    if (info.packageName.equals(box.getTag())) {
                        box.setCompoundDrawables(icon, null, null, null);
                    }
                });
            });
        }
    }

    @Override
    public int getItemCount() {
        return visible.size();
    }
}
