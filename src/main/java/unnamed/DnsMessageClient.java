/*
 * Sends DNS wire-format queries as HTTPS POSTs of type application/dns-message through OkHttp.
 * newDefaultConfig supplies a client builder with short timeouts and no redirect following.
 * postDnsMessage posts the first len bytes of a query buffer and returns the answer bytes with the
 * final request URL. It fails with IOException on a non-200 status, a missing body or an answer
 * over 65536 bytes.
 */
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
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.protocols(Arrays.asList(Protocol.HTTP_2, Protocol.HTTP_1_1));
        TimeUnit ms = TimeUnit.MILLISECONDS;
        // Connect, read and write each get 5 seconds, while callTimeout caps the whole call at 10
        // seconds.
        builder.connectTimeout(5000L, ms);
        builder.readTimeout(5000L, ms);
        builder.writeTimeout(5000L, ms);
        builder.callTimeout(10000L, ms);
        // With redirects off, a 3xx reply reaches postDnsMessage and is rejected as non-200.
        builder.followRedirects(false);
        builder.followSslRedirects(false);
        builder.retryOnConnectionFailure(true);
        return builder;
    }

    public static MultiTypeWrapper postDnsMessage(OkHttpClient client, String url, byte[] body, int len) throws IOException {
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.addHeader("Accept", "application/dns-message");
        builder.addHeader("User-Agent", "LocalDNS-Resolver/1.0");
        // Only body[0, len) is sent, so the caller may pass a larger reusable buffer.
        builder.post(RequestBody.create(body, DNS_MESSAGE_TYPE, 0, len));
        Request req = builder.build();
        Response resp = client.newCall(req).execute();
        int code = resp.code();
        MultiTypeWrapper result;
        try {
            String requestUrl = resp.request().url().toString();
            if (code != 200) throw new IOException("HTTP " + code + " " + resp.message() + " (" + requestUrl + ")");
            ResponseBody responseBody = resp.body();
            if (responseBody == null) throw new IOException("Empty answer (" + requestUrl + ")");
            // contentLength is -1 when unknown and so passes this check; the length actually read
            // is checked again below.
            long contentLength = responseBody.contentLength();
            if (contentLength > 65536L) throw new IOException("Answer too large (" + contentLength + " bytes)");
            byte[] bytes = responseBody.bytes();
            if (bytes.length > 65536) throw new IOException("Answer too large (" + bytes.length + " bytes)");
            result = new MultiTypeWrapper(requestUrl, bytes);
        } catch (Throwable e) {
            try {
                resp.close();
            } catch (Throwable e2) {
                e.addSuppressed(e2);
            }
            throw e;
        }
        resp.close();
        return result;
    }
}
