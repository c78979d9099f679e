package unnamed;

import android.content.Context;

/**
 * Global uncaught-exception handler. Reports the crash through CrashReporter,
 * then passes the exception on to the previous handler, if there is one.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    public final Context context;
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler(Context context, Thread.UncaughtExceptionHandler defaultHandler) {
        this.context = context;
        this.defaultHandler = defaultHandler;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        try {
            CrashReporter.writeCrashReport(context, thread, throwable);
        } catch (Throwable ignored) {
            // failures while reporting are ignored so the original exception still propagates
        }
        // When no previous handler was given, the crash is only reported and nothing else handles
        // it.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
