/*
 * Holds one public, mutable reference to a LayoutEntry named owner.
 */
package unnamed;

public final class LayoutHolder {

   public LayoutEntry owner;
}
