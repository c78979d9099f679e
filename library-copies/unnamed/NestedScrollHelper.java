/*
 * Picks a scroll delegate once. On API 35 and above it wraps the given NestedScrollView; older
 * levels get a delegate built without the view.
 */
package unnamed;

import android.os.Build;

import androidx.core.widget.NestedScrollView;

public final class NestedScrollHelper {
    public final ScrollDelegate scrollDelegate;

    public NestedScrollHelper(NestedScrollView scrollView) {
        if (Build.VERSION.SDK_INT >= 35) {
            scrollDelegate = new PlatformScrollDelegate(scrollView);
        } else {
            scrollDelegate = new LegacyScrollDelegate();
        }
    }
}
