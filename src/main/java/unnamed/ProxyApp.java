package unnamed;

/**
 * A known local proxy app: its name, the package names it ships under (first is the main one),
 * the SOCKS5 port it listens on by default and the string resource of its setup hint.
 */
public final class ProxyApp {
    public final String label;
    public final String[] packageNames;
    public final int defaultPort;
    public final int hint;

    public ProxyApp(String label, String[] packageNames, int defaultPort, int hint) {
        this.label = label;
        this.packageNames = packageNames;
        this.defaultPort = defaultPort;
        this.hint = hint;
    }
}
