/*
 * Mutable fields for layout sizes, a completion flag and a LayoutNode head and tail.
 */
package unnamed;

public final class LayoutState {

    public int remaining;
    public boolean isComplete;
    public int maxSize;
    public int minSize;

    public int length;

    public int windowSize;

    public LayoutNode head;
    public LayoutNode tail;
}
