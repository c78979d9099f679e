/*
 * Contract for an object holding a float progress value that can be reset.
 */
package unnamed;

public interface ProgressSource {
    void reset();

    boolean onProgress(float progress);

    float getProgress();
}
