/*
 * Forwards an action provider's visibility change to a menu. When a presenter is attached, the
 * menu of the presenter's target item is marked stale and told its items changed. Without a
 * presenter, the event is dropped.
 */
package unnamed;

import android.view.ActionProvider;

public final class ActionProviderVisibilityListener implements ActionProvider.VisibilityListener {
    public MultiTypeWrapper presenter;

    public final ActionProvider actionProvider;

    public ActionProviderVisibilityListener(MenuItemWrapper menuItemWrapper,
                                     ActionProvider actionProvider) {
        this.actionProvider = actionProvider;
    }

    @Override
    public final void onActionProviderVisibilityChanged(boolean z) {
        MultiTypeWrapper callback = this.presenter;
        if (callback != null) {
            MenuPopupPresenter menuPresenter = ((MenuItemImpl) callback.target).menu;
            menuPresenter.itemsStale = true;
            menuPresenter.onItemsChanged(true);
        }
    }
}
