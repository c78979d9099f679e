/*
 * A closeable source that exposes a Timeout and reads into a Buffer.
 */
package unnamed;

import java.io.Closeable;

public interface Source extends Closeable {
    Timeout timeout();
    
    long read(final long byteCount, final Buffer sink);
}
