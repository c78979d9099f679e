/*
 * Serves as the base insets holder. It wraps one WindowInsetsState and returns it unchanged from
 * the three state getters. The other getters give EMPTY insets, empty rect lists, a null cutout or
 * false. The setters and view hooks do nothing. equals and hashCode call the public getters, not
 * the stored field.
 */
package unnamed;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class InsetsHolder {
    public static final WindowInsetsState IMPL;
    static {
        int i = Build.VERSION.SDK_INT;
        // Picks the builder for the highest SDK threshold the device meets, so SDK 33 gets
        // InsetsBuilderApi31 and SDK 28 gets the base InsetsBuilder. It then builds a state and
        // follows its impl through getInsets, getInsetsIgnoringVisibility and getStableInsets to
        // reach the shared value.
        IMPL = (i >= 36 ? new InsetsBuilderApi36() : i >= 35 ? new InsetsBuilderApi35() : i >= 34 ? new InsetsBuilderApi34() : i >= 31 ? new InsetsBuilderApi31() : i >= 30 ? new InsetsBuilderApi30() : i >= 29 ? new InsetsBuilderApi29() : new InsetsBuilder()).build().impl.getInsets().impl.getInsetsIgnoringVisibility().impl.getStableInsets();
    }
    /**
     * Returned as-is by getInsets, getInsetsIgnoringVisibility and getStableInsets; this class
     * never changes it.
     */
    public final WindowInsetsState insets;

    public InsetsHolder(WindowInsetsState insets) {
        this.insets = insets;
    }

    public WindowInsetsState getInsets() {
        return this.insets;
    }

    public WindowInsetsState getInsetsIgnoringVisibility() {
        return this.insets;
    }

    public WindowInsetsState getStableInsets() {
        return this.insets;
    }

    public void dispatchToView(View view) {
    }

    public List<Rect> getBoundingRects(int i) {
        return Collections.EMPTY_LIST;
    }

    public List<Rect> getSafeBoundingRects(int i) {
        return Collections.EMPTY_LIST;
    }

    public DisplayCutoutInfo getDisplayCutout() {
        return null;
    }

    public InsetValues getInsetsAt(int i) {
        return InsetValues.EMPTY;
    }

    public InsetValues getMandatorySystemGestureInsets() {
        // Mandatory gesture, tappable and waterfall insets all default to the system window
        // insets, which are EMPTY here.
        return getSystemWindowInsets();
    }

    public InsetValues getSystemGestureInsets() {
        return InsetValues.EMPTY;
    }

    public InsetValues getTappableElementInsets() {
        return getSystemWindowInsets();
    }

    public InsetValues getSystemWindowInsets() {
        return InsetValues.EMPTY;
    }

    public InsetValues getWaterfallInsets() {
        return getSystemWindowInsets();
    }

    public void applyToView(View view) {
    }

    public void reset() {
    }

    public WindowInsetsState inset(int i, int i2, int i3, int i4) {
        // Ignores all four offsets and returns the shared IMPL state.
        return IMPL;
    }

    public boolean isRound() {
        return false;
    }

    public boolean isConsumed() {
        return false;
    }

    public void setDisplayCutout(CutoutSource cutoutSource) {
    }

    public void setInsets(InsetValues[] insetValues) {
    }

    public void setConsumedInsets(WindowInsetsState state) {
    }

    public void setStableInsets(InsetValues insetValues) {
    }

    public void setSystemUiVisibility(int i) {
    }

    public void setBoundingRects(Rect[][] rectArr) {
    }

    public void setBoundingRectsFromSide(Rect[][] rectArr) {
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof InsetsHolder)) {
            return false;
        }
        InsetsHolder insetsHolder = (InsetsHolder) obj;
        // Equality goes through the getters, so an override of them changes what is compared. The
        // stored insets field is never compared.
        return isConsumed() == insetsHolder.isConsumed() && isRound() == insetsHolder.isRound() && Objects.equals(getSystemWindowInsets(), insetsHolder.getSystemWindowInsets()) && Objects.equals(getSystemGestureInsets(), insetsHolder.getSystemGestureInsets()) && Objects.equals(getDisplayCutout(), insetsHolder.getDisplayCutout());
    }

    @Override
    public int hashCode() {
        // Hashes the same five values that equals compares, so equal holders get equal hashes.
        return Objects.hash(Boolean.valueOf(isConsumed()), Boolean.valueOf(isRound()), getSystemWindowInsets(), getSystemGestureInsets(), getDisplayCutout());
    }
}
