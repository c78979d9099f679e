package unnamed;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One load loop that repeats requests until the runner is cancelled or elapsedRealtime reaches
 * deadline. Mode 1 uploads and mode 0 downloads.
 */
public final class SpeedTestWorker implements Runnable {
    public final long deadline;
    public final List calls;
    public final AtomicLong bytesTransferred;

    public final int mode;
    public final SpeedServer callHolder;
    public final SpeedTestRunner client;

    /**
     * The two constructors differ only in argument order. An AtomicLong in third place selects
     * upload (mode 1), and in last place selects download (mode 0).
     */
    public SpeedTestWorker(final SpeedTestRunner client, final long deadline, final AtomicLong bytesTransferred, final SpeedServer callHolder, final List calls) {
        this.mode = 1;
        this.client = client;
        this.deadline = deadline;
        this.bytesTransferred = bytesTransferred;
        this.callHolder = callHolder;
        this.calls = calls;
    }

    public SpeedTestWorker(final SpeedTestRunner client, final long deadline, final SpeedServer callHolder, final List calls, final AtomicLong bytesTransferred) {
        this.mode = 0;
        this.client = client;
        this.deadline = deadline;
        this.callHolder = callHolder;
        this.calls = calls;
        this.bytesTransferred = bytesTransferred;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 1: {
                // One 32 KiB random buffer is filled once and reused as every request body.
                final byte[] array = new byte[32768];
                new Random().nextBytes(array);
                while (!this.client.cancelled && SystemClock.elapsedRealtime() < this.deadline) {
                    final UploadBody body = new UploadBody(this, array);
                    final HttpClient httpClient = this.client.client;
                    final RequestBuilder builder = new RequestBuilder();
                    builder.url = this.callHolder.uploadUrl;
                    builder.method("POST", body);
                    builder.headers.addHeader("User-Agent", "DorsaZa-SpeedTest");
                    final HttpRequest request = builder.build();
                    final FailureHandler call = new FailureHandler(httpClient, request);
                    // Every call is added to calls before it runs, and the list only grows here.
                    this.calls.add(call);
                    try {
                        final HttpResponse httpResponse = call.execute();
                        // The body is consumed and then the response is closed. If consuming
                        // throws, a failing close is attached as suppressed and the original is
                        // rethrown.
                        try {
                            final ResponseContent h = httpResponse.body;
                            if (h != null) {
                                h.consume();
                            }
                        } catch (final Throwable t) {
                            try {
                                httpResponse.close();
                            } catch (final Throwable t2) {
                                t.addSuppressed(t2);
                            }
                            throw t;
                        }
                        httpResponse.close();
                        // A successful upload loops straight into the next request.
                        continue;
                    } catch (final IOException ex) {
                    }
                    // a failed request ends this worker
                    return;
                }
                break;
            }
            default: {
                final byte[] array2 = new byte[65536];
                while (!this.client.cancelled && SystemClock.elapsedRealtime() < this.deadline) {
                    final UrlBuilder f = this.callHolder.downloadUrl.newBuilder();
                    f.addQueryParameter("ckSize", "100");
                    // The random "r" value makes every request URL distinct.
                    f.addQueryParameter("r", String.valueOf(Math.random()));
                    final WebUrl url = f.build();
                    final HttpClient httpClient = this.client.client;
                    final Map tags = new LinkedHashMap<>();
                    final MultiTypeWrapper headerBuilder = new MultiTypeWrapper(20);
                    headerBuilder.addHeader("User-Agent", "DorsaZa-SpeedTest");
                    final HeaderSet headers = headerBuilder.getHeadersArray();
                    final Map requestTags;
                    // tags is always empty here, so the shared empty map is used.
                    if (tags.isEmpty()) {
                        requestTags = EmptyMaps.INSTANCE;
                    } else {
                        requestTags = Collections.unmodifiableMap(new LinkedHashMap<>(tags));
                    }
                    final HttpRequest request = new HttpRequest(url, "GET", headers, null, requestTags);
                    final FailureHandler call2 = new FailureHandler(httpClient, request);
                    this.calls.add(call2);
                    try {
                        final HttpResponse httpResponse2 = call2.execute();
                        boolean streamed = false;
                        try {
                            final int code = httpResponse2.code;
                            // Only a 2xx response with a body is streamed. Anything else leaves
                            // streamed false and ends the worker.
                            if (200 <= code && code < 300 && httpResponse2.body != null) {
                                final InputStream stream = httpResponse2.body.source().inputStream();
                                // Cancellation and the deadline are also checked between reads, so
                                // a long response stops on time. A read of 0 or less ends this
                                // response and the loop sends another request.
                                while (!this.client.cancelled && SystemClock.elapsedRealtime() < this.deadline) {
                                    final int read = stream.read(array2);
                                    if (read <= 0) {
                                        break;
                                    }
                                    this.bytesTransferred.addAndGet(read);
                                }
                                streamed = true;
                            }
                        } catch (final Throwable t3) {
                            try {
                                httpResponse2.close();
                            } catch (final Throwable t4) {
                                t3.addSuppressed(t4);
                            }
                            throw t3;
                        }
                        httpResponse2.close();
                        if (streamed) {
                            continue;
                        }
                    } catch (final IOException ex2) {
                    }
                    // an unsuccessful or failed request ends this worker
                    return;
                }
            }
        }
    }
}
