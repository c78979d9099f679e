/*
 * Runs a network speed test. The server list is fetched and parsed into at most six HTTPS servers.
 * All candidates are pinged in parallel on the shared executor, and the fastest is kept. Eight
 * more pings give the median ping and the jitter. Timed download and upload phases follow, with
 * worker tasks adding bytes to a shared counter that a sampling loop turns into Mbps. Progress and
 * the final result are posted to the activity's main handler. Stage numbers 1 to 4 mark listing,
 * pinging, download and upload. cancel can stop any phase through the cancelled flag, call
 * cancellation and thread interruption.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.dorsaza.dns.psbdx.ui.NetworkAnalyzerActivity;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs a speed test: picks the server that answers fastest, then measures
 * ping, jitter, download and upload, reporting through callbacks posted to
 * the main thread.
 */
public final class SpeedTestRunner {

  /**
   * Sampling period of the byte counter during a throughput phase.
   */
  private static final long CHECK_INTERVAL_MS = 250;
  /**
   * Minimum span after the first sample before the final throughput rate starts counting.
   */
  private static final long WINDOW_MS = 1500;
  private static final long PING_SAMPLES = 8;

  /**
   * The public server list. The "speedtest" preferences may point the test elsewhere:
   * "server_list_url" replaces this address and "ca_cert" (a PEM certificate, or the path of one)
   * is then the only certificate authority trusted, e.g. for a local test backend.
   */
  public static final String SERVER_LIST_URL = "https://librespeed.org/backend-servers/servers.php";

  /**
   * Used for every request, so cancel can stop all of them through its dispatcher.
   */
  public final OkHttpClient client;

  public final String serverListUrl;

  public final ExecutorService executor;

  /**
   * Checked between steps by throwIfCancelled; volatile because cancel runs on another thread.
   */
  public volatile boolean cancelled;

  /** The thread running the test, interrupted on cancel. */
  public volatile Thread workerThread;

  public SpeedTestRunner(Context context) {
    SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("speedtest", Context.MODE_PRIVATE);
    serverListUrl = prefs.getString("server_list_url", SERVER_LIST_URL);
    OkHttpClient.Builder builder = new OkHttpClient.Builder();
    TimeUnit unit = TimeUnit.SECONDS;
    builder.connectTimeout(5L, unit);
    builder.readTimeout(10L, unit);
    builder.writeTimeout(10L, unit);
    // Connection failures are not retried, so a dead server fails within the timeouts.
    builder.retryOnConnectionFailure(false);
    String caCert = prefs.getString("ca_cert", null);
    if (caCert != null && !caCert.isEmpty()) {
      // A configured certificate replaces the default trust roots for every request.
      X509TrustManager trust = trustOnly(caCert);
      try {
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[] {trust}, null);
        builder.sslSocketFactory(tls.getSocketFactory(), trust);
      } catch (GeneralSecurityException e) {
        throw new IllegalStateException(e);
      }
    }
    client = builder.build();
    executor = Executors.newCachedThreadPool();
  }

  /** A trust manager that accepts only chains issued by the given PEM certificate (text or file path). */
  private static X509TrustManager trustOnly(String pemOrPath) {
    // Text starting with "-----BEGIN" is parsed as the certificate itself; anything else is opened
    // as a file path. Any failure here stops the constructor with an IllegalStateException.
    try (InputStream in = pemOrPath.startsWith("-----BEGIN")
        ? new ByteArrayInputStream(pemOrPath.getBytes(StandardCharsets.US_ASCII))
        : new FileInputStream(pemOrPath)) {
      Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(in);
      KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
      store.load(null, null);
      store.setCertificateEntry("speedtest", cert);
      TrustManagerFactory factory =
          TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      factory.init(store);
      return (X509TrustManager) factory.getTrustManagers()[0];
    } catch (IOException | GeneralSecurityException e) {
      throw new IllegalStateException("speed test certificate: " + e.getMessage(), e);
    }
  }

  public void cancel() {
    cancelled = true;
    // Cancels every queued and running call of the client.
    client.dispatcher().cancelAll();
    // shutdownNow interrupts running tasks, and the executor then takes no new ones, so a
    // cancelled runner cannot run another test.
    executor.shutdownNow();
    Thread thread = workerThread;
    if (thread != null) thread.interrupt();
  }

  public static void run(SpeedTestRunner runner, SpeedTest ui)
      throws IOException, InterruptedException, ExecutionException {
    NetworkAnalyzerActivity activity = (NetworkAnalyzerActivity) ui.activity;
    SpeedTestResult result = new SpeedTestResult();
    result.server = "";
    ui.reportStage(1, result.server);

    List<SpeedTestServer> servers = runner.discover();
    // A null list means the body was not valid JSON, and the failure has already been reported.
    if (servers == null) {
      return;
    }
    runner.throwIfCancelled();

    if (servers.isEmpty()) {
      Check.fail("no speed test server answered");
      return;
    }

    // Ping every candidate at once and keep the fastest.
    ui.reportStage(2, "");
    List<Future<?>> pings = new ArrayList<>();
    for (SpeedTestServer server : servers) {
      pings.add(runner.executor.submit(new ServerPingTask(runner, server)));
    }
    double bestPing = Double.MAX_VALUE;
    SpeedTestServer best = null;
    for (int i = 0; i < servers.size(); i++) {
      // Blocks until each ping task finishes. A negative result marks a failed server, and the
      // strict comparison keeps the earlier server on a tie.
      double ping = (Double) pings.get(i).get();
      if (ping >= 0 && ping < bestPing) {
        best = servers.get(i);
        bestPing = ping;
      }
    }
    runner.throwIfCancelled();

    if (best == null) {
      Check.fail("no speed test server answered");
      return;
    }

    result.server = best.name;
    ui.reportStage(2, result.server);

    List<Double> samples = new ArrayList<>();
    // Failed pings are skipped, so between zero and eight samples are gathered.
    for (int i = 0; i < PING_SAMPLES; i++) {
      runner.throwIfCancelled();
      double ping = runner.measurePing(best);
      if (ping >= 0) {
        samples.add(ping);
        activity.mainHandler.post(new ProgressUpdate(ui, ping, 2));
      }
    }
    if (samples.isEmpty()) {
      Check.fail("the server stopped answering");
      return;
    }
    result.ping = median(samples);
    result.jitter = jitter(samples);

    ui.reportStage(3, result.server);
    // Download runs 4 workers for 8 s; upload runs 3 workers for 7 s.
    result.download = runner.measure(best, true, 3, ui);
    runner.throwIfCancelled();

    ui.reportStage(4, result.server);
    result.upload = runner.measure(best, false, 4, ui);
    runner.throwIfCancelled();

    // Posted only after all four stages finish without cancellation.
    activity.mainHandler.post(new BackgroundTask(ui, 1, result));
  }

  public void throwIfCancelled() {
    // The exception is unchecked, so it leaves run and the sampling loops without being declared.
    if (cancelled) throw new CancelledException();
  }

  /**
   * Fetches the public server list and keeps up to six usable HTTPS servers.
   *
   * @return the servers, or null if the list could not be parsed
   */
  private List<SpeedTestServer> discover() throws IOException {
    Request.Builder builder = new Request.Builder();
    builder.url(serverListUrl);
    builder.addHeader("User-Agent", "DorsaZa-SpeedTest");
    Request request = builder.build();
    String body;
    try (Response list = client.newCall(request).execute()) {
      int code = list.code();
      // A non-2xx status or a missing body is an IOException for the caller; only unreadable JSON
      // returns null.
      if (code < 200 || code >= 300 || list.body() == null) {
        throw new IOException("server list: HTTP " + code);
      }
      body = list.body().string();
    }
    List<SpeedTestServer> found = new ArrayList<>();
    try {
      JSONArray entries = new JSONArray(body);
      for (int i = 0; i < entries.length() && found.size() < 6; i++) {
        JSONObject entry = entries.optJSONObject(i);
        if (entry == null) continue;
        String base = entry.optString("server", "");
        if (base.startsWith("//")) base = "https:" + base;
        // Only HTTPS servers are used; an entry that cannot be used is skipped.
        if (base.startsWith("https://")) {
          if (!base.endsWith("/")) base = base + "/";
          HttpUrl server = null;
          try {
            server = HttpUrl.get(base);
          } catch (IllegalArgumentException ignored) {
          }
          if (server != null) {
            HttpUrl download = server.resolve(entry.optString("dlURL", "backend/garbage.php"));
            HttpUrl upload = server.resolve(entry.optString("ulURL", "backend/empty.php"));
            HttpUrl ping = server.resolve(entry.optString("pingURL", "backend/empty.php"));
            if (download != null && upload != null && ping != null) {
              found.add(new SpeedTestServer(
                  entry.optString("name", server.host()), download, upload, ping));
            }
          }
        }
      }
    } catch (JSONException e) {
      Check.fail("the server list could not be read");
      return null;
    }
    return found;
  }

  /**
   * Runs parallel download or upload workers until the deadline and cancels
   * their calls afterwards.
   *
   * @return the speed reported by {@link #measureThroughput}
   */
  private double measure(
      SpeedTestServer server, boolean download, int step, SpeedTest ui)
      throws InterruptedException {
    long timeout = download ? 8000 : 7000;
    long deadline = SystemClock.elapsedRealtime() + timeout;
    AtomicLong counter = new AtomicLong();
    // Workers share this synchronized list of calls in flight, so the calls still open at the
    // deadline can be cancelled.
    List<Call> busy = Collections.synchronizedList(new ArrayList<>());
    int workers = download ? 4 : 3;
    for (int i = 0; i < workers; i++) {
      // The argument order picks the download or the upload form of the worker.
      SpeedTestWorker worker = download
          ? new SpeedTestWorker(this, deadline, server, busy, counter)
          : new SpeedTestWorker(this, deadline, counter, server, busy);
      executor.execute(worker);
    }
    double mbps = measureThroughput(counter, deadline, timeout, step, ui);
    // A snapshot is iterated, so workers changing the list cannot disturb the loop.
    List<Call> calls = new ArrayList<>(busy);
    for (Call call : calls) call.cancel();
    return mbps;
  }

  /**
   * Samples the byte counter every 250 ms until the deadline and posts the
   * rate over the last five samples. The returned rate runs from the first
   * sample at least 1.5 s into the run (or the first sample, if none is) to
   * the last one.
   */
  public double measureThroughput(
      AtomicLong counter,
      long deadline,
      long timeout,
      int step,
      SpeedTest ui)
      throws InterruptedException {
    // Sample times are measured from the start of the phase, deadline minus timeout.
    long start = deadline - timeout;
    List<long[]> samples = new ArrayList<>();
    while (SystemClock.elapsedRealtime() < deadline) {
      Thread.sleep(CHECK_INTERVAL_MS);
      throwIfCancelled();
      long[] now =
          {SystemClock.elapsedRealtime() - start, counter.get()};
      samples.add(now);

      // The live rate spans the last five samples (four intervals, about one second). At the sixth
      // sample, index 5, it is measured from index 1.
      long[] recent = samples.get(Math.max(0, samples.size() - 5));
      double mbps = AppUtils.toMbps(
          now[1] - recent[1], now[0] - recent[0]);
      ((NetworkAnalyzerActivity) ui.activity).mainHandler.post(new ProgressUpdate(ui, mbps, step));
    }

    long[] times = new long[samples.size()];
    long[] counts = new long[samples.size()];
    for (int i = 0; i < times.length; i++) {
      times[i] = samples.get(i)[0];
      counts[i] = samples.get(i)[1];
    }
    // Fewer than two samples give a rate of 0. Otherwise base starts at 0 and is moved to the
    // first sample, other than the last, at least WINDOW_MS after the first sample.
    int base = times.length >= 2 ? 0 : -1;
    for (int i = 0; i < times.length - 1; i++) {
      // With samples at about 250, 500, …, 8000 ms, the first is at 250, so base becomes index 6
      // at 1750 ms. The rate then runs from 1750 ms to the last sample.
      if (times[i] - times[0] >= WINDOW_MS) {
        base = i;
        break;
      }
    }

    return base < 0
        ? 0
        : AppUtils.toMbps(
            counts[counts.length - 1] - counts[base], times[times.length - 1] - times[base]);
  }

  private static double median(List<Double> samples) {
    if (samples.isEmpty()) return 0;
    List<Double> sorted = new ArrayList<>(samples);
    Collections.sort(sorted);
    int middle = sorted.size() / 2;
    // For samples 3, 1, 2, 4 the sorted list is 1, 2, 3, 4, middle is 2, and the median is (2 + 3)
    // / 2 = 2.5.
    return sorted.size() % 2 == 1 ? sorted.get(middle) : (sorted.get(middle - 1) + sorted.get(middle)) / 2;
  }

  /** The mean difference between consecutive samples. */
  private static double jitter(List<Double> samples) {
    if (samples.size() < 2) return 0;
    double sum = 0;
    for (int i = 1; i < samples.size(); i++) {
      // For samples 10, 14, 11 the differences are 4 and 3, so the jitter is 7 / 2 = 3.5.
      sum += Math.abs(samples.get(i) - samples.get(i - 1));
    }
    return sum / (samples.size() - 1);
  }

  /**
   * Times one GET of the server's ping endpoint.
   *
   * @return the round trip in milliseconds, or -1 on failure
   */
  public double measurePing(SpeedTestServer server) {
    payload:
    {
      HttpUrl.Builder builder = server.pingUrl.newBuilder();
      // A random query value gives each request a distinct URL, so a cached response cannot be
      // reused.
      builder.addQueryParameter("r", String.valueOf(Math.random()));
      HttpUrl url = builder.build();
      Headers.Builder headersBuilder = new Headers.Builder();
      headersBuilder.add("User-Agent", "DorsaZa-SpeedTest");
      Headers headers = headersBuilder.build();
      Request request = new Request.Builder().url(url).headers(headers).build();
      long started = SystemClock.elapsedRealtimeNanos();
      try (Response response = client.newCall(request).execute()) {
        int code = response.code();
        // A non-2xx status or an IOException leaves the block, and the method returns -1.
        if (code < 200 || code >= 300) break payload;
        // The body is read before the clock stops, so the time covers the full response.
        if (response.body() != null) response.body().bytes();
        long finished = SystemClock.elapsedRealtimeNanos();
        return (finished - started) / 1_000_000d;
      } catch (IOException ignored) {
        break payload;
      }
    }
    return -1;
  }
}
