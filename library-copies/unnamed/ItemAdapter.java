/*
 * Abstract list adapter: subclasses create and bind view holders and report the item count, while
 * notifyDataSetChanged passes a change signal to the shared observers.
 */
package unnamed;

import android.view.ViewGroup;

public abstract class ItemAdapter {

    public final AdapterObservable observers = new AdapterObservable();
    public final int stateRestorePolicy;

    public ItemAdapter() {
        // Every instance gets policy 1, because no constructor sets another value.
        stateRestorePolicy = 1;
    }

    public abstract ViewHolder onCreateViewHolder(ViewGroup parent);

    public abstract void onBindViewHolder(ViewHolder holder, int position);

    public abstract int getItemCount();

    public final void notifyDataSetChanged() {
        AdapterObservable dataObservers = this.observers;
        dataObservers.notifyChanged();
    }
}
