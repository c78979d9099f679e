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
        // The target's type must match kind, or the cast throws; kind 2 needs an Integer-valued
        // animator, the others need Floats.
        switch (kind) {
            case 0:
                float value = (Float) animation.getAnimatedValue();
                SheetShapeDrawable drawable = ((BottomSheetBehavior) target).r;
                // The drawable may be absent, and then the update is skipped.
                if (drawable != null) {
                    drawable.setInterpolation(value);
                }
                break;
            case 1:
                // Maps 0..1 to 0..255 with truncation: 0.5 gives 127.
                int alpha = (int) (255.0f * ((Float) animation.getAnimatedValue()));
                ScrollbarController scrollbar = (ScrollbarController) target;
                scrollbar.thumbDrawable.setAlpha(alpha);
                scrollbar.trackDrawable.setAlpha(alpha);
                scrollbar.hostView.invalidate();
                break;
            case 2:
                TabLayout tabLayout = (TabLayout) target;
                tabLayout.scrollTo(((Integer) animation.getAnimatedValue()).intValue(), 0);
                break;
            default:
                TrafficChartView chart = (TrafficChartView) ((ObjectHolder) target).value;
                chart.progress = (Float) animation.getAnimatedValue();
                chart.invalidate();
                break;
        }
    }
}
