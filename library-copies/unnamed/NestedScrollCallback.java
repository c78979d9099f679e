/*
 * Callback contract for nested-scroll events; implementers receive the start, acceptance,
 * pre-scroll, scroll and stop notifications, each tagged with an input type value.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

public interface NestedScrollCallback {
    void onNestedScroll(ViewGroup target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type);

    void onNestedScrollAccepted(View child, View target, int axes, int type);

    void onStopNestedScroll(View target, int type);

    boolean onStartNestedScroll(View child, View target, int axes, int type);

    void onNestedPreScroll(int dx, int dy, int[] consumed, int type);
}
