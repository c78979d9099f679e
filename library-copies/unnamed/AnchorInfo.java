/*
 * Holds a layout anchor: an adapter position, a pixel coordinate along the helper's axis, and
 * whether layout runs from the end. reset puts it in the unset state, with position -1 and
 * coordinate Integer.MIN_VALUE. assignCoordinate takes the coordinate from the padded edge, and
 * assignFromView derives it from a child view, adjusted by the size change recorded in the
 * helper's cachedMeasurement. helper must be set before either assign method runs, since both read
 * it without a check.
 */
package unnamed;

import android.view.View;

public final class AnchorInfo {
    /**
     * Integer.MIN_VALUE here means no coordinate has been assigned yet, as left by reset.
     */
    public int coordinate;
    public OrientationHelper helper;
    public boolean layoutFromEnd;
    public int position;
    public boolean valid;

    public AnchorInfo() {
        reset();
    }

    public final void assignCoordinate() {
        int endAfterPadding;
        if (this.layoutFromEnd) {
            endAfterPadding = this.helper.getEndAfterPadding();
        } else {
            endAfterPadding = this.helper.getStartAfterPadding();
        }
        this.coordinate = endAfterPadding;
    }

    public final void assignFromView(View view, int i) {
        int totalSpace;
        // The change in total space since cachedMeasurement was taken; Integer.MIN_VALUE in
        // cachedMeasurement means nothing was recorded, so the change counts as 0. Example: total
        // 1000, cached 1100 gives -100, which falls to the clamped branch below.
        if (this.helper.cachedMeasurement == Integer.MIN_VALUE) {
            totalSpace = 0;
        } else {
            totalSpace = this.helper.getTotalSpace() - this.helper.cachedMeasurement;
        }
        // When the space did not shrink, the coordinate comes straight from the view, and the
        // from-end case adds the same change again.
        if (totalSpace >= 0) {
            if (this.layoutFromEnd) {
                int decoratedStart = this.helper.getDecoratedStart(view);
                OrientationHelper orientationHelper = this.helper;
                int spaceChange;
                if (orientationHelper.cachedMeasurement == Integer.MIN_VALUE) {
                    spaceChange = 0;
                } else {
                    spaceChange = orientationHelper.getTotalSpace() - orientationHelper.cachedMeasurement;
                }
                this.coordinate = decoratedStart + spaceChange;
            } else {
                this.coordinate = this.helper.getDecoratedMeasurementInOther(view);
            }
            this.position = i;
            return;
        }
        this.position = i;
        if (this.layoutFromEnd) {
            // Gap between the view's start and the end edge before shrinking. Example: end 900,
            // change -100, decorated start 500 gives endMargin 500 and coordinate 400.
            int endMargin = (this.helper.getEndAfterPadding() - totalSpace) - this.helper.getDecoratedStart(view);
            this.coordinate = this.helper.getEndAfterPadding() - endMargin;
            if (endMargin > 0) {
                int decoratedEnd = this.helper.getDecoratedEnd(view);
                int estimatedStart = this.coordinate - decoratedEnd;
                int startAfterPadding = this.helper.getStartAfterPadding();
                int min = Math.min(this.helper.getDecoratedMeasurementInOther(view) - startAfterPadding, 0) + startAfterPadding;
                int startMargin = estimatedStart - min;
                // If the estimated start falls before the start limit, the coordinate moves
                // forward, by no more than endMargin.
                if (startMargin < 0) {
                    this.coordinate += Math.min(endMargin, -startMargin);
                }
            }
            return;
        }
        int decoratedMeasurementInOther = this.helper.getDecoratedMeasurementInOther(view);
        int startMargin = decoratedMeasurementInOther - this.helper.getStartAfterPadding();
        this.coordinate = decoratedMeasurementInOther;
        // Mirror of the from-end case: the coordinate is pulled back by no more than startMargin
        // when the estimated end passes the end limit.
        if (startMargin > 0) {
            int estimatedEnd = this.helper.getDecoratedEnd(view) + decoratedMeasurementInOther;
            int endMargin = (this.helper.getEndAfterPadding() - totalSpace) - this.helper.getDecoratedStart(view);
            int margin = (this.helper.getEndAfterPadding() - Math.min(0, endMargin)) - estimatedEnd;
            if (margin < 0) {
                this.coordinate -= Math.min(startMargin, -margin);
            }
        }
    }

    public final void reset() {
        this.position = -1;
        this.coordinate = Integer.MIN_VALUE;
        this.layoutFromEnd = false;
        this.valid = false;
    }

    public final String toString() {
        return "AnchorInfo{mPosition=" + this.position + ", mCoordinate=" + this.coordinate + ", mLayoutFromEnd=" + this.layoutFromEnd + ", mValid=" + this.valid + '}';
    }
}
