/*
 * On application start, initialises VpnUtils with a value obtained from this application context.
 */
package com.example;

import android.app.Application;

public class DorsaZaApp extends Application {
    @Override
    public final void onCreate() {
        super.onCreate();
        unnamed.VpnUtils.init(unnamed.VpnUtils.fromContext(this));
    }
}
