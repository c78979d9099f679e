package unnamed;

/**
 * Carries the "clear logs" button listener (a MainActivityClickListener) to SwitchRunnable 15 and
 * 14, which delete query_logs and refresh the log list.
 */
public final class CallbackHolder {
    public final Object callback;

    public CallbackHolder(Object callback) {
        this.callback = callback;
    }
}
