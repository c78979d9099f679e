package unnamed;

public final class PrefsHelper {
}
