/*
 * Shared helpers for the VPN and DNS-server services and a few screens: stopping whichever service
 * has a live instance, recording the service state and broadcasting it inside the app, and
 * building the ongoing foreground notification. statusText is the one piece of state shared
 * between calls: updateStatus sets it, setServiceState with state 0 clears it, and the statusText
 * method falls back to a per-service default while it is null. The notification's tap opens the
 * app's launch screen, and its Stop action is aimed back at the calling service. Two smaller
 * helpers open a web link and summarise the split-tunnel choice.
 */
package unnamed;

public final class PrefsHelper {

    // ---- Service state, stop and the foreground notification (VPN service and DNS server) ----

    public static final String CHANNEL_ID = "dns_service";
    /**
     * Sent by setServiceState with an int extra "state"; the intent is limited to this app's
     * package, so other apps do not receive it.
     */
    public static final String ACTION_STATE_CHANGED = "com.dorsaza.dns.psbdx.service.ACTION_STATE_CHANGED";
    /** The status line of notification 1001, kept for the stats refreshes; null = the default. */
    public static volatile String statusText;

    /** Stops the VPN service or the DNS server, whichever runs. */
    public static void stopService(android.content.Context context) {
        // The two instances are checked independently, so a null instance is skipped and, if both
        // are non-null, both are stopped.
        com.dorsaza.dns.psbdx.service.DnsVpnService vpn = com.dorsaza.dns.psbdx.service.DnsVpnService.instance;
        if (vpn != null) {
            vpn.stopVpn();
        }
        com.dorsaza.dns.psbdx.service.DnsServerService server = com.dorsaza.dns.psbdx.service.DnsServerService.instance;
        if (server != null) {
            server.stopServer();
        }
    }

    /** Records the state (0 off, 2 running) and tells the app's screens. */
    public static void setServiceState(android.content.Context context, int state) {
        ActivityUtils.serviceState = state;
        // Clearing on state 0 makes the next statusText call show the default running text again
        // instead of a line left over from an earlier run.
        if (state == 0) {
            statusText = null;
        }
        android.content.Intent intent = new android.content.Intent(ACTION_STATE_CHANGED);
        intent.setPackage(context.getPackageName());
        intent.putExtra("state", state);
        context.sendBroadcast(intent);
    }

    public static void updateStatus(android.app.Service service, String text) {
        statusText = text;
    }

    /**
     * A stored line wins; otherwise the DNS server gets its running text with its port, and any
     * other service gets the VPN running text.
     */
    public static String statusText(android.app.Service service) {
        String text = statusText;
        if (text != null) {
            return text;
        }
        if (service instanceof com.dorsaza.dns.psbdx.service.DnsServerService) {
            return service.getString(com.dorsaza.dns.psbdx.R.string.notif_server_running,
                    ((com.dorsaza.dns.psbdx.service.DnsServerService) service).port);
        }
        return service.getString(com.dorsaza.dns.psbdx.R.string.notif_vpn_running);
    }

    /** Notification 1001 with text; rates below zero leave the stats line out. */
    public static android.app.Notification buildNotification(android.app.Service service, String text,
            double queriesPerSecond, double avgMs) {
        return buildNotification(service, CHANNEL_ID, text, queriesPerSecond, avgMs);
    }

    public static android.app.Notification buildNotification(android.app.Service service, String channelId,
            String text, double queriesPerSecond, double avgMs) {
        android.app.NotificationManager manager =
                (android.app.NotificationManager) service.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; creating a channel whose id already exists does not add
        // a second one, so this can run on every rebuild.
        if (manager != null && android.os.Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new android.app.NotificationChannel(channelId,
                    service.getString(com.dorsaza.dns.psbdx.R.string.notif_channel_service),
                    android.app.NotificationManager.IMPORTANCE_LOW));
        }
        String body = text;
        // Both rates must be non-negative. For example, 2.5 queries per second and 40 ms add a
        // stats line to the expanded text, while -1 for either leaves body equal to text. The
        // collapsed view shows only text in both cases.
        if (queriesPerSecond >= 0.0d && avgMs >= 0.0d) {
            body = text + "\n" + service.getString(com.dorsaza.dns.psbdx.R.string.notif_stats, queriesPerSecond, avgMs);
        }
        androidx.core.app.NotificationCompat.Builder builder =
                new androidx.core.app.NotificationCompat.Builder(service, channelId)
                        .setSmallIcon(com.dorsaza.dns.psbdx.R.drawable.ic_shield)
                        .setContentTitle(service.getString(com.dorsaza.dns.psbdx.R.string.app_name))
                        .setContentText(text)
                        .setStyle(new androidx.core.app.NotificationCompat.BigTextStyle().bigText(body))
                        .setOngoing(true)
                        .setOnlyAlertOnce(true)
                        .setShowWhen(false)
                        .setPriority(androidx.core.app.NotificationCompat.PRIORITY_LOW);
        // FLAG_IMMUTABLE exists from API 23, so older devices get no extra flag;
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching PendingIntent that already
        // exists.
        int immutable = android.os.Build.VERSION.SDK_INT >= 23 ? android.app.PendingIntent.FLAG_IMMUTABLE : 0;
        // When the package has no launcher intent, the notification gets no tap action.
        android.content.Intent launch = service.getPackageManager().getLaunchIntentForPackage(service.getPackageName());
        if (launch != null) {
            builder.setContentIntent(android.app.PendingIntent.getActivity(service, 0, launch,
                    immutable | android.app.PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // The target is the calling service's own class, so the VPN service and the DNS server
        // each get a stop intent for themselves, both carrying DnsVpnService.ACTION_STOP. Request
        // code 1 keeps it apart from the tap intent's code 0.
        android.content.Intent stop = new android.content.Intent(service, service.getClass())
                .setAction(com.dorsaza.dns.psbdx.service.DnsVpnService.ACTION_STOP);
        builder.addAction(0, service.getString(com.dorsaza.dns.psbdx.R.string.notif_stop),
                android.app.PendingIntent.getService(service, 1, stop, immutable | android.app.PendingIntent.FLAG_UPDATE_CURRENT));
        return builder.build();
    }

    /** Opens a web link in the browser; nothing happens when no app can show it. */
    public static void openLink(android.app.Activity activity, String url) {
        // Only ActivityNotFoundException is caught, which is the case where no installed app
        // handles the view intent.
        try {
            activity.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url)));
        } catch (android.content.ActivityNotFoundException ignored) {
        }
    }

    /** The split-tunnel summary of a scope: all apps, only N apps, or all but N apps. */
    public static String describeSplitTunnel(android.content.Context context, android.content.SharedPreferences prefs, SplitTunnelLabels labels) {
        boolean include = SplitTunnelPrefs.isIncludeMode(prefs, labels);
        // Only the set stored under the current mode's key is read, so the other mode's saved
        // selection does not affect the summary.
        java.util.Set<String> apps = prefs.getStringSet(include ? labels.includedAppsKey : labels.excludedAppsKey, null);
        int count = apps == null ? 0 : apps.size();
        // A missing or empty set reads as all apps in either mode. For example, include mode with
        // 3 apps gives the include summary formatted with 3.
        if (count == 0) {
            return context.getString(com.dorsaza.dns.psbdx.R.string.split_summary_all);
        }
        return context.getString(include ? com.dorsaza.dns.psbdx.R.string.split_summary_include
                : com.dorsaza.dns.psbdx.R.string.split_summary_exclude, count);
    }
}
