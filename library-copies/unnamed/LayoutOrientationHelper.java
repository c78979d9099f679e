/*
 * Abstract base for measuring and offsetting child views along one axis of a layout manager. The
 * factory picks a LinearOrientationHelper for axis 0 or 1, and subclasses implement the decorated
 * start, end, size and padding queries declared here.
 */
package unnamed;

import android.graphics.Rect;
import android.view.View;

public abstract class LayoutOrientationHelper {
    /**
     * Starts at Integer.MIN_VALUE with the ItemLayoutManager constructor and at 0 with the
     * ResultCallback one.
     */
    public int cachedMeasurement;
    public final Object layoutManager;
    /**
     * Typed Object because it holds a Rect or a HelperState, depending on which constructor ran.
     */
    public final Object tempBounds;

    public LayoutOrientationHelper(ItemLayoutManager lm) {
        this.cachedMeasurement = Integer.MIN_VALUE;
        this.tempBounds = new Rect();
        this.layoutManager = lm;
    }

    public LayoutOrientationHelper(ResultCallback layoutManager) {
        this.cachedMeasurement = 0;
        this.tempBounds = new HelperState();
        this.layoutManager = layoutManager;
    }

    /**
     * Orientation 0 and 1 each give a LinearOrientationHelper for that axis; any other value logs
     * an error and returns null, so callers must handle null.
     */
    public static LayoutOrientationHelper createHelper(ItemLayoutManager layoutManager, int orientation) {
        if (orientation != 0) {
            if (orientation == 1) {
                return new LinearOrientationHelper(layoutManager, 1);
            }
            Logger.error("invalid orientation");
            return null;
        }
        return new LinearOrientationHelper(layoutManager, 0);
    }

    public abstract int getDecoratedEnd(View view);

    public abstract int getDecoratedMeasurement(View view);

    public abstract int getDecoratedMeasurementInOther(View view);

    public abstract int getDecoratedStart(View view);

    public abstract int getEndAfterPadding();

    public abstract int getEndPadding();

    public abstract int getEndPaddingOther();

    public abstract int getStartAfterPadding();

    public abstract int getStartPadding();

    public abstract int getTotalDecoratedSize(View view);

    public abstract int getTotalSpace();

    public abstract int getTotalSpaceOther();

    public abstract void offsetChildren(int i);

    public abstract int getDecoratedMeasurementOther(View view);
}
