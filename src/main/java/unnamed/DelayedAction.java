package unnamed;

public final class DelayedAction {
}
