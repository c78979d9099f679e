package unnamed;

import android.content.Context;
import android.content.Intent;

/** Starts a service that must go to the foreground (API 26 and later). */
public final class ServiceStarter {
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
