package unnamed;

/**
 * Posted (SwitchRunnable 16) after a source or rule switch was saved, so the main screen reloads
 * its lists.
 */
public final class ListChangeCallback {
    public final SourceToggleListener parent;

    public ListChangeCallback(SourceToggleListener parent) {
        this.parent = parent;
    }
}
