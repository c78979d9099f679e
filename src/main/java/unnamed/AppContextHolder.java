package unnamed;

public final class AppContextHolder {
}
