/*
 * Declares one callback that receives an AppUtils status.
 */
package unnamed;

public interface ResultCallback {
    void onResult(AppUtils status);
}
