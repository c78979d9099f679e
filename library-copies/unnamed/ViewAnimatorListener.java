/*
 * Listens to a change animation on one view. Mode 0 completes the change for the ChangeInfo's old
 * holder, and any other mode completes it for the new holder. The start callback only checks that
 * the ItemChangeAnimator reference is non-null. The end callback resets the view and reports that
 * holder finished to the ItemChangeAnimator. It then drops the holder from changeAnimations and
 * finally calls dispatchFinishedWhenDone.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewPropertyAnimator;

public final class ViewAnimatorListener extends AnimatorListenerAdapter {

   public final ItemChangeAnimator adapter;
   public final ChangeInfo holder;
   public final ViewPropertyAnimator animator;
   public final View view;
   /**
    * 0 selects the old holder; every other value selects the new holder.
    */
   public final int mode;

   public ViewAnimatorListener(ItemChangeAnimator adapter, ChangeInfo holder, ViewPropertyAnimator animator, View view, int mode) {
      super();
      this.mode = mode;
      this.adapter = adapter;
      this.holder = holder;
      this.animator = animator;
      this.view = view;
   }

   @Override
   public final void onAnimationStart(Animator animation) {
      switch (this.mode) {
         case 0:
            ItemChangeAnimator changeAnimator = this.adapter;
            // getClass() here only forces a NullPointerException if adapter is null; both branches
            // do the same thing.
            changeAnimator.getClass();
            return;
         default:
            ItemChangeAnimator otherAnimator = this.adapter;
            otherAnimator.getClass();
            return;
      }
   }

   @Override
   public final void onAnimationEnd(Animator animation) {
      switch (this.mode) {
         case 0:
            // The listener is detached first so the shared ViewPropertyAnimator won't call back
            // into this object during later animations.
            this.animator.setListener(null);
            View view = this.view;
            // Alpha and both translations return to rest values so the view shows normally if it
            // is reused.
            view.setAlpha(1.0f);
            view.setTranslationX(0.0f);
            view.setTranslationY(0.0f);
            ItemChangeAnimator changeAnimator = this.adapter;
            ChangeInfo changeInfo = this.holder;
            changeAnimator.dispatchFinished(changeInfo.oldHolder);
            // Removal comes after the finish dispatch and before dispatchFinishedWhenDone, so that
            // last call already sees the holder gone from changeAnimations.
            changeAnimator.changeAnimations.remove(changeInfo.oldHolder);
            changeAnimator.dispatchFinishedWhenDone();
            return;
         default:
            this.animator.setListener(null);
            View view2 = this.view;
            view2.setAlpha(1.0f);
            view2.setTranslationX(0.0f);
            view2.setTranslationY(0.0f);
            ItemChangeAnimator otherAnimator = this.adapter;
            ChangeInfo otherInfo = this.holder;
            otherAnimator.dispatchFinished(otherInfo.newHolder);
            otherAnimator.changeAnimations.remove(otherInfo.newHolder);
            otherAnimator.dispatchFinishedWhenDone();
            return;
      }
   }
}
