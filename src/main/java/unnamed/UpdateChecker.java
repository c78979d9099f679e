package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Helpers of the update check (BackgroundTask default); running keeps it to one at a time. */
public final class UpdateChecker {
    public static final AtomicBoolean running = new AtomicBoolean();

    public static String readStream(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = stream.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    /** The profile in the JSON body, or null when the body is not JSON. */
    public static ServerProfile parse(String body) {
        try {
            JSONObject json = new JSONObject(body);
            return new ServerProfile(json.optInt("version_code", 0), json.optString("version_name", ""),
                    json.optString("download_url", ""), json.optString("changelog", ""));
        } catch (Exception e) {
            return null;
        }
    }
}
