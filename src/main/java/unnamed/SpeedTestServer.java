package unnamed;

import okhttp3.HttpUrl;

/** One usable entry of the speed-test server list with its download, upload and ping endpoints. */
public final class SpeedTestServer {
    public final String name;
    public final HttpUrl downloadUrl;
    public final HttpUrl uploadUrl;
    public final HttpUrl pingUrl;

    public SpeedTestServer(String name, HttpUrl downloadUrl, HttpUrl uploadUrl, HttpUrl pingUrl) {
        this.name = name;
        this.downloadUrl = downloadUrl;
        this.uploadUrl = uploadUrl;
        this.pingUrl = pingUrl;
    }
}
