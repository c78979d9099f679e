/*
 * Extends the base insets wrapper with gesture and tappable-element insets read from the platform
 * WindowInsets. Each getter converts its platform value into InsetValues on its first call and
 * keeps it in a field, so later calls return the cached object without reading the platform again.
 * setStableInsets ignores its argument, and inset builds a new wrapper around the platform's
 * shrunk insets.
 */
package unnamed;

import android.view.WindowInsets;

public class InsetsImpl29 extends InsetsImplBase {
    public InsetValues mandatoryGestureInsets = null;

    public InsetValues systemGestureInsets = null;

    public InsetValues tappableInsets = null;

    public InsetsImpl29(WindowInsetsWrapper host, WindowInsets windowInsets) {
        super(host, windowInsets);
    }

    @Override
    public void setStableInsets(InsetValues insets) {
    }

    @Override
    public InsetValues getMandatorySystemGestureInsets() {
        if (mandatoryGestureInsets == null) {
            mandatoryGestureInsets = InsetValues.fromInsets(platformInsets.getMandatorySystemGestureInsets());
        }
        return mandatoryGestureInsets;
    }

    @Override
    public InsetValues getSystemGestureInsets() {
        if (systemGestureInsets == null) {
            systemGestureInsets = InsetValues.fromInsets(platformInsets.getSystemGestureInsets());
        }
        return systemGestureInsets;
    }

    @Override
    public InsetValues getTappableElementInsets() {
        if (tappableInsets == null) {
            tappableInsets = InsetValues.fromInsets(platformInsets.getTappableElementInsets());
        }
        return tappableInsets;
    }

    @Override
    public WindowInsetsWrapper inset(int l, int t, int r, int b) {
        return WindowInsetsWrapper.wrap(platformInsets.inset(l, t, r, b), null);
    }
}
