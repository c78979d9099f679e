package unnamed;

import android.content.Context;

/**
 * What the app's start sets up once per process: the application context that the engine reads,
 * the crash handler and the saved theme.
 */
public final class VpnUtils {

    public static Context fromContext(Context context) {
        Context app = context.getApplicationContext();
        return app != null ? app : context;
    }

    public static void init(Object app) {
        Context context = (Context) app;
        Prefs.appContext = context;
        Thread.setDefaultUncaughtExceptionHandler(
                new CrashHandler(context, Thread.getDefaultUncaughtExceptionHandler()));
        AppUiUtils.applyTheme(AppUiUtils.getAppTheme(context));
    }

    /**
     * Whether another app's VPN is up. From Android 10 a network names its owner only to that
     * owner, so this app's own VPN is told apart by its uid; before that any VPN counts.
     */
    public static boolean isVpnActive(Context context) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        for (android.net.Network network : cm.getAllNetworks()) {
            android.net.NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps != null && caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN)
                    && (android.os.Build.VERSION.SDK_INT < 29 || caps.getOwnerUid() != android.os.Process.myUid())) {
                return true;
            }
        }
        return false;
    }
}
