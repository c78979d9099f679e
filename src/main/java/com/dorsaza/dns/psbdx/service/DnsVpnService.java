package com.dorsaza.dns.psbdx.service;

import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.dorsaza.dns.psbdx.R;
import com.dorsaza.dns.psbdx.nativecore.NativeCore;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.ActivityUtils;
import unnamed.AppRouteFilter;
import unnamed.NetworkUtils;
import unnamed.CidrRange;
import unnamed.DnsQueryHandler;
import unnamed.Logger;
import unnamed.MultiTypeWrapper;
import unnamed.NamedThreadFactory;
import unnamed.PacketRelay;
import unnamed.Prefs;
import unnamed.PrefsHelper;
import unnamed.ProxyConfig;
import unnamed.ServiceStatsNotifier;
import unnamed.ShieldUtils;
import unnamed.SplitTunnelLabels;
import unnamed.SplitTunnelPrefs;
import unnamed.TaskRunnable;
import unnamed.TunnelCallbacks;
import unnamed.UdpRelay;
import unnamed.UpstreamBridge;
import unnamed.VpnStatusTask;
import unnamed.WebShieldProxy;

/**
 * The local VPN. The tun has the address 10.0.0.2 and names 10.0.0.1 as its DNS server, so the
 * apps' DNS queries come in through it. TaskRunnable 15 reads the tun; BackgroundTask2 0 answers
 * each UDP query to port 53 through DnsQueryHandler and writes the reply to tunOutput. TCP to
 * 10.0.0.1 goes to the web shield (secondaryRelay) when it runs.
 *
 * With a valid loopback SOCKS5 proxy in "proxy_settings" (proxy-routing mode), all IPv4 traffic
 * but local networks is routed into the tun and primaryRelay (a PacketRelay) takes every packet:
 * TCP through the proxy or directly, other UDP through protected sockets, DNS through its own pool.
 *
 * Started by SwitchRunnable 22 (a foreground service, notification 1001); stopped by stopVpn(),
 * the notification's stop action or the system (onRevoke). The apps of the whole-VPN split tunnel
 * (SplitTunnelLabels.APP_WIDE) are applied to the builder.
 */
public class DnsVpnService extends VpnService {
    public static final int NOTIFICATION_ID = 1001;
    public static final String ACTION_STOP = "com.dorsaza.dns.psbdx.service.STOP";
    public static final String TUN_ADDRESS = "10.0.0.2";
    public static final String DNS_ADDRESS = "10.0.0.1";
    /** Local networks that proxy-routing leaves outside the tun: a.b.0.0/prefix. */
    public static final CidrRange[] LOCAL_RANGES = {
            Prefs.cidrOf(10, 0, 8), Prefs.cidrOf(172, 16, 12), Prefs.cidrOf(192, 168, 16),
            Prefs.cidrOf(169, 254, 16), Prefs.cidrOf(127, 0, 8), Prefs.cidrOf(224, 0, 3)};

    public static volatile DnsVpnService instance;

    public volatile boolean running;
    public volatile boolean stopPending;
    public Handler mainHandler;
    public volatile PacketRelay primaryRelay;
    public volatile PacketRelay secondaryRelay;
    public ExecutorService dnsExecutor;
    public DnsQueryHandler queryHandler;
    public volatile FileOutputStream tunOutput;
    public FileInputStream tunInput;
    public ParcelFileDescriptor tunInterface;
    public Thread tunThread;
    public TunnelCallbacks callbacks;
    public WebShieldProxy webShield;
    public ServiceStatsNotifier statsNotifier;
    public long usageSince;
    /**
     * While the firewall runs, keeps the packet core's foreground uid at the app last moved to the
     * foreground (its background rule blocks the others). Without usage access no events come and it stays -1.
     */
    public final Runnable foregroundWatcher = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            long now = System.currentTimeMillis();
            UsageEvents events = ((UsageStatsManager) getSystemService(USAGE_STATS_SERVICE)).queryEvents(usageSince, now + 1);
            usageSince = now;
            UsageEvents.Event event = new UsageEvents.Event();
            while (events.getNextEvent(event)) {
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    try {
                        NativeCore.setForegroundUid(getPackageManager().getPackageUid(event.getPackageName(), 0));
                    } catch (PackageManager.NameNotFoundException ignored) {
                    }
                }
            }
            mainHandler.postDelayed(this, 1000L);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
        queryHandler = DnsQueryHandler.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopVpn();
            return START_NOT_STICKY;
        }
        // The foreground start comes first: Android 8+ ends a service started with
        // startForegroundService that has not called startForeground within a few seconds.
        startForeground(NOTIFICATION_ID,
                PrefsHelper.buildNotification(this, getString(R.string.notif_vpn_starting), -1.0d, -1.0d));
        if (running) {
            return START_STICKY;
        }
        try {
            startVpn();
        } catch (Exception e) {
            Logger.warn("VPN start failed: " + e);
            stopPending = true;
            teardown();
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    public void startVpn() throws IOException {
        stopPending = false;
        SharedPreferences prefs = getSharedPreferences("dns_prefs", MODE_PRIVATE);
        ProxyConfig proxy = ProxyConfig.load(this);
        boolean proxyRouting = proxy.isValid();
        // The firewall judges every app's packets, so it too takes all IPv4 traffic into the tun.
        boolean firewall = getSharedPreferences("firewall", MODE_PRIVATE).getBoolean("enabled", false) && NativeCore.available;

        Builder builder = new Builder();
        builder.setSession(getString(R.string.app_name));
        builder.addAddress(TUN_ADDRESS, 32);
        builder.addDnsServer(DNS_ADDRESS);
        builder.setMtu(1500);
        if (proxyRouting || firewall) {
            ArrayList<CidrRange> routes = new ArrayList<>();
            Prefs.buildCidrs(0, 0, LOCAL_RANGES, routes);
            for (CidrRange route : routes) {
                builder.addRoute(PacketRelay.ipToString(route.address), route.prefixLength);
            }
        }
        builder.addRoute(DNS_ADDRESS, 32);
        applyAppRouting(builder, prefs, proxyRouting ? proxy.packageName : null);
        builder.setBlocking(true);
        if (Build.VERSION.SDK_INT >= 29) {
            builder.setMetered(false);
        }
        ParcelFileDescriptor pfd = builder.establish();
        if (pfd == null) {
            throw new IOException("VPN permission not granted");
        }
        tunInterface = pfd;
        FileDescriptor fd = pfd.getFileDescriptor();
        tunInput = new FileInputStream(fd);
        tunOutput = new FileOutputStream(fd);
        callbacks = new TunnelCallbacks(this, 1);
        Prefs.setProxyConfig(proxyRouting ? proxy : null);

        ThreadPoolExecutor pool = new ThreadPoolExecutor(8, 8, 30L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(1024), new NamedThreadFactory("vpn-dns", new AtomicInteger()),
                new ThreadPoolExecutor.DiscardPolicy());
        pool.allowCoreThreadTimeOut(true);
        dnsExecutor = pool;

        // The web shield serves the block page at 10.0.0.1 and, in proxy-routing mode, may inspect
        // plain HTTP. The VPN runs without it when it cannot start.
        if (prefs.getBoolean("shield_blocklist_page", true) || prefs.getBoolean("shield_inspect_web", false)) {
            try {
                webShield = ShieldUtils.createWebShield(this, false, callbacks);
            } catch (IOException | RuntimeException e) {
                Logger.warn("web shield not started: " + e);
                webShield = null;
            }
        }
        MultiTypeWrapper shieldRoute = webShield != null ? new MultiTypeWrapper(14, webShield) : null;
        if (proxyRouting || firewall) {
            PacketRelay relay = new PacketRelay(proxy, callbacks, queryHandler, null,
                    new AppRouteFilter(this, prefs), callbacks);
            relay.udpRelay = new UdpRelay(callbacks);
            relay.webShield = shieldRoute;
            if (firewall) {
                NetworkUtils.refreshStatus(this);
                relay.upstream = new UpstreamBridge((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE));
                usageSince = System.currentTimeMillis() - 3600000L;
                mainHandler.post(foregroundWatcher);
            }
            primaryRelay = relay;
        } else if (shieldRoute != null) {
            PacketRelay relay = new PacketRelay(null, callbacks, queryHandler, null, null, callbacks);
            relay.webShield = shieldRoute;
            secondaryRelay = relay;
        }
        running = true;
        instance = this;
        ActivityUtils.proxyMode = proxyRouting ? 2 : 0;
        ActivityUtils.handler = mainHandler;
        PrefsHelper.setServiceState(this, 2);
        tunThread = new Thread(new TaskRunnable(this, 15, tunInput), "tun-reader");
        tunThread.setDaemon(true);
        tunThread.start();
        if (proxyRouting) {
            mainHandler.post(new VpnStatusTask(this, false, 0));
        } else {
            PrefsHelper.updateStatus(this, getString(R.string.notif_vpn_running));
        }
        statsNotifier = new ServiceStatsNotifier(this, PrefsHelper.CHANNEL_ID);
        mainHandler.post(statsNotifier);
    }

    /**
     * The split-tunnel choice for the whole VPN. Include mode lets only the listed apps in (all
     * apps when the list is empty); exclude mode leaves the listed ones out. The proxy app itself
     * always stays outside, so its own traffic cannot loop back into the tun.
     */
    public void applyAppRouting(Builder builder, SharedPreferences prefs, String proxyPackage) {
        SplitTunnelLabels labels = SplitTunnelLabels.APP_WIDE;
        boolean include = SplitTunnelPrefs.isIncludeMode(prefs, labels);
        Set<String> apps = new HashSet<>();
        Set<String> stored = prefs.getStringSet(include ? labels.includedAppsKey : labels.excludedAppsKey, null);
        if (stored != null) {
            apps.addAll(stored);
        }
        if (include) {
            if (proxyPackage != null) {
                apps.remove(proxyPackage);
            }
            for (String app : apps) {
                try {
                    builder.addAllowedApplication(app);
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.warn("app to include not installed: " + app);
                }
            }
        } else {
            if (proxyPackage != null && !proxyPackage.isEmpty()) {
                apps.add(proxyPackage);
            }
            for (String app : apps) {
                try {
                    builder.addDisallowedApplication(app);
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.warn("app to exclude not installed: " + app);
                }
            }
        }
    }

    /** Stops at the user's request: teardown now, then the service ends. */
    public void stopVpn() {
        stopPending = true;
        teardown();
        stopSelf();
    }

    /**
     * Closes the tun and everything serving it. Safe to call more than once. The tun reader ends
     * on the closed descriptor; its end-of-stream task (SwitchRunnable 4) finds stopPending set.
     */
    public void teardown() {
        boolean wasRunning = running;
        running = false;
        stopPending = true;
        if (instance == this) {
            instance = null;
        }
        if (statsNotifier != null && mainHandler != null) {
            mainHandler.removeCallbacks(statsNotifier);
            mainHandler.removeCallbacks(foregroundWatcher);
        }
        NativeCore.setForegroundUid(-1);
        PacketRelay relay = primaryRelay;
        primaryRelay = null;
        if (relay != null) {
            relay.stop();
        }
        relay = secondaryRelay;
        secondaryRelay = null;
        if (relay != null) {
            relay.stop();
        }
        WebShieldProxy shield = webShield;
        webShield = null;
        if (shield != null) {
            shield.close();
        }
        if (dnsExecutor != null) {
            dnsExecutor.shutdownNow();
        }
        tunOutput = null;
        ParcelFileDescriptor pfd = tunInterface;
        tunInterface = null;
        if (pfd != null) {
            try {
                pfd.close();
            } catch (IOException | RuntimeException ignored) {
            }
        }
        Thread reader = tunThread;
        if (reader != null) {
            reader.interrupt();
        }
        Prefs.setProxyConfig(null);
        ActivityUtils.proxyMode = 0;
        if (wasRunning) {
            PrefsHelper.setServiceState(this, 0);
        }
        stopForeground(true);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(NOTIFICATION_ID);
        }
    }

    @Override
    public void onRevoke() {
        // Another VPN took over or the user revoked the permission.
        stopVpn();
    }

    @Override
    public void onDestroy() {
        teardown();
        super.onDestroy();
    }
}
