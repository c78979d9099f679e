/*
 * Extends PositionScroller with fixed answers: both clamp methods return 0 whatever the child and
 * proposed offset, and computeFlingPoint returns null for any target velocity.
 */
package unnamed;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;

public final class DragCallback extends PositionScroller {
    public DragCallback(Context context) {
        super(context);
    }

    @Override
    public final int clampViewPositionHorizontal(View child, int left) {
        return 0;
    }

    @Override
    public final int clampViewPositionVertical(View child, int top) {
        return 0;
    }

    @Override
    public final PointF computeFlingPoint(int targetVelocity) {
        return null;
    }
}
