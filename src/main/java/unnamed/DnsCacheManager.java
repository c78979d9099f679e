package unnamed;

public final class DnsCacheManager {
}
