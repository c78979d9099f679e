/*
 * Serializable singleton whose hash code is always 0 and whose text form never changes.
 */
package unnamed;

import java.io.Serializable;

public final class EmptyContext implements Serializable {
    public static final EmptyContext instance = new EmptyContext();

    public final int hashCode() {
        return 0;
    }

    public final String toString() {
        return "EmptyCoroutineContext";
    }
}
