package unnamed;

import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/** Reading the split-tunnel choice of a scope. */
public final class SplitTunnelPrefs {
    /** A modifiable copy; null gives an empty set. */
    public static HashSet copyOf(Set set) {
        return set == null ? new HashSet() : new HashSet(set);
    }

    /** True when only the listed apps go through; false (the default) when the listed apps are left out. */
    public static boolean isIncludeMode(SharedPreferences prefs, SplitTunnelLabels labels) {
        return prefs.getBoolean(labels.includeModeKey, false);
    }
}
