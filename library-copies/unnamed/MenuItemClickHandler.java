/*
 * Handles menu item clicks in one of two modes. Mode 1 wraps the item through the MenuItemWrapper
 * and passes it to another listener. Mode 0 calls the Method held in target on the object held in
 * listener.
 */
package unnamed;

import android.view.MenuItem;

import java.lang.reflect.Method;

public final class MenuItemClickHandler implements MenuItem.OnMenuItemClickListener {

  /**
   * Parameter list of a method that takes a single MenuItem.
   */
  public static final Class[] PARAMETER_TYPES = {MenuItem.class};

  public Object target;
  public Object listener;
  public final int mode;

  public MenuItemClickHandler(MenuItemWrapper target, MenuItem.OnMenuItemClickListener listener) {
    this.mode = 1;
    this.target = target;
    this.listener = listener;
  }

  @Override
  public boolean onMenuItemClick(MenuItem item) {
    switch (this.mode) {
      case 1:
        return ((MenuItem.OnMenuItemClickListener) this.listener)
            .onMenuItemClick(((MenuItemWrapper) this.target).wrapItem(item));
      default:
        Object receiver = this.listener;
        Method method = (Method) this.target;
        try {
          // A boolean result is passed back; any other return type counts as handled.
          if (method.getReturnType() == boolean.class) {
            return (Boolean) method.invoke(receiver, item);
          }
          method.invoke(receiver, item);
          return true;
        } catch (Exception e) {
          // Reflection failures, including exceptions thrown by the method, come back as unchecked
          // exceptions.
          throw new RuntimeException(e);
        }
    }
  }

  public MenuItemClickHandler() {
    // target and listener stay null until they are assigned directly.
    this.mode = 0;
  }
}
