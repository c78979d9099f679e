package unnamed;

/** The update server's answer: the newest version and where to get it. */
public final class ServerProfile {
    public final int versionCode;
    public final String versionName;
    public final String url;
    public final String notes;

    public ServerProfile(int versionCode, String versionName, String url, String notes) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.url = url;
        this.notes = notes;
    }
}
