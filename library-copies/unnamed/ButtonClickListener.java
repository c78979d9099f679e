// Library members and cases moved out of unnamed/ButtonClickListener.java, verbatim; not compiled.
    /** Navigation click of a menu delegate: reports a prepared menu item to its window callback. */
    public ButtonClickListener(MenuDelegate delegate) {
        // Fixed at 11 so that onClick routes to onClick_openOverflowPopup, with the item built
        // below as its payload.
        this.actionId = 11;
        this.target   = delegate;
        Context context    = delegate.toolbar.getContext();
        CharSequence title = delegate.title;
        DialogParams item = new DialogParams();
        item.numericModifiers    = 4096;
        item.alphabeticModifiers = 4096;
        item.iconTintList        = null;
        item.iconTintMode        = null;
        item.hasIconTint         = false;
        item.hasIconTintMode     = false;
        item.flags               = 16;
        item.context             = context;
        item.title               = title;
        this.payload  = item;
    }
    /** Navigation click handler — reports the menu item to the Window.Callback once the menu is prepared. */
    private static void onClick_openOverflowPopup(MenuDelegate delegate, DialogParams p) {
        Window.Callback callback = delegate.windowCallback;
        // Clicks before the menu is prepared, or with no callback, are ignored.
        if (callback != null && delegate.menuPrepared) {
            callback.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, p);
        }
    }


    // The onClick case that reached onClick_openOverflowPopup, moved out of the app file's switch:
            /* 11: */ case 11: onClick_openOverflowPopup((MenuDelegate) target, (DialogParams) payload); break;
