/*
 * Watches a dropdown list's scroll state and, through the owning DropdownPopup's handler, popup
 * window and resize task, cancels a queued resize and applies it at once.
 */
package unnamed;

import android.widget.AbsListView;
import android.widget.PopupWindow;

/** Runs the popup's pending resize task right away once the list starts being dragged. */
public final class DropdownScrollListener implements AbsListView.OnScrollListener {
    public final DropdownPopup owner;

    public DropdownScrollListener(DropdownPopup popup) {
        this.owner = popup;
    }

    @Override
    public void onScroll(AbsListView absListView, int i, int i2, int i3) {
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
        DropdownPopup popup = this.owner;
        PopupResizeTask resizeTask = popup.resizeTask;
        PopupWindow popupWindow = popup.popupWindow;
        // 1 is SCROLL_STATE_TOUCH_SCROLL, so idle and fling states do nothing.
        if (i == 1) {
            if (popupWindow.getInputMethodMode() != 2 && popupWindow.getContentView() != null) {
                // Removing the posted copy first keeps the task from running a second time later.
                popup.handler.removeCallbacks(resizeTask);
                resizeTask.run();
            }
        }
    }
}
