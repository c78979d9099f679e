package unnamed;

/** The domain an allow/block button acts on (ButtonClickListener 12). */
public final class DomainDecision {
    public final String domain;

    public DomainDecision(String domain) {
        this.domain = domain;
    }
}
