/*
 * Abstract class with no members of its own; everything comes from AppUtils.
 */
package unnamed;

public abstract class FontFamilyBase extends AppUtils {
}
