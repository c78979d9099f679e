package unnamed;

public final class NamedThreadFactory {
}
