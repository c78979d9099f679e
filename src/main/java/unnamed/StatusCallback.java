package unnamed;

/**
 * Callback with three channels: text messages, integer codes and error text.
 */
public interface StatusCallback {
    void onMessage(String message);

    void onCode(int count);

    void onError(String message);
}
