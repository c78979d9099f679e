/*
 * Nested-scroll callback that can also lay out a child within a parent.
 */
package unnamed;

import android.view.ViewGroup;

public interface ViewLayout extends NestedScrollCallback {

    void layoutChild(ViewGroup parent, int child, int layoutDirection, int usedX, int usedY, int usedHeight, int[] offsets);

}
