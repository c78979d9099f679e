package unnamed;

/**
 * Callback of a remote-source sync: text messages, the blocked-domain count when it completes,
 * and error text.
 */
public interface StatusCallback {
    void onMessage(String message);

    void onSyncComplete(int count);

    void onError(String message);
}
