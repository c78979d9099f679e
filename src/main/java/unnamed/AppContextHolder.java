package unnamed;

public final class AppContextHolder {

    // Web shield role: the application context, whether unencrypted transport is bypassed
    // (no inspection), and the hosts allowed for this session from the warning page.
    public android.content.Context appContext;
    public boolean bypass;
    public final java.util.Set sessionAllowedHosts = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public AppContextHolder(android.content.Context appContext, boolean bypass) {
        this.appContext = appContext;
        this.bypass = bypass;
    }

    // Connection check role: whether DNS answered, the upstream that was asked, and the log of
    // the attempt that the failure dialog shows and copies.
    public boolean success;
    public Object serverLabel;
    public Object errorLog;

    public AppContextHolder(boolean success, Object serverLabel, Object errorLog) {
        this.success = success;
        this.serverLabel = serverLabel;
        this.errorLog = errorLog;
    }
}
