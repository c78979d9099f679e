// Library members and cases moved out of unnamed/ActionTask.java, verbatim; not compiled.
            case 1:
                /**
                 * The menu holder, the item and the owning MenuState arrive through the task's
                 * generic fields, with the owner unwrapped from a MultiTypeWrapper.
                 */
                MenuItemImpl menuItemImpl = (MenuItemImpl) primary;
                MenuCallbackHolder menuCallbackHolder = (MenuCallbackHolder) extra;
                MenuState menuState = (MenuState) ((MultiTypeWrapper) owner).target;
                /**
                 * With no holder there is nothing to close; otherwise closing stays true only
                 * while that menu closes, so MenuState code can tell this close apart.
                 */
                if (menuCallbackHolder != null) {
                    menuState.closing = true;
                    menuCallbackHolder.menu.close(false);
                    menuState.closing = false;
                }
                /**
                 * Only an enabled item that has a submenu gets its action performed.
                 */
                if (menuItemImpl.isEnabled() && menuItemImpl.hasSubMenu()) {
                    ((MenuPopupPresenter) second).performItemAction(menuItemImpl, null, 4);
                    return;
                }
                return;
