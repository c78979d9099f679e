/*
 * Ends item animations for a ListItemAnimator, with the behaviour set by which constructor ran. On
 * end, both kinds detach from the ViewPropertyAnimator and report the holder finished. Each then
 * drops the holder from its pending list, removeAnimations for kind 0 and addAnimations for kind
 * 1, and lets the owner check whether all work is done.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewPropertyAnimator;

/** Shared no-value animator listeners, reduced to one parameterized class. */
public final class ItemAnimatorListener extends AnimatorListenerAdapter {
    public final int kind;
    public final ListItemAnimator owner;
    public final ListItemHolder viewHolder;
    public final View view;
    public final ViewPropertyAnimator propertyAnimator;

    public ItemAnimatorListener(ListItemAnimator owner, ListItemHolder viewHolder, ViewPropertyAnimator propertyAnimator, View view) {
        // Kind 0 is picked by the parameter order animator-then-view and ends remove animations.
        kind = 0;
        this.owner = owner;
        this.viewHolder = viewHolder;
        this.propertyAnimator = propertyAnimator;
        this.view = view;
    }

    public ItemAnimatorListener(ListItemAnimator owner, ListItemHolder viewHolder, View view, ViewPropertyAnimator propertyAnimator) {
        // Kind 1 is picked by the order view-then-animator and ends add animations.
        kind = 1;
        this.owner = owner;
        this.viewHolder = viewHolder;
        this.view = view;
        this.propertyAnimator = propertyAnimator;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        switch (kind) {
            case 0:
                // Clearing the listener keeps later animations on the same view from calling back
                // into this finished one.
                propertyAnimator.setListener(null);
                view.setAlpha(1.0f);
                owner.dispatchFinished(viewHolder);
                // The holder is removed before dispatchFinishedWhenDone, so the owner's done-check
                // no longer counts it.
                owner.removeAnimations.remove(viewHolder);
                owner.dispatchFinishedWhenDone();
                break;
            default:
                propertyAnimator.setListener(null);
                owner.dispatchFinished(viewHolder);
                owner.addAnimations.remove(viewHolder);
                owner.dispatchFinishedWhenDone();
                break;
        }
    }

    @Override
    public void onAnimationStart(Animator animator) {
        // Nothing to do when the animation starts.
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        // Only kind 1 forces full opacity on cancel, so an interrupted add never leaves the view
        // partly faded.
        switch (kind) {
            case 1:
                view.setAlpha(1.0f);
                break;
            default:
                super.onAnimationCancel(animator);
                break;
        }
    }
}
