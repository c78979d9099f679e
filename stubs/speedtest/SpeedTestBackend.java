/*
 * Stands in for a LibreSpeed speed-test backend (the public server list at
 * librespeed.org/backend-servers/servers.php and a server's backend/garbage.php, backend/empty.php),
 * which can't be reached here. Serves, over HTTPS on 127.0.0.1 with the self-signed certificate
 * below (CERT_PEM; SAN IP 127.0.0.1 and localhost):
 *   GET  /servers.php              the server list: one entry pointing at this backend (or the
 *                                  list body given to the constructor, e.g. "[]")
 *   GET  /backend/empty.php?r=..   ping: an empty 200
 *   POST /backend/empty.php        upload: reads and discards the body, an empty 200
 *   GET  /backend/garbage.php?ckSize=N&r=..  download: N MiB of random bytes, streamed
 * The app is pointed at it through the "speedtest" preferences: "server_list_url" = listUrl() and
 * "ca_cert" = CERT_PEM or the path of speedtest.crt beside this file, which holds it (see
 * SpeedTestRunner). main() runs it standalone and prints the start's commands that set both.
 */
package speedtest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SpeedTestBackend implements AutoCloseable {

    /** The certificate the app must trust (the "ca_cert" preference). */
    public static final String CERT_PEM =
            "-----BEGIN CERTIFICATE-----\n" +
            "MIIBXDCCAQOgAwIBAgIIfHwkh3TDttcwCgYIKoZIzj0EAwIwFDESMBAGA1UEAxMJ\n" +
            "bG9jYWxob3N0MCAXDTIwMDEwMTEwMDcyMVoYDzIxMjkwNzA4MTAwNzIxWjAUMRIw\n" +
            "EAYDVQQDEwlsb2NhbGhvc3QwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAARPqBN5\n" +
            "pT19Ocu834UPYeZRDMfWk5k3EuA+taD7+Cjxm53G4sgVB1dU4KZMGKwnfwwqZD4P\n" +
            "5vwSjbfTf5Zs2jzZoz0wOzAdBgNVHQ4EFgQU2cgc1j8SvQ2uOBh5uUyJybbXl14w\n" +
            "GgYDVR0RBBMwEYcEfwAAAYIJbG9jYWxob3N0MAoGCCqGSM49BAMCA0cAMEQCIBHC\n" +
            "Y6Uu8glA8spsNZkjrhBLmMfLGft0ywe0I4lJXsocAiA9QrTp1elEF5EONqN2Vp7R\n" +
            "9O4HIrclJbzDmJEMvP1Qkg==\n" +
            "-----END CERTIFICATE-----\n";

    /** PKCS12 key store (password "changeit") holding the certificate and its EC key. */
    private static final String KEYSTORE_P12 =
            "MIIEFgIBAzCCA8AGCSqGSIb3DQEHAaCCA7EEggOtMIIDqTCCATAGCSqGSIb3DQEHAaCCASEEggEd" +
            "MIIBGTCCARUGCyqGSIb3DQEMCgECoIG9MIG6MGYGCSqGSIb3DQEFDTBZMDgGCSqGSIb3DQEFDDAr" +
            "BBQC26NN5eE22qa2UqXW9bslSiU5eQICJxACASAwDAYIKoZIhvcNAgkFADAdBglghkgBZQMEASoE" +
            "EK8hxxC+EgazZL6ILsMBAPQEUOomb4V89QeVhuPlaEEBBe8INAcF/ipXCxQ4WLoWOuA3l3iqfAPK" +
            "LvlRrncWd6e63sLBr3FclhniUiMFg4yJ7FpWvnfGi5hSXDFezuAZMtW1MUYwIQYJKoZIhvcNAQkU" +
            "MRQeEgBzAHAAZQBlAGQAdABlAHMAdDAhBgkqhkiG9w0BCRUxFAQSVGltZSAxNzk3NDE1NjQyMDIy" +
            "MIICcQYJKoZIhvcNAQcGoIICYjCCAl4CAQAwggJXBgkqhkiG9w0BBwEwZgYJKoZIhvcNAQUNMFkw" +
            "OAYJKoZIhvcNAQUMMCsEFBRU6mtI4Hf1WA/wYbo1thcTvGqWAgInEAIBIDAMBggqhkiG9w0CCQUA" +
            "MB0GCWCGSAFlAwQBKgQQUBZBc7+LwFoIELWTuAZBooCCAeCK3r9+/o/ip9bfiZ/RPEhJuDgpnTT5" +
            "jlytZ8CUvRabOQbx9Wu5eZIbt4a9B4k2kqAdh83Uj0GzKoB5TA8vy13Vc6RFQ9oeN7bGEo9KtE4D" +
            "sS8rfxbFL9Mz9Sl8HJXAN4IURnGHlH7b8YfA0nBkmKa2fGo8NyRwPyeKmVdAb0nIwPxbHUQIfzsI" +
            "159M5l1BA/mFwr7tu7ldXfyz95BPiwMSYrw17NkHt/mYTFmRQfMxMwY9kvjaRLscaB7xDAwsyamt" +
            "wVjrRhnzWe1//6d9io9utDmMV4Xhnos2NTYyq/8e8wXPWP1fM125xtW5E0qAQWfvPjOf9rRUcmMH" +
            "ayNkxKUs4WjIyGkG79Z2qiRpnQsG3SsLTpPPwAyrZ/ZcTmwYP2R8tzc5kl5M0lScPVT1NCu80jBZ" +
            "kMnxGl85eixjdDWdfxQxklFEzf8pwaRBM6nsFsRPQXP4P8Usn02oUpsBjIPw+mvqslUvYbkccHQu" +
            "LaCf8jMFA4/AoUUjJFsDyYQOFFcqRnnyxG05Zfu7Q77Fk5myuSsx7I6orBW8jTxEbn3XDsNlvL4r" +
            "SF0y6WcPBhIIEVUuZls47DW0/fYrVHy6tNiPMIs5K/t9gECMEDRoof8hyLZAdRKLA1ny0tPYouoU" +
            "ZXEwTTAxMA0GCWCGSAFlAwQCAQUABCBkZGdAiFr/95SsH06+M4ehtlJU81/9W4rnZY7QBI9mTQQU" +
            "2lEXVmibvG0Y1FGuNqjkJb0k2QsCAicQ";

    private final HttpsServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final String listBody;

    /** Serves a list with one entry that points at this backend. */
    public SpeedTestBackend() throws Exception {
        this(null);
    }

    /** Serves listBody as the server list (null: one entry pointing at this backend). */
    public SpeedTestBackend(String listBody) throws Exception {
        this.listBody = listBody;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new ByteArrayInputStream(Base64.getDecoder().decode(KEYSTORE_P12)), "changeit".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/servers.php", this::list);
        server.createContext("/backend/empty.php", this::empty);
        server.createContext("/backend/garbage.php", this::garbage);
        server.setExecutor(pool);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "https://127.0.0.1:" + port() + "/";
    }

    /** The value for the "server_list_url" preference. */
    public String listUrl() {
        return baseUrl() + "servers.php";
    }

    private void list(HttpExchange ex) throws IOException {
        String body = listBody != null ? listBody
                : "[{\"name\":\"Local stub\",\"server\":\"" + baseUrl()
                + "\",\"dlURL\":\"backend/garbage.php\",\"ulURL\":\"backend/empty.php\",\"pingURL\":\"backend/empty.php\"}]";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void empty(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            byte[] buf = new byte[65536];
            while (in.read(buf) > 0) {
                // upload bytes are discarded
            }
        }
        ex.sendResponseHeaders(200, -1);
        ex.close();
    }

    private void garbage(HttpExchange ex) throws IOException {
        int chunks = 4;
        String query = ex.getRequestURI().getQuery();
        if (query != null) {
            for (String part : query.split("&")) {
                if (part.startsWith("ckSize=")) {
                    try {
                        chunks = Math.max(1, Math.min(1024, Integer.parseInt(part.substring(7))));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        byte[] chunk = new byte[1 << 20];
        new Random().nextBytes(chunk);
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, (long) chunks << 20);
        try (OutputStream out = ex.getResponseBody()) {
            for (int i = 0; i < chunks; i++) {
                out.write(chunk);
            }
        } catch (IOException ignored) {
            // the client stops reading at its deadline
        }
    }

    @Override
    public void close() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        SpeedTestBackend backend = new SpeedTestBackend();
        // The lines to type into the start (README "Start"); speedtest.crt holds CERT_PEM.
        System.out.println("pref speedtest server_list_url " + backend.listUrl());
        System.out.println("pref speedtest ca_cert stubs/speedtest/speedtest.crt");
        Thread.currentThread().join();
    }
}
