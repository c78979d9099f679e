/*
 * Stand-in for the remote blocklist hosts (the https:// URLs of the app's list sources). It serves
 * hosts files over HTTPS on 127.0.0.1 with the self-signed certificate in listserver-key.p12
 * (CN=localhost, SAN localhost and 127.0.0.1, password "changeit"). A run trusts that certificate
 * through the JVM setting
 *   -Djavax.net.ssl.trustStore=stubs/listserver/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit
 * so the app's own HttpsURLConnection download code runs unchanged. The key store path can be set
 * with -Dlistserver.keystore=...
 *
 * From a test: HttpsListServer s = HttpsListServer.start(); s.put("/hosts.txt", "0.0.0.0 ads.example\n");
 * then add a source with s.url("/hosts.txt"). Standalone (after a test-compile):
 *   java -cp target/test-classes listserver.HttpsListServer PORT FILE
 * serves the hosts file FILE as https://localhost:PORT/NAME (a directory DIR instead serves its files).
 */
package listserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class HttpsListServer implements Closeable {
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, Integer> statuses = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private volatile File directory;
    private volatile String onlyPath;

    private HttpsListServer(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts on a free loopback port. */
    public static HttpsListServer start() throws Exception {
        return new HttpsListServer(0);
    }

    public static HttpsListServer start(int port) throws Exception {
        return new HttpsListServer(port);
    }

    /** The server side of TLS with this folder's key store; DnsUpstream uses it too. */
    public static SSLContext serverContext() throws Exception {
        String path = System.getProperty("listserver.keystore", "stubs/listserver/listserver-key.p12");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        // The first provider, as the client gets: Robolectric puts Conscrypt first, and a Conscrypt
        // client stalls in a TLS 1.3 handshake with the JDK's own server engine.
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The https URL of a path on this server, e.g. url("/hosts.txt"). */
    public String url(String path) {
        return "https://localhost:" + port() + path;
    }

    /** Serves body (UTF-8) with status 200 at path. */
    public void put(String path, String body) {
        statuses.remove(path);
        bodies.put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Answers path with this status and no body from now on. */
    public void fail(String path, int status) {
        bodies.remove(path);
        statuses.put(path, status);
    }

    /** How many requests reached path. */
    public int hits(String path) {
        AtomicInteger n = hits.get(path);
        return n == null ? 0 : n.get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
        try {
            Integer status = statuses.get(path);
            byte[] body = bodies.get(path);
            File dir = directory;
            if (status == null && body == null && dir != null) {
                File file = new File(dir, path.substring(1));
                if (!path.contains("..") && file.isFile() && (onlyPath == null || onlyPath.equals(path))) {
                    body = Files.readAllBytes(file.toPath());
                }
            }
            if (status != null || body == null) {
                exchange.sendResponseHeaders(status != null ? status : 404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** java listserver.HttpsListServer PORT FILE-or-DIR: runs until killed. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        File given = new File(args.length > 1 ? args[1] : ".");
        HttpsListServer s = start(port);
        if (given.isFile()) {
            // One hosts file, served at /NAME (read on each request, so edits show on the next sync).
            s.onlyPath = "/" + given.getName();
            s.directory = given.getAbsoluteFile().getParentFile();
            System.out.println("Serving " + given.getAbsolutePath() + " at https://localhost:" + s.port() + "/" + given.getName());
        } else {
            s.directory = given;
            System.out.println("Serving " + given.getAbsolutePath() + " at https://localhost:" + s.port() + "/");
        }
    }
}
