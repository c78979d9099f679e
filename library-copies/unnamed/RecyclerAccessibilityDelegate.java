/*
 * Accessibility delegate that sends each callback to a per-view delegate when one is registered in
 * delegates, and otherwise to originalDelegate or the superclass. Node-info setup and action
 * handling also depend on the owning RecyclerView. The per-view map is consulted there only when
 * its K() returns false and a layout manager is set, and for node info the layout manager's X runs
 * first. The remaining callbacks look up the map every time, with no such gate.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.recyclerview.widget.RecyclerView;

import java.util.WeakHashMap;

public final class RecyclerAccessibilityDelegate extends AccessibilityDelegateBase {
    public final RecyclerViewDelegate recyclerDelegate;
    /**
     * Maps a view, or for onRequestSendAccessibilityEvent its parent group, to an
     * AccessibilityDelegateBase. Keys are weak, so an entry disappears once its view is no longer
     * strongly reachable elsewhere.
     */
    public final WeakHashMap delegates = new WeakHashMap();

    public RecyclerAccessibilityDelegate(RecyclerViewDelegate delegate) {
        this.recyclerDelegate = delegate;
    }

    @Override
    public final boolean dispatchPopulateAccessibilityEvent(View view, AccessibilityEvent event) {
        AccessibilityDelegateBase viewDelegate = (AccessibilityDelegateBase) this.delegates.get(view);
        if (viewDelegate != null) {
            return viewDelegate.dispatchPopulateAccessibilityEvent(view, event);
        }
        // With no per-view entry this calls originalDelegate directly rather than super, unlike
        // the initialize and populate event callbacks.
        return originalDelegate.dispatchPopulateAccessibilityEvent(view, event);
    }

    @Override
    public final MultiTypeWrapper getAccessibilityNodeProvider(View view) {
        AccessibilityDelegateBase viewDelegate = (AccessibilityDelegateBase) this.delegates.get(view);
        if (viewDelegate != null) {
            return viewDelegate.getAccessibilityNodeProvider(view);
        }
        // Without a per-view entry the superclass supplies the provider.
        return super.getAccessibilityNodeProvider(view);
    }

    @Override
    public final void onInitializeAccessibilityEvent(View view, AccessibilityEvent event) {
        AccessibilityDelegateBase viewDelegate = (AccessibilityDelegateBase) this.delegates.get(view);
        if (viewDelegate != null) {
            viewDelegate.onInitializeAccessibilityEvent(view, event);
        } else {
            super.onInitializeAccessibilityEvent(view, event);
        }
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View view, NodeInfoWrapper info) {
        // originalDelegate is a platform View.AccessibilityDelegate, so it is given the raw
        // AccessibilityNodeInfo from the wrapper, while per-view delegates take the wrapper
        // itself.
        AccessibilityNodeInfo nodeInfo = info.node;
        RecyclerViewDelegate delegate = this.recyclerDelegate;
        RecyclerView recyclerView = delegate.recyclerView;
        RecyclerView innerRecyclerView = delegate.recyclerView;
        View.AccessibilityDelegate original = this.originalDelegate;

        if (!recyclerView.K() && innerRecyclerView.getLayoutManager() != null) {
            // X runs before the per-view or original delegate, so whichever of them handles the
            // view receives info after X has been applied to it.
            innerRecyclerView.getLayoutManager().X(view, info);
            AccessibilityDelegateBase viewDelegate = (AccessibilityDelegateBase) this.delegates.get(view);
            if (viewDelegate != null) {
                viewDelegate.onInitializeAccessibilityNodeInfo(view, info);
            } else {
                original.onInitializeAccessibilityNodeInfo(view, nodeInfo);
            }
        } else {
            // When K() returns true or no layout manager is set, X is skipped and the per-view map
            // is not consulted; only originalDelegate fills the node.
            original.onInitializeAccessibilityNodeInfo(view, nodeInfo);
        }
    }

    @Override
    public final void onPopulateAccessibilityEvent(View view, AccessibilityEvent event) {
        AccessibilityDelegateBase viewDelegate = (AccessibilityDelegateBase) this.delegates.get(view);
        if (viewDelegate != null) {
            viewDelegate.onPopulateAccessibilityEvent(view, event);
        } else {
            super.onPopulateAccessibilityEvent(view, event);
        }
    }

    @Override
    public final boolean onRequestSendAccessibilityEvent(ViewGroup parent, View view, AccessibilityEvent event) {
        // Looked up by the parent ViewGroup, not by the child that raised the event.
        AccessibilityDelegateBase viewDelegate = (AccessibilityDelegateBase) this.delegates.get(parent);
        if (viewDelegate != null) {
            return viewDelegate.onRequestSendAccessibilityEvent(parent, view, event);
        }
        return originalDelegate.onRequestSendAccessibilityEvent(parent, view, event);
    }

    @Override
    public final boolean performAccessibilityAction(View view, int action, Bundle args) {
        RecyclerViewDelegate delegate = this.recyclerDelegate;
        RecyclerView recyclerView = delegate.recyclerView;
        RecyclerView innerRecyclerView = delegate.recyclerView;

        // Same gate as node-info setup: with K() true or no layout manager, the action goes
        // straight to super and the per-view map is ignored.
        if (!recyclerView.K() && innerRecyclerView.getLayoutManager() != null) {
            AccessibilityDelegateBase viewDelegate = (AccessibilityDelegateBase) this.delegates.get(view);
            boolean handled;
            if (viewDelegate != null) {
                handled = viewDelegate.performAccessibilityAction(view, action, args);
            } else {
                handled = super.performAccessibilityAction(view, action, args);
            }

            // A true result from the delegate or from super ends the call; otherwise the method
            // returns false.
            if (handled) {
                return true;
            }
            RecyclerState state = innerRecyclerView.getLayoutManager().b.d;
            return false;
        }
        return super.performAccessibilityAction(view, action, args);
    }

    @Override
    public final void sendAccessibilityEvent(View view, int eventType) {
        // Both send callbacks use the per-view-or-super pattern with no RecyclerView gate.
        AccessibilityDelegateBase viewDelegate = (AccessibilityDelegateBase) this.delegates.get(view);
        if (viewDelegate != null) {
            viewDelegate.sendAccessibilityEvent(view, eventType);
        } else {
            super.sendAccessibilityEvent(view, eventType);
        }
    }

    @Override
    public final void sendAccessibilityEventUnchecked(View view, AccessibilityEvent event) {
        AccessibilityDelegateBase viewDelegate = (AccessibilityDelegateBase) this.delegates.get(view);
        if (viewDelegate != null) {
            viewDelegate.sendAccessibilityEventUnchecked(view, event);
        } else {
            super.sendAccessibilityEventUnchecked(view, event);
        }
    }
}
