/*
 * Reacts to the boot broadcast by reading dns_prefs and starting one of two services, returning
 * early at each check that fails.
 */
package com.dorsaza.dns.psbdx.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;

import unnamed.Logger;
import unnamed.ServiceStarter;
import unnamed.SwitchRunnable;

/**
 * Starts protection after boot when auto_start_on_boot is on: the DNS server in server mode,
 * otherwise the VPN, provided the VPN permission is still granted.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or any other broadcast is ignored, so only boot completion can start
        // anything.
        if (intent == null || !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("dns_prefs", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("auto_start_on_boot", false)) {
            return;
        }
        // Any mode other than exactly "SERVER", including the default "VPN" when the key is unset,
        // falls through to the VPN path.
        if ("SERVER".equals(prefs.getString("operation_mode", "VPN"))) {
            Intent server = new Intent(context, DnsServerService.class);
            // On API 26 and later a plain startService from the background is refused, so the
            // foreground variant is used there.
            if (Build.VERSION.SDK_INT >= 26) {
                ServiceStarter.startForegroundService(context, server);
            } else {
                context.startService(server);
            }
            return;
        }
        // A non-null result means consent is needed, which a receiver cannot ask for.
        if (VpnService.prepare(context) != null) {
            Logger.warn("auto start skipped: VPN permission not granted");
            return;
        }
        new SwitchRunnable(22, context).run();
    }
}
