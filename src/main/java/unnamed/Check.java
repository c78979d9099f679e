package unnamed;

public final class Check {
}
