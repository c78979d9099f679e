package unnamed;

/** Holds the main-screen reference an allow/block button returns to (ButtonClickListener 12). */
public final class SessionHolder {
    public final ActivityRef activityRef;

    public SessionHolder(ActivityRef activityRef) {
        this.activityRef = activityRef;
    }
}
