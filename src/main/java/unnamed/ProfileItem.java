package unnamed;

/** A server profile row: id, display name, type badge text and the host and port it points to. */
public final class ProfileItem {
    public final String id;
    public final String name;
    public final String type;
    public final String host;
    public final int port;

    public ProfileItem(String id, String name, String type, String host, int port) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.host = host;
        this.port = port;
    }
}
