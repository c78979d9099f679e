/*
 * Runnable that does one of two jobs, picked by the constructor that built it. Mode 0 answers a
 * DNS query: it resolves the raw query bytes through the server's query handler and sends the
 * reply over the server's UDP socket to the sender's address and port, swallowing any exception.
 * Mode 1 warns about a pending decision for an id, showing an overlay dialog when allowed and
 * otherwise posting a high-priority notification with three action buttons.
 */
package unnamed;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.dorsaza.dns.psbdx.R;

import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public final class ShieldTask implements Runnable {
    public final int mode;
    /**
     * A DnsServer in mode 0, a ShieldNotifier in mode 1; payload and data hold the sender address
     * and query bytes, or the label and detail strings.
     */
    public final Object owner;
    public final Serializable payload;
    public final Serializable data;
    /**
     * The sender's UDP port in mode 0, the decision id in mode 1.
     */
    public final int port;

    public ShieldTask(ShieldNotifier owner, int port, String payload, String data) {
        this.mode = 1;
        this.owner = owner;
        this.port = port;
        this.payload = payload;
        this.data = data;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                try {
                    InetAddress inetAddress = (InetAddress) this.payload;
                    String hostAddress = inetAddress != null ? inetAddress.getHostAddress() : "127.0.0.1";
                    DnsQueryHandler handler = ((DnsServer) this.owner).server.queryHandler;
                    byte[] query = (byte[]) this.data;
                    byte[] response = handler.resolve(query, query.length, hostAddress, -1, null, -1);
                    // No reply is sent when the handler returns null, the server has stopped, or
                    // its socket is missing or closed.
                    if (response != null && ((DnsServer) this.owner).server.running) {
                        DatagramSocket datagramSocket = ((DnsServer) this.owner).server.socket;
                        if (datagramSocket != null && !datagramSocket.isClosed()) {
                            DatagramPacket datagramPacket = new DatagramPacket(response, response.length, inetAddress, this.port);
                            ((DnsServer) this.owner).server.socket.send(datagramPacket);
                            return;
                        }
                        return;
                    }
                    return;
                } catch (Exception ignored) {
                    return;
                }
            default:
                ShieldNotifier shieldNotifier = (ShieldNotifier) this.owner;
                int id = this.port;
                String label = (String) this.payload;
                String detail = (String) this.data;
                Context context = shieldNotifier.appContext;
                // Only ids still present in pendingDecisions get a warning; any other id is ignored.
                if (ShieldNotifier.pendingDecisions.containsKey(id)) {
                    // canDrawOverlays checks the permission to draw over other apps; a
                    // RuntimeException from the dialog falls through to the notification.
                    if (Settings.canDrawOverlays(context)) {
                        try {
                            shieldNotifier.showWarningDialog(id, label, detail);
                            return;
                        } catch (RuntimeException ignored) {
                        }
                    }
                    // Fall back to a notification when the overlay can't be shown
                    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (manager != null) {
                        // Notification channels exist from API 26; creating one that already
                        // exists keeps it.
                        if (Build.VERSION.SDK_INT >= 26) {
                            manager.createNotificationChannel(new android.app.NotificationChannel("download_shield",
                                    context.getString(R.string.shield_dl_channel), NotificationManager.IMPORTANCE_HIGH));
                        }
                        androidx.core.app.NotificationCompat.Builder builder =
                                new androidx.core.app.NotificationCompat.Builder(context, "download_shield");
                        builder.setSmallIcon(R.drawable.ic_shield);
                        builder.setContentTitle(context.getString(R.string.shield_dl_title));
                        builder.setContentText(context.getString(R.string.shield_dl_message, label, detail));
                        builder.setStyle(new androidx.core.app.NotificationCompat.BigTextStyle()
                                .bigText(context.getString(R.string.shield_dl_message, label, detail)));
                        builder.setPriority(androidx.core.app.NotificationCompat.PRIORITY_MAX);
                        builder.setCategory(androidx.core.app.NotificationCompat.CATEGORY_ALARM);
                        // The notification dismisses itself after 45 seconds.
                        builder.setTimeoutAfter(45000L);
                        builder.setAutoCancel(true);
                        // Codes 1, 2 and 3 pair with the continue, stop and never labels for this
                        // id.
                        builder.addAction(0, context.getString(R.string.shield_dl_continue), shieldNotifier.createActionIntent(id, 1));
                        builder.addAction(0, context.getString(R.string.shield_dl_stop), shieldNotifier.createActionIntent(id, 2));
                        builder.addAction(0, context.getString(R.string.shield_dl_never), shieldNotifier.createActionIntent(id, 3));
                        try {
                            // Example: id 12345 gives 7100 + 345 = 7445; positive ids sharing
                            // their last three digits replace each other's notification.
                            int nid = 7100 + (id % 1000);
                            manager.notify(nid, builder.build());
                            return;
                        } catch (SecurityException ignored) {
                            return;
                        }
                    }
                    return;
                }
                return;
        }
    }

    /**
     * Mode 0 constructor: payload is the sender's address, data the raw query, port the sender's
     * UDP port.
     */
    public ShieldTask(DnsServer owner, InetAddress payload, byte[] data, int port) {
        this.mode = 0;
        this.owner = owner;
        this.payload = payload;
        this.data = data;
        this.port = port;
    }
}
