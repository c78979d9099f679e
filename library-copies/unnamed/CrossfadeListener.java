/*
 * Animator listener that, on every frame, passes the animator's interpolated fraction to a
 * CrossfadeTransition together with the fixed start and end views, so the transition alone decides
 * how both views look at that point of the animation.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.view.View;

public final class CrossfadeListener implements ValueAnimator.AnimatorUpdateListener {
    public final CrossfadeTransition transition;

    public final View startView;

    public final View endView;

    public CrossfadeListener(CrossfadeTransition transition, View startView, View endView) {
        this.transition = transition;
        this.startView = startView;
        this.endView = endView;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        View currentView = endView;
        float fractionAnimated = animation.getAnimatedFraction();

        transition.apply(startView, currentView, fractionAnimated);
    }
}
