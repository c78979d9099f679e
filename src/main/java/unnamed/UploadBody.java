package unnamed;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * The body of one upload request: the worker's random buffer, written in 8 KiB pieces, each piece
 * added to the worker's byte counter as soon as it is written so the live upload rate moves.
 */
public final class UploadBody extends RequestBody {
    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");

    public final SpeedTestWorker worker;
    public final byte[] data;

    public UploadBody(SpeedTestWorker worker, byte[] data) {
        this.worker = worker;
        this.data = data;
    }

    @Override
    public MediaType contentType() {
        return OCTET_STREAM;
    }

    @Override
    public long contentLength() {
        return data.length;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        for (int offset = 0; offset < data.length; offset += 8192) {
            int n = Math.min(8192, data.length - offset);
            sink.write(data, offset, n);
            sink.flush();
            worker.bytesTransferred.addAndGet(n);
        }
    }
}
