package unnamed;

public final class ProfileUtils {
}
