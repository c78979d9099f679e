package unnamed;

import android.graphics.drawable.Drawable;

/**
 * Holds an immutable label, package name and icon, all set once in the constructor.
 */
public final class AppInfo {
    public final String label;
    public final String packageName;
    public final Drawable icon;

    public AppInfo(String label, String packageName, Drawable icon) {
        this.label = label;
        this.packageName = packageName;
        this.icon = icon;
    }
}
