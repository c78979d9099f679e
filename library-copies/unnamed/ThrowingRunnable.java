package unnamed;

import java.io.IOException;

/** A task that may throw an {@link IOException}. */
public interface ThrowingRunnable { void run() throws IOException; }
