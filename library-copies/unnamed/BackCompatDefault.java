/*
 * Adds nothing to BackCompatBase; it only gives it a concrete, final subclass.
 */
package unnamed;

public final class BackCompatDefault extends BackCompatBase {
}
