/*
 * Drives a FrameReader for a FrameConnection until the stream ends or fails. The first nextFrame
 * call, passed true, must return true or an IOException is raised. Later calls pass false until
 * one returns false. Each exit closes the connection with a code pair and then closes the reader
 * quietly.
 */
package unnamed;

import java.io.IOException;

/** Reads frames until the stream ends, then closes the connection with the matching codes. */
public final class FrameReaderTask implements BackCallback {
    public final FrameConnection connection;
    public final FrameReader reader;

    public FrameReaderTask(FrameConnection connection, FrameReader reader) {
        this.connection = connection;
        this.reader = reader;
    }

    @Override
    public Object call() {
        try {
            if (!this.reader.nextFrame(true, this)) {
                throw new IOException("Required SETTINGS preface not received");
            }
            while (this.reader.nextFrame(false, this)) {
            }
        }
        catch (IOException e) {
            // IO failures, including a missing preface, close with codes 2, 2 and the exception,
            // and the task still returns normally.
            this.connection.close(2, 2, e);
            HexUtils.closeQuietly(this.reader);
            return VoidResult.INSTANCE;
        }
        catch (Throwable e) {
            // Any other throwable closes with codes 3, 3 and no cause, then is rethrown once the
            // reader is closed.
            this.connection.close(3, 3, null);
            HexUtils.closeQuietly(this.reader);
            throw e;
        }
        // Reached only when the read loop ends without an exception.
        this.connection.close(1, 9, null);
        HexUtils.closeQuietly(this.reader);
        return VoidResult.INSTANCE;
    }
}
