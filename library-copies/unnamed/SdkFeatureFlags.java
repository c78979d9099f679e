/*
 * Computes DEFAULT_FLAGS once, when the class loads. On API level 30 and above it queries
 * ApiLevelHelper.extensionVersion for four values, and it stores the local flags, which starts at
 * 0.
 */
package unnamed;

import android.os.Build;

public abstract class SdkFeatureFlags {
    public static final int DEFAULT_FLAGS;

    static {
        int i = Build.VERSION.SDK_INT;
        int flags = 0;
        if (i >= 30) {
            ApiLevelHelper.extensionVersion(30);
        }
        if (i >= 30) {
            ApiLevelHelper.extensionVersion(31);
        }
        if (i >= 30) {
            ApiLevelHelper.extensionVersion(33);
        }
        if (i >= 30) {
            ApiLevelHelper.extensionVersion(1000000);
        }
        DEFAULT_FLAGS = flags;
    }
}
