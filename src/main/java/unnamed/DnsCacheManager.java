package unnamed;

public final class DnsCacheManager {

    // ---- DNS answer cache role (kind 0, DnsQueryHandler.cache): key "domain#qtype" in lower case to
    // a ByteSegment (data = the answer, offset = its expiry in epoch ms). Callers lock this object.
    public int kind;
    public final LruCache entries = new LruCache(2048, 0.75f, true);
    public final java.util.concurrent.atomic.AtomicLong hits = new java.util.concurrent.atomic.AtomicLong();
    public final java.util.concurrent.atomic.AtomicLong misses = new java.util.concurrent.atomic.AtomicLong();

    public DnsCacheManager(int kind) {
        this.kind = kind;
    }

    // ---- UI role: a value picked in a main-screen dialog, read by DialogClickListener 8.
    public Object value;
}
