package unnamed;

public final class Check implements androidx.core.view.OnApplyWindowInsetsListener {
    /** Throws with the message; the speed test reports it as its error line. */
    public static void fail(String message) {
        throw new IllegalStateException(message);
    }

    /** Throws with the message; the terminal prints it as the answer to the command. */
    public static void showMessage(String message) {
        throw new IllegalArgumentException(message);
    }

    /** Keeps a screen's content clear of the status and navigation bars (the terminal root). */
    @Override
    public androidx.core.view.WindowInsetsCompat onApplyWindowInsets(android.view.View view, androidx.core.view.WindowInsetsCompat insets) {
        androidx.core.graphics.Insets bars = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars() | androidx.core.view.WindowInsetsCompat.Type.ime());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return androidx.core.view.WindowInsetsCompat.CONSUMED;
    }
}
