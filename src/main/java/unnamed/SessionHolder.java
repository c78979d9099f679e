package unnamed;

/** Holds the main-screen reference an allow/block button returns to (ButtonClickListener 12). */
public final class SessionHolder {
    public final ActivityRef resume;

    public SessionHolder(ActivityRef resume) {
        this.resume = resume;
    }
}
