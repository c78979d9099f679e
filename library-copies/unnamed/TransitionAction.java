/*
 * Performs end-of-animation work for an action mode view, with kind selecting the target type and
 * the steps. reset makes the action mode view visible for kinds 0 and 1, and kind 1 also asks the
 * parent to reapply insets. runEnd restores full opacity and drops the fade animator for kinds 0
 * and 1; any other kind hides and clears the action mode view, closes its popup or refreshes the
 * parent's insets, and reapplies insets on the sub-decor.
 */
package unnamed;

import android.view.View;

import java.util.WeakHashMap;

public final class TransitionAction extends TypefaceCompatImpl {
    public final int kind;
    public final Object target;

    public TransitionAction(int kind, Object target) {
        super(0);
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void reset() {
        switch (kind) {
            case 0:
                ((ActionModeHolder) target).delegate.actionModeView.setVisibility(0);
                return;
            case 1: {
                CompatDelegate owner = (CompatDelegate) target;
                owner.actionModeView.setVisibility(0);
                if ((owner.actionModeView.getParent() instanceof View)) {
                    View parent = (View) owner.actionModeView.getParent();
                    WeakHashMap viewMap = ViewSupport.viewMap;
                    parent.requestApplyInsets();
                }
                return;
            }
        }
    }

    @Override
    public final void runEnd() {
        switch (kind) {
            case 0: {
                CompatDelegate owner = ((ActionModeHolder) target).delegate;
                owner.actionModeView.setAlpha(1.0F);
                // The listener is cleared before the reference is dropped, so the finished
                // animator no longer calls back into this owner.
                owner.fadeAnimator.setListener(null);
                owner.fadeAnimator = null;
                return;
            }
            case 1: {
                CompatDelegate owner = (CompatDelegate) target;
                owner.actionModeView.setAlpha(1.0F);
                owner.fadeAnimator.setListener(null);
                owner.fadeAnimator = null;
                return;
            }
        }
        CompatDelegate owner = (CompatDelegate) ((ModeCallbackWrapper) target).owner;
        // Value 8 is View.GONE, so the hidden view takes no layout space.
        owner.actionModeView.setVisibility(8);
        if (owner.actionModePopup != null) {
            owner.actionModePopup.dismiss();
        } else if ((owner.actionModeView.getParent() instanceof View)) {
            View parent = (View) owner.actionModeView.getParent();
            WeakHashMap viewMap = ViewSupport.viewMap;
            parent.requestApplyInsets();
        }
        owner.actionModeView.clearMode();
        owner.fadeAnimator.setListener(null);
        owner.fadeAnimator = null;
        View subDecor = owner.subDecor;
        WeakHashMap viewMap = ViewSupport.viewMap;
        subDecor.requestApplyInsets();
    }
}
