/*
 * Updates a target on each animation frame, with the branch set by a kind code. Every kind takes
 * the single default branch. It treats the target as a TrafficChartView, copies the animated Float
 * into its progress and invalidates the view so it redraws.
 */
package unnamed;

import android.animation.ValueAnimator;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.dorsaza.dns.psbdx.ui.TrafficChartView;

/** Shared animation update listeners, reduced to one parameterized class. */
public final class AnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final Object target;

    public AnimationUpdateListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        switch (kind) {
            default:
                // A target of another type throws ClassCastException. A null or non-Float animated
                // value fails on unboxing.
                TrafficChartView chart = (TrafficChartView) target;
                chart.progress = (Float) animation.getAnimatedValue();
                chart.invalidate();
                break;
        }
    }
}
