/*
 * Callbacks for page selection, scroll-state changes, and scroll progress as a position plus a
 * fractional offset.
 */
package unnamed;

public interface PageChangeListener {
    void onPageSelected(int position);

    void onPageScrollStateChanged(int state);

    void onPageScrolled(int position, float positionOffset);
}
