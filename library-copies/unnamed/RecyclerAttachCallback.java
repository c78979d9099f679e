/*
 * Abstract callback whose single method receives a RecyclerView to attach to.
 */
package unnamed;

import androidx.recyclerview.widget.RecyclerView;

public abstract class RecyclerAttachCallback {
    public abstract void attach(final RecyclerView recyclerView);
}
