/*
 * Moves a shared step index back by one on each click and redraws.
 */
package unnamed;

import android.view.View;

/** Kind 3: the tour's back button, one step back and redraw. */
public final class IndexedClickListener implements View.OnClickListener {
    /**
     * A one-element array, so the change is seen by all code holding the same array.
     */
    public final int[] index;
    public final Runnable render;
    public final int kind;

    public IndexedClickListener(int[] index, Runnable render, int kind, boolean unused) {
        this.index = index;
        this.render = render;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        // At step 0 a click does nothing.
        if (index[0] > 0) {
            index[0]--;
            render.run();
        }
    }
}
