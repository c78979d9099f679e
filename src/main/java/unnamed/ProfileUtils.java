package unnamed;

import java.util.Locale;

public final class ProfileUtils {
    /** A speed-test figure (Mbps or ms): two decimals below 10, one above. */
    public static String formatBytes(double value) {
        return String.format(Locale.US, value < 10 ? "%.2f" : "%.1f", value);
    }
}
