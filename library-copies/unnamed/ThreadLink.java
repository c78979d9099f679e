package unnamed;

public final class ThreadLink {
    /******** Global Sentinel ********/
    public static final ThreadLink SENTINEL = new ThreadLink(0);
    // where the actual thread is stored.
    public volatile Thread thread;
    // Next link in the chain.
    public volatile ThreadLink next;

    /**
     * Binds the creating thread through Key.helper.
     */
    public ThreadLink() {
        Key.helper.onThreadBound(this, Thread.currentThread());
    }

    /**
     * Binds no thread. SENTINEL uses this constructor.
     */
    public ThreadLink(int i) {}
}
