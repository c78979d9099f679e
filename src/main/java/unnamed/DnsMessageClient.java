package unnamed;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class DnsMessageClient {
    public static final MediaType DNS_MESSAGE_TYPE = MediaType.get("application/dns-message");

    /**
     * Prefers HTTP/2 and falls back to HTTP/1.1.
     */
    public static OkHttpClient.Builder newDefaultConfig() {
        OkHttpClient.Builder c = new OkHttpClient.Builder();
        c.protocols(Arrays.asList(Protocol.HTTP_2, Protocol.HTTP_1_1));
        TimeUnit ms = TimeUnit.MILLISECONDS;
        // Connect, read and write are each capped at 5 s. The whole call is capped at 10 s.
        c.connectTimeout(5000L, ms);
        c.readTimeout(5000L, ms);
        c.writeTimeout(5000L, ms);
        c.callTimeout(10000L, ms);
        // Redirects are not followed, so a DNS answer only ever comes from the URL that was asked.
        c.followRedirects(false);
        c.followSslRedirects(false);
        c.retryOnConnectionFailure(true);
        return c;
    }

    /**
     * Sends the first len bytes of body as a DNS-over-HTTPS POST. Any status other than 200 throws
     * IOException.
     */
    public static MultiTypeWrapper postDnsMessage(OkHttpClient client, String url, byte[] body, int len) throws IOException {
        Request.Builder b = new Request.Builder();
        b.url(url);
        b.addHeader("Accept", "application/dns-message");
        b.addHeader("User-Agent", "LocalDNS-Resolver/1.0");
        // Rejects a len larger than body.length before the request is built.
        b.post(RequestBody.create(body, DNS_MESSAGE_TYPE, 0, len));
        Request req = b.build();
        Response resp = client.newCall(req).execute();
        int code = resp.code();
        MultiTypeWrapper multiTypeWrapper;
        try {
            String requestUrl = resp.request().url().toString();
            if (code != 200) throw new IOException("HTTP " + code + " " + resp.message() + " (" + requestUrl + ")");
            ResponseBody rb = resp.body();
            if (rb == null) throw new IOException("Empty answer (" + requestUrl + ")");
            long cl = rb.contentLength();
            // The declared length is checked first so an oversized answer is refused before it is
            // read. An unknown length passes here, so the size is checked again after reading.
            if (cl > 65536L) throw new IOException("Answer too large (" + cl + " bytes)");
            byte[] bytes = rb.bytes();
            if (bytes.length > 65536) throw new IOException("Answer too large (" + bytes.length + " bytes)");
            multiTypeWrapper = new MultiTypeWrapper(requestUrl, bytes);
        } catch (Throwable e) {
            try {
                resp.close();
            } catch (Throwable e2) {
                // If close also fails, that failure is attached to the first exception so it is
                // not lost.
                e.addSuppressed(e2);
            }
            throw e;
        }
        resp.close();
        return multiTypeWrapper;
    }
}
