package unnamed;

/** One radio button of the proxy setup screen: its app (null for the custom entry) and its view id. */
public final class AppOption {
    public final ProxyApp proxyApp;
    public final int radioId;

    public AppOption(ProxyApp proxyApp, int radioId) {
        this.proxyApp = proxyApp;
        this.radioId = radioId;
    }
}
