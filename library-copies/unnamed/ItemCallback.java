/*
 * Tests list items through accepts and gets item-change notices with a flag.
 */
package unnamed;

public interface ItemCallback {
    void onItemChanged(ListItemModel item, boolean z);

    boolean accepts(ListItemModel item);
}
