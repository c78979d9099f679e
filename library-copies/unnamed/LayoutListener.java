/*
 * Reacts to global layout passes for several popup owners, with kind choosing how target is cast
 * and handled: 0 for a spinner, 1 for its dropdown, 2 for a menu holding a list of popups, and any
 * other value for a single menu popup. Cases 1 and 2 and the fallback keep popups shown while
 * their anchor stays visible and dismiss them otherwise.
 */
package unnamed;

import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

public final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final int kind;
    public final Object target;

    public LayoutListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onGlobalLayout() {
        switch (kind) {
            case 0: {
                CompatSpinner spinner = (CompatSpinner) target;
                if (!spinner.getInternalPopup().isPopupVisible()) {
                    spinner.popup.showPopup(spinner.getTextDirection(), spinner.getTextAlignment());
                }
                // The spinner case is one-shot: it unregisters itself after the first layout pass,
                // so it receives no later calls.
                ViewTreeObserver vto = spinner.getViewTreeObserver();
                if (vto != null) {
                    vto.removeOnGlobalLayoutListener(this);
                }
                return;
            }
            case 1: {
                SpinnerDropdown popupWindow = (SpinnerDropdown) target;
                View anchor = popupWindow.spinnerView;
                // getGlobalVisibleRect also fills visibleRect and returns false when the anchor
                // has no visible area, which leads to dismissal.
                if (anchor.isAttachedToWindow() && anchor.getGlobalVisibleRect(popupWindow.visibleRect)) {
                    popupWindow.computeContentWidth();
                    popupWindow.show();
                    return;
                }
                popupWindow.dismiss();
                return;
            }
            case 2: {
                MenuState menuState = (MenuState) target;
                ArrayList menuPopups = menuState.menus;
                if (menuState.isShowing()) {
                    // An empty menu list or a modal first popup leaves every popup as it is.
                    if (menuPopups.size() <= 0 || ((MenuCallbackHolder) menuPopups.get(0)).popup.modal) {
                        return;
                    }
                    View anchor = menuState.anchorView;
                    if (anchor != null && anchor.isShown()) {
                        int size = menuPopups.size();
                        for (int i = 0; i < size; i++) {
                            ((MenuCallbackHolder) menuPopups.get(i)).popup.show();
                        }
                        return;
                    }
                    menuState.dismiss();
                    return;
                }
                return;
            }
        }
        // Reached by any kind other than 0, 1 and 2.
        SingleMenuPopup popup = (SingleMenuPopup) target;
        PopupList impl = popup.popupList;
        if (popup.isShowing() && !impl.modal) {
            View anchor = popup.anchorView;
            if (anchor != null && anchor.isShown()) {
                impl.show();
                return;
            }
            popup.dismiss();
        }
    }
}
