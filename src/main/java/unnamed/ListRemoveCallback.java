package unnamed;

/**
 * Posted (SwitchRunnable 17) after a remote source was deleted, so the main screen reloads its
 * lists.
 */
public final class ListRemoveCallback {
    public final SourceClickListener parent;

    public ListRemoveCallback(SourceClickListener parent) {
        this.parent = parent;
    }
}
