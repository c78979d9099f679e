package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public abstract class DnsMessageClient {
    public static final Snapshot DNS_MESSAGE_TYPE;

    /**
     * Prefers HTTP/2 and falls back to HTTP/1.1. With this fixed list, every protocol check below
     * passes.
     */
    public static ClientBuilder newDefaultConfig() {
        ClientBuilder c = new ClientBuilder();
        Protocol[] protocols = { Protocol.HTTP_2, Protocol.HTTP_1_1 };
        List p = Arrays.asList(protocols);
        ArrayList protocolsList = new ArrayList(p);
        if (!protocolsList.contains(Protocol.H2_PRIOR_KNOWLEDGE) && !protocolsList.contains(Protocol.HTTP_1_1)) {
            Check.fail(protocolsList, "protocols must contain h2_prior_knowledge or http/1.1: ");
            return null;
        }
        if (protocolsList.contains(Protocol.H2_PRIOR_KNOWLEDGE) && protocolsList.size() > 1) {
            Check.fail(protocolsList, "protocols containing h2_prior_knowledge cannot use other protocols: ");
            return null;
        }
        if (protocolsList.contains(Protocol.HTTP_1_0)) {
            Check.fail(protocolsList, "protocols must not contain http/1.0: ");
            return null;
        }
        if (protocolsList.contains(null)) {
            Check.warn("protocols must not contain null");
            return null;
        }
        protocolsList.remove(Protocol.SPDY_3);
        protocolsList.equals(c.protocols);
        List protocolsList2 = Collections.unmodifiableList(protocolsList);
        c.protocols = protocolsList2;
        TimeUnit ms = TimeUnit.MILLISECONDS;
        // Connect, read and write are each capped at 5 s. The whole call is capped at 10 s.
        c.connectTimeout = Util.toDuration(5000L, ms);
        c.readTimeout = Util.toDuration(5000L, ms);
        c.writeTimeout = Util.toDuration(5000L, ms);
        c.callTimeout = Util.toDuration(10000L, ms);
        // Redirects are not followed, so a DNS answer only ever comes from the URL that was asked.
        c.followRedirects = false;
        c.followSslRedirects = false;
        c.retryOnFailure = true;
        return c;
    }

    /**
     * Sends the first len bytes of body as a DNS-over-HTTPS POST. Any status other than 200 throws
     * IOException.
     */
    public static MultiTypeWrapper postDnsMessage(HttpClient client, String url, byte[] body, int len) throws IOException {
        RequestBuilder b = new RequestBuilder();
        b.url(url);
        b.headers.addHeader("Accept", "application/dns-message");
        b.headers.addHeader("User-Agent", "LocalDNS-Resolver/1.0");
        // Rejects a len larger than body.length before the request is built.
        Util.checkOffsetAndCount(body.length, 0L, len);
        b.method("POST", new ByteArrayRequestBody(DNS_MESSAGE_TYPE, len, body));
        Request req = b.build();
        FailureHandler call = new FailureHandler(client, req);
        HttpResponse resp = call.execute();
        int code = resp.code;
        MultiTypeWrapper multiTypeWrapper;
        try {
            String requestUrl = resp.request.url;
            if (code != 200) throw new IOException("HTTP " + code + " " + resp.message + " (" + requestUrl + ")");
            ResponseBody rb = resp.body;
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

    static {
        Pattern pattern = Snapshot.pattern;
        DNS_MESSAGE_TYPE = AppUtils2.mediaType("application/dns-message");
    }
}
