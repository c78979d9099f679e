/*
 * Gives the developer shell commands that act on the app's running services rather than its
 * screens. They install apps that may use the internet, write settings, fake a foreground change,
 * push DNS, HTTP, TCP and UDP traffic into the VPN's tun, and list or fire notification actions.
 * The shell calls run with the line split into words and the raw line, and run returns false for
 * any first word it does not handle. The http and tcp clients go through answer, which turns the
 * main looper while a worker thread waits on the tun. App uids and UDP source ports both come from
 * the shared nextUid counter.
 */
package com.dorsaza.dns.psbdx;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.system.OsConstants;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/** The start's commands that reach past the screen (the running services). */
final class ShellCommands {
    /**
     * Shared by app and send, so every send also makes the next installed app's uid skip a value.
     */
    private static int nextUid = 10100;
    /** The links of the last page `http` got: a path naming one without its query takes its query (tokens change). */
    private static final java.util.List<String> links = new java.util.concurrent.CopyOnWriteArrayList<>();

    static String help() {
        return "dns <name> [<package>]  (a DNS query for name written into the running VPN's tun, as that stand-in app, and its answer)"
                + "\npref <file> <key> <value>  (writes one setting, e.g. a probe address pointed at this machine; digits as int)"
                + "\napp <package> <label>  (installs a stand-in app that may use the internet)"
                + "\nfront <package>  (moves that app to the foreground, as usage stats report it; the VPN reads it within a second)"
                + "\nsend <package>  (a UDP datagram from that app into the running VPN's tun, to a local port: delivered or dropped)"
                + "\nhttp <host> [/path] [<package>]  (a browser's GET for host, as that stand-in app, through the running VPN's tun to port 80 of the"
                + " address its DNS gives (a blocked host's or an unknown one's: the web shield at 10.0.0.1), and the answer;"
                + " a path naming a link of the last page without its query, e.g. /__dorsaza__/continue, follows that link;"
                + " an answer held back, e.g. by a download prompt, prints when it comes)"
                + "\ntcp <package> <host> <port> <text>  (a TCP connection from that stand-in app through the running VPN's tun to host"
                + " (a name looked up through the VPN's DNS, or an address): sends the text and a newline, prints the answer)"
                + "\nnotify [<id> <action>]  (the posted notifications with their actions; with an id, fires the action with that title or number)";
    }

    /**
     * Returns true once the command is handled, even when send only reports that no tun is
     * running; missing or malformed arguments surface as exceptions from indexing, number parsing
     * or the package lookup.
     */
    static boolean run(AppShell shell, String[] w, String line) throws Exception {
        switch (w[0]) {
            case "dns":
                AppShell.say(tun.FakeTun.query(w[1], w.length > 2 ? uid(w[2]) : -1, 5000));
                return true;
            case "http": {
                String[] a = line.split("\\s+");
                // A second word starting with "/" is a path; otherwise it is the package, so "http
                // a.test pkg" fetches "/" as pkg.
                boolean hasPath = a.length > 2 && a[2].startsWith("/");
                // Example: after a page linking "/__dorsaza__/continue?t=ab&next=%2F", typing
                // "/__dorsaza__/continue" sends that full link; a path matching no stored link is
                // sent as typed.
                String path = hasPath ? links.stream().filter(l -> l.startsWith(a[2] + "?")).findFirst().orElse(a[2]) : "/";
                // The package follows the path when there is one, so its index moves from 2 to 3;
                // without a package the uid is -1.
                int uid = a.length > (hasPath ? 3 : 2) ? uid(a[hasPath ? 3 : 2]) : -1;
                answer(shell, "http " + a[1] + " " + path, () -> {
                    String got = tun.FakeTun.httpGet(a[1], path, uid, 60000);
                    // Collects each root-relative href and turns "&amp;" back into "&", so a
                    // stored link can be sent again as a request path.
                    java.util.regex.Matcher m = java.util.regex.Pattern.compile("href=\"(/[^\"]*)\"").matcher(got);
                    // Reached only after httpGet returns, so a fetch that throws keeps the
                    // previous page's links.
                    links.clear();
                    while (m.find()) links.add(m.group(1).replace("&amp;", "&"));
                    return got;
                });
                return true;
            }
            case "tcp": {
                // A limit of 5 keeps everything after the port as one text, spaces included; with
                // no text only the newline is sent.
                String[] a = line.split("\\s+", 5);
                int uid = uid(a[1]);
                answer(shell, line, () -> tun.FakeTun.tcp(a[2], Integer.parseInt(a[3]), uid, a.length > 4 ? a[4] : "", 1500));
                return true;
            }
            case "notify": {
                android.app.NotificationManager nm = (android.app.NotificationManager) RuntimeEnvironment.getApplication()
                        .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                for (android.service.notification.StatusBarNotification sbn : Shadows.shadowOf(nm).getActiveNotifications()) {
                    android.app.Notification n = sbn.getNotification();
                    android.app.Notification.Action[] actions = n.actions == null ? new android.app.Notification.Action[0] : n.actions;
                    // With an id and an action, other notifications are skipped and the first
                    // action whose title matches case-insensitively, or whose index equals the
                    // argument, is fired; a bare id falls through to listing.
                    if (w.length > 2) {
                        if (sbn.getId() != Integer.parseInt(w[1])) continue;
                        for (int i = 0; i < actions.length; i++) {
                            if (w[2].equalsIgnoreCase(String.valueOf(actions[i].title)) || w[2].equals(String.valueOf(i))) {
                                actions[i].actionIntent.send();
                                AppShell.say("fired " + actions[i].title);
                                return true;
                            }
                        }
                        // The id matched but no action did, so later notifications are not
                        // searched.
                        throw new IllegalArgumentException("no action " + w[2]);
                    }
                    StringBuilder sb = new StringBuilder("#" + sbn.getId() + " " + n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)
                            + ": " + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
                    // The bracket opens at index 0 and closes at the last index: two actions print
                    // "  [Allow | Block]", one prints "  [Allow]", none prints nothing.
                    for (int i = 0; i < actions.length; i++) sb.append(i == 0 ? "  [" : " | ").append(actions[i].title).append(i == actions.length - 1 ? "]" : "");
                    AppShell.say(sb.toString());
                }
                // Reached with an action argument only when no posted notification had that id.
                if (w.length > 2) throw new IllegalArgumentException("no notification " + w[1]);
                return true;
            }
            case "pref": {
                String[] kv = line.split("\\s+", 4);
                android.content.SharedPreferences.Editor e = shell.top().getSharedPreferences(kv[1], 0).edit();
                // Nine digits always fit an int, so "123" is stored as an int, "1234567890" as a
                // string and "true" as a boolean.
                if (kv[3].matches("-?\\d{1,9}")) e.putInt(kv[2], Integer.parseInt(kv[3]));
                else if (kv[3].matches("true|false")) e.putBoolean(kv[2], Boolean.parseBoolean(kv[3]));
                else e.putString(kv[2], kv[3]);
                AppShell.say(e.commit() ? "saved" : "not saved");
                return true;
            }
            case "app": {
                PackageInfo info = new PackageInfo();
                info.packageName = w[1];
                info.requestedPermissions = new String[]{Manifest.permission.INTERNET};
                info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
                info.applicationInfo = new ApplicationInfo();
                info.applicationInfo.packageName = w[1];
                info.applicationInfo.uid = nextUid++;
                // Without a label the package name is used as the label.
                info.applicationInfo.nonLocalizedLabel = w.length > 2 ? w[2] : w[1];
                Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
                AppShell.say("installed " + w[1] + " (uid " + info.applicationInfo.uid + ")");
                return true;
            }
            case "front":
                // Records a move-to-foreground event stamped now, then turns the looper for 1100
                // ms, just past the second within which the VPN reads it.
                Shadows.shadowOf((android.app.usage.UsageStatsManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.USAGE_STATS_SERVICE))
                        .addEvent(w[1], System.currentTimeMillis(), android.app.usage.UsageEvents.Event.MOVE_TO_FOREGROUND);
                shell.settle(1100);
                AppShell.say(w[1] + " in front");
                return true;
            case "send": {
                tun.FakeTun t = tun.FakeTun.last;
                // Only the most recently created tun is used, and a closed one counts as absent.
                if (t == null || t.closed) {
                    AppShell.say("no tun: the VPN is not running");
                    return true;
                }
                int uid = uid(w[1]);
                try (DatagramSocket remote = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
                    remote.setSoTimeout(1500);
                    // The modulo binds before the addition: with nextUid 10103 the port is 45103,
                    // and every port falls within 45000 to 45999.
                    int srcPort = 45000 + nextUid++ % 1000;
                    // Records the app's uid as the owner of that UDP source port, so the VPN can
                    // attribute the datagram to the app.
                    tun.ShadowConnectionOwner.own(OsConstants.IPPROTO_UDP, srcPort, uid);
                    t.send(tun.FakeTun.udpPacket(new byte[]{10, 0, 0, 2}, srcPort, new byte[]{127, 0, 0, 1},
                            remote.getLocalPort(), w[1].getBytes(StandardCharsets.US_ASCII)));
                    String to = "127.0.0.1:" + remote.getLocalPort() + " from 10.0.0.2:" + srcPort;
                    try {
                        // Only arrival counts: if nothing reaches the loopback socket within 1500
                        // ms, the datagram is reported as dropped.
                        remote.receive(new DatagramPacket(new byte[512], 512));
                        AppShell.say("delivered to " + to);
                    } catch (SocketTimeoutException e) {
                        AppShell.say("dropped (nothing reached " + to + ")");
                    }
                }
                return true;
            }
            default:
                return false;
        }
    }

    /** The uid of an installed (stand-in) app. */
    static int uid(String packageName) throws Exception {
        // The lookup throws for a package that is not installed, so any command naming an unknown
        // app fails.
        return RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0).uid;
    }

    /**
     * Runs a client of the tun on its own thread while the main looper turns (the app may post to
     * it, e.g. a download prompt) and prints its answer; one that takes over 3 s prints when it comes.
     */
    static void answer(AppShell shell, String what, java.util.concurrent.Callable<String> call) throws Exception {
        // Slot 0 holds the answer; slot 1 is null while both sides wait, "done" once the client
        // has finished and "late" once the shell has stopped waiting.
        String[] answer = new String[2];
        Thread client = new Thread(() -> {
            try {
                answer[0] = call.call();
            } catch (Exception e) {
                answer[0] = "error: " + e;
            }
            synchronized (answer) {
                // A non-null flag means the shell already printed its waiting note, so the late
                // answer prints itself under a header naming the request.
                if (answer[1] != null) AppShell.say("-- " + what + " answered:\n" + answer[0]);
                answer[1] = "done";
            }
        }, "start-client");
        client.setDaemon(true);
        client.start();
        // Waits up to 60 rounds of 50 ms, about 3 s, turning the main looper so posts the app
        // makes while serving, such as a download prompt, can run.
        for (int i = 0; i < 60 && client.isAlive(); i++) shell.settle(50);
        synchronized (answer) {
            // Whichever side takes the lock second prints the answer: the shell does if the client
            // has already set "done", otherwise the client does when it ends.
            AppShell.say(answer[1] != null ? answer[0] : "(no answer yet; it prints when it comes)");
            answer[1] = "late";
        }
    }
}
