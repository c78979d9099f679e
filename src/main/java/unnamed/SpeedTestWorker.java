/*
 * Runs one stream of an HTTP speed test with OkHttp until the shared runner is cancelled or the
 * deadline passes. The constructor used picks the mode: the first builds an upload worker, the
 * second a download worker. Every request is added to the shared calls list before it executes,
 * and a download adds each chunk it reads to the shared byte counter. Either loop ends early on an
 * I/O failure, and the download loop also ends on an unsuccessful response.
 */
package unnamed;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class SpeedTestWorker implements Runnable {
    /**
     * Compared against SystemClock.elapsedRealtime, so it is an elapsed-realtime timestamp in
     * milliseconds and is not affected by wall-clock changes.
     */
    public final long deadline;
    public final List calls;
    public final AtomicLong bytesTransferred;

    public final int mode;
    public final SpeedTestServer callHolder;
    public final SpeedTestRunner client;

    /**
     * Upload worker; it differs from the download constructor only in the order of its parameters.
     */
    public SpeedTestWorker(final SpeedTestRunner client, final long deadline, final AtomicLong bytesTransferred, final SpeedTestServer callHolder, final List calls) {
        this.mode = 1;
        this.client = client;
        this.deadline = deadline;
        this.bytesTransferred = bytesTransferred;
        this.callHolder = callHolder;
        this.calls = calls;
    }

    public SpeedTestWorker(final SpeedTestRunner client, final long deadline, final SpeedTestServer callHolder, final List calls, final AtomicLong bytesTransferred) {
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
                // One 32 KiB random payload is filled once and reused by every upload request in
                // this worker.
                final byte[] payload = new byte[32768];
                new Random().nextBytes(payload);
                while (!this.client.cancelled && SystemClock.elapsedRealtime() < this.deadline) {
                    final UploadBody body = new UploadBody(this, payload);
                    final OkHttpClient httpClient = this.client.client;
                    final Request.Builder builder = new Request.Builder();
                    builder.url(this.callHolder.uploadUrl);
                    builder.method("POST", body);
                    builder.addHeader("User-Agent", "DorsaZa-SpeedTest");
                    final Request request = builder.build();
                    final Call call = httpClient.newCall(request);
                    // The call is registered before execute, so other holders of the list can
                    // reach it while it is still in flight.
                    this.calls.add(call);
                    try {
                        final Response httpResponse = call.execute();
                        try {
                            final ResponseBody responseBody = httpResponse.body();
                            if (responseBody != null) {
                                // The response body is read fully and discarded, so each upload
                                // finishes before the next one starts.
                                responseBody.bytes();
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
                        // A completed upload starts the next one at once; cancellation and the
                        // deadline are rechecked by the loop condition.
                        continue;
                    } catch (final IOException ex) {
                    }
                    // a failed request ends this worker
                    return;
                }
                break;
            }
            default: {
                // A 64 KiB read buffer is shared by every download request in this worker.
                final byte[] buffer = new byte[65536];
                while (!this.client.cancelled && SystemClock.elapsedRealtime() < this.deadline) {
                    final HttpUrl.Builder urlBuilder = this.callHolder.downloadUrl.newBuilder();
                    urlBuilder.addQueryParameter("ckSize", "100");
                    // The random r parameter makes each request URL different; ckSize is always
                    // sent as 100.
                    urlBuilder.addQueryParameter("r", String.valueOf(Math.random()));
                    final HttpUrl url = urlBuilder.build();
                    final OkHttpClient httpClient = this.client.client;
                    final Headers.Builder headerBuilder = new Headers.Builder();
                    headerBuilder.add("User-Agent", "DorsaZa-SpeedTest");
                    final Headers headers = headerBuilder.build();
                    final Request request = new Request.Builder().url(url).headers(headers).build();
                    final Call call = httpClient.newCall(request);
                    this.calls.add(call);
                    try {
                        final Response httpResponse = call.execute();
                        boolean streamed = false;
                        try {
                            final int code = httpResponse.code();
                            if (200 <= code && code < 300 && httpResponse.body() != null) {
                                final InputStream stream = httpResponse.body().byteStream();
                                // Cancellation and the deadline are also checked between reads, so
                                // a long body stops mid-stream instead of being read to the end.
                                while (!this.client.cancelled && SystemClock.elapsedRealtime() < this.deadline) {
                                    final int read = stream.read(buffer);
                                    // A read of 0 or -1 (end of stream) finishes this response and
                                    // moves on to the next request.
                                    if (read <= 0) {
                                        break;
                                    }
                                    // Atomic add because the counter comes in from outside; two
                                    // full 64 KiB reads add 131072.
                                    this.bytesTransferred.addAndGet(read);
                                }
                                streamed = true;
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
                        // Only a 2xx response with a body continues the loop; any other status
                        // falls through to the return below.
                        if (streamed) {
                            continue;
                        }
                    } catch (final IOException ex) {
                    }
                    // an unsuccessful or failed request ends this worker
                    return;
                }
            }
        }
    }
}
