package unnamed;

/**
 * Callback with three channels: text messages, integer codes and error text.
 */
public interface StatusCallback {
    void onMessage(String str);

    void onCode(int i);

    void onError(String str);
}
