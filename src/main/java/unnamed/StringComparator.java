package unnamed;

public final class StringComparator {
}
