package unnamed;

public final class AllowListStore {
}
