package unnamed;

/** Holds a {@link Session} together with its configuration. */
public final class ControllerHolder {
    public final SessionConfig config;
    /**
     * Not final and not set by the constructor, so it stays null until assigned.
     */
    public Session session;

    public ControllerHolder(SessionConfig config) {
        this.config = config;
    }
}
