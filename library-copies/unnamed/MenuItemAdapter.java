/*
 * Shows a menu's items as a list while hiding the item the menu reports as checked. syncSelection
 * finds that item's position, and getItem and getCount skip over it. When includeHidden is set,
 * items come from the full list, refreshed first; otherwise they come from the non-action items.
 * notifyDataSetChanged recomputes the hidden position before notifying observers. getView marks
 * group boundaries and binds each row.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.appcompat.view.menu.ListMenuItemView;

import java.util.ArrayList;

public final class MenuItemAdapter extends BaseAdapter {
    public boolean forceShowIcon;
    public final boolean includeHidden;
    public final LayoutInflater inflater;
    public final int itemLayoutRes;
    public final MenuPopupPresenter menu;
    public int checkedIndex = -1;

    public MenuItemAdapter(MenuPopupPresenter menuType, LayoutInflater layoutInflater, boolean z, int itemLayout) {
        this.includeHidden = z;
        this.inflater = layoutInflater;
        this.menu = menuType;
        this.itemLayoutRes = itemLayout;
        syncSelection();
    }

    /**
     * Sets checkedIndex to the checked item's position in the backing list, matched by identity.
     * It becomes -1 when nothing is checked or the item is absent from that list.
     */
    public final void syncSelection() {
        MenuPopupPresenter menu = this.menu;
        MenuItemImpl target = menu.checkedItem;
        if (target != null) {
            menu.refreshItems();
            // The same list that getItem and getCount read.
            ArrayList<MenuItemImpl> items = this.includeHidden ? menu.items : menu.getNonActionItems();
            int i = 0;
            int n = items.size();
            while (i < n) {
                if (items.get(i) == target) {
                    this.checkedIndex = i;
                    return;
                }
                i++;
            }
            // if not found, set to -1
            this.checkedIndex = -1;
        } else {
            this.checkedIndex = -1;
        }
    }

    @Override
    public final MenuItemImpl getItem(int position) {
        ArrayList<MenuItemImpl> items;
        if (this.includeHidden) {
            this.menu.refreshItems();
            items = this.menu.items;
        } else {
            items = this.menu.getNonActionItems();
        }
        int index = position;
        // Positions at or past the hidden item shift down by one. For example, with items A, B, C
        // and B checked (checkedIndex 1), getCount gives 2 and position 1 returns C.
        if (this.checkedIndex >= 0 && index >= this.checkedIndex) {
            index++;
        }
        return items.get(index);
    }

    @Override
    public final int getCount() {
        ArrayList<MenuItemImpl> items;
        if (this.includeHidden) {
            this.menu.refreshItems();
            items = this.menu.items;
        } else {
            items = this.menu.getNonActionItems();
        }
        if (this.checkedIndex < 0) {
            return items.size();
        }
        return items.size() - 1;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = this.inflater.inflate(this.itemLayoutRes, parent, false);
        } else {
            view = convertView;
        }
        int currentGroup = getItem(position).groupId;
        int prevGroup = position - 1;
        // The first row compares against its own group, so it never gets a divider. Later rows get
        // one when the menu enables dividers and their group differs from the row above.
        int prevItemGroupId = prevGroup >= 0 ? getItem(prevGroup).groupId : currentGroup;
        ListMenuItemView itemView = (ListMenuItemView) view;
        boolean dividerAbove = this.menu.isGroupDividerEnabled() && currentGroup != prevItemGroupId;
        itemView.setGroupDividerEnabled(dividerAbove);
        MenuItemView menuView = (MenuItemView) view;
        if (this.forceShowIcon) {
            itemView.setForceShowIcon(true);
        }
        menuView.bind(getItem(position));
        return view;
    }

    @Override
    public final void notifyDataSetChanged() {
        // Recomputing first means observers see a count that already reflects a newly checked or
        // unchecked item.
        syncSelection();
        super.notifyDataSetChanged();
    }
}
