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
    private static int nextUid = 10100;

    static String help() {
        return "dns <name>  (a DNS query for name written into the running VPN's tun, and its answer)"
                + "\npref <file> <key> <value>  (writes one setting, e.g. a probe address pointed at this machine; digits as int)"
                + "\nonline  (gives the active network the INTERNET capability, which Robolectric's default network lacks; the online probe then uses online_probe_hosts)"
                + "\napp <package> <label>  (installs a stand-in app that may use the internet)"
                + "\nsend <package>  (a UDP datagram from that app into the running VPN's tun, to a local port: delivered or dropped)";
    }

    static boolean run(AppShell shell, String[] w, String line) throws Exception {
        switch (w[0]) {
            case "dns":
                AppShell.say(tun.FakeTun.query(w[1], 5000));
                return true;
            case "online": {
                android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                        .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
                android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
                Shadows.shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
                Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
                AppShell.say("the active network has internet");
                return true;
            }
            case "pref": {
                String[] kv = line.split("\\s+", 4);
                android.content.SharedPreferences.Editor e = shell.top().getSharedPreferences(kv[1], 0).edit();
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
                info.applicationInfo.nonLocalizedLabel = w.length > 2 ? w[2] : w[1];
                Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
                AppShell.say("installed " + w[1] + " (uid " + info.applicationInfo.uid + ")");
                return true;
            }
            case "send": {
                tun.FakeTun t = tun.FakeTun.last;
                if (t == null || t.closed) {
                    AppShell.say("no tun: the VPN is not running");
                    return true;
                }
                int uid = RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(w[1], 0).uid;
                try (DatagramSocket remote = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
                    remote.setSoTimeout(1500);
                    int srcPort = 45000 + nextUid++ % 1000;
                    tun.ShadowConnectionOwner.own(OsConstants.IPPROTO_UDP, srcPort, uid);
                    t.send(tun.FakeTun.udpPacket(new byte[]{10, 0, 0, 2}, srcPort, new byte[]{127, 0, 0, 1},
                            remote.getLocalPort(), w[1].getBytes(StandardCharsets.US_ASCII)));
                    String to = "127.0.0.1:" + remote.getLocalPort() + " from 10.0.0.2:" + srcPort;
                    try {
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
}
