/*
 * Watches touches on one owner view and, once a press slides past the view's edges, hands the rest
 * of that gesture to the list inside the popup that getPopup() supplies. Until then it posts two
 * delayed PressRunnable callbacks on each down and cancels them on up, cancel or a slide out. A
 * subclass supplies the popup and decides through onForwardStarted() whether forwarding begins.
 * While forwarding, each event is mapped into the list's coordinates and passed to its
 * forwardTouch(); once the list stops taking events, the popup is dismissed. The forwarding flag
 * and pointer id carry state between onTouch calls and are reset on detach.
 */
package unnamed;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public abstract class ForwardingTouchListener implements View.OnTouchListener, View.OnAttachStateChangeListener {
    /**
     * Pointer id taken from the first pointer on ACTION_DOWN; later move events find it by id
     * rather than index, and it is handed to the list while forwarding.
     */
    public int activePointerId;
    /**
     * Scratch array reused for both screen-location lookups on every forwarded event, so onTouch
     * allocates no arrays.
     */
    public final int[] locationBuffer;
    public final int longPressTimeout;
    public PressRunnable pendingLongPressRunnable;
    public PressRunnable pendingTapRunnable;
    /**
     * True from the move that starts forwarding until the event that ends it; onTouch reads it
     * first to pick its branch.
     */
    public boolean forwarding;
    public final View view;
    public final float touchSlop;
    public final int tapTimeout;

    public ForwardingTouchListener(View view) {
        this.view = view;
        this.locationBuffer = new int[2];
        view.setLongClickable(true);
        // Registered so onViewDetachedFromWindow can clear the forwarding state when the view
        // leaves its window.
        view.addOnAttachStateChangeListener(this);
        ViewConfiguration configuration = ViewConfiguration.get(view.getContext());
        this.touchSlop = (float) configuration.getScaledTouchSlop();
        this.tapTimeout = ViewConfiguration.getTapTimeout();
        // Midpoint of the system long-press and tap timeouts; for example 500 ms and 100 ms would
        // give 300 ms.
        this.longPressTimeout = (ViewConfiguration.getLongPressTimeout() + this.tapTimeout) / 2;
    }

    /**
     * Removes whichever of the two callbacks has been created, and does nothing for one that was
     * never created.
     */
    public final void cancelPendingCallbacks() {
        if (this.pendingLongPressRunnable != null) {
            this.view.removeCallbacks(this.pendingLongPressRunnable);
        }
        if (this.pendingTapRunnable != null) {
            this.view.removeCallbacks(this.pendingTapRunnable);
        }
    }

    public abstract ListPopup getPopup();

    /**
     * Dismisses the popup only when one exists and is showing, but returns true either way, so the
     * caller sees the same result whether or not anything was dismissed.
     */
    public boolean dismissPopup() {
        ListPopup popup = getPopup();
        if (popup == null || !popup.isShowing()) {
            return true;
        }
        popup.dismiss();
        return true;
    }

    public abstract boolean onForwardStarted();

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // Flag value at entry; the return value uses it, so the event that ends forwarding is
        // still consumed.
        boolean wasForwarding = this.forwarding;
        View ownerView = this.view;
        boolean nowForwarding = false;
        if (wasForwarding) {
            boolean forwarded = false;
            ListPopup popup = getPopup();
            if (popup != null && popup.isShowing()) {
                PopupListView listView = popup.getListView();
                if (listView != null && listView.isShown()) {
                    // A history-free copy is sent so the caller's event stays unchanged; the copy
                    // is recycled once the list has it.
                    MotionEvent forwardedEvent = MotionEvent.obtainNoHistory(motionEvent);
                    int[] location = this.locationBuffer;
                    ownerView.getLocationOnScreen(location);
                    // Moves from owner-view to screen coordinates, and the next offset moves into
                    // list coordinates; a touch at (10,10) in an owner at screen (100,200), with
                    // the list at (50,400), becomes (60,-190).
                    forwardedEvent.offsetLocation((float) location[0], (float) location[1]);
                    listView.getLocationOnScreen(location);
                    forwardedEvent.offsetLocation((float) (-location[0]), (float) (-location[1]));
                    boolean forwardTouch = listView.forwardTouch(forwardedEvent, this.activePointerId);
                    forwardedEvent.recycle();
                    int actionMasked = motionEvent.getActionMasked();
                    // Action 1 is ACTION_UP and 3 is ACTION_CANCEL, so forwarding ends with the
                    // gesture even when the list accepted that last event.
                    forwarded = forwardTouch && actionMasked != 1 && actionMasked != 3;
                }
            }
            // Keep forwarding while the list takes the gesture; otherwise stop unless dismissPopup() refuses
            nowForwarding = forwarded || !dismissPopup();
        } else {
            if (ownerView.isEnabled()) {
                switch (motionEvent.getActionMasked()) {
                    case 0:
                        // ACTION_DOWN: each PressRunnable is created once, then reused and
                        // reposted on every later down.
                        this.activePointerId = motionEvent.getPointerId(0);
                        if (this.pendingTapRunnable == null) {
                            this.pendingTapRunnable = new PressRunnable(this, 0);
                        }
                        ownerView.postDelayed(this.pendingTapRunnable, (long) this.tapTimeout);
                        if (this.pendingLongPressRunnable == null) {
                            this.pendingLongPressRunnable = new PressRunnable(this, 1);
                        }
                        ownerView.postDelayed(this.pendingLongPressRunnable, (long) this.longPressTimeout);
                        break;
                    case 1:
                    case 3:
                        cancelPendingCallbacks();
                        break;
                    case 2:
                        // ACTION_MOVE: when the tracked pointer is not in this event the index is
                        // negative and the slide-out check is skipped.
                        int findPointerIndex = motionEvent.findPointerIndex(this.activePointerId);
                        if (findPointerIndex >= 0) {
                            float x = motionEvent.getX(findPointerIndex);
                            float y = motionEvent.getY(findPointerIndex);
                            float slop = this.touchSlop;
                            // Outside means beyond the view's size widened by touchSlop on every
                            // side; with width 200 and slop 8, an x below -8 or of at least 208
                            // counts.
                            if ((x < (-slop) || y < (-slop)) || (x >= ((float) ((ownerView.getRight() - ownerView.getLeft()) + slop)) || y >= ((float) ((ownerView.getBottom() - ownerView.getTop()) + slop)))) {
                                cancelPendingCallbacks();
                                ownerView.getParent().requestDisallowInterceptTouchEvent(true);
                                // When the subclass declines, the callbacks stay cancelled but the
                                // owner view still receives the touches.
                                if (onForwardStarted()) {
                                    nowForwarding = true;
                                    break;
                                }
                            }
                        }
                        break;
                }
            }
            if (nowForwarding) {
                // Cancel the owner view's own press handling once forwarding starts
                long now = SystemClock.uptimeMillis();
                // Action 3 is ACTION_CANCEL, with both down time and event time set to now.
                MotionEvent cancelEvent = MotionEvent.obtain(now, now, 3, 0.0f, 0.0f, 0);
                ownerView.onTouchEvent(cancelEvent);
                cancelEvent.recycle();
            }
        }
        this.forwarding = nowForwarding;
        // Consumed while forwarding and for the one event that ends it; false lets the owner view
        // handle the touch itself.
        if (nowForwarding || wasForwarding) {
            return true;
        }
        return false;
    }

    @Override // android.view.View.OnAttachStateChangeListener
    public final void onViewAttachedToWindow(View view) {
    }

    @Override // android.view.View.OnAttachStateChangeListener
    public final void onViewDetachedFromWindow(View view) {
        // Cleared so a gesture cut off by detaching does not go on forwarding when the view
        // returns.
        this.forwarding = false;
        this.activePointerId = -1;
        if (this.pendingTapRunnable != null) {
            this.view.removeCallbacks(this.pendingTapRunnable);
        }
    }
}
