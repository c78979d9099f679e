package unnamed;

/** A proxy subscription: a named https URL kept to hand to a proxy app. */
public final class ProxySubscription {
    public final String id;
    public final String name;
    public final String url;
    public final long createdAt;

    public ProxySubscription(String id, String name, String url, long createdAt) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.createdAt = createdAt;
    }
}
