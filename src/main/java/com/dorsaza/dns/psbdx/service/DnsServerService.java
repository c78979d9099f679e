/*
 * Runs a DNS server on a UDP socket for as long as the service lives. onCreate prepares the
 * main-thread handler and the query handler, and onStartCommand either stops the server or posts
 * the foreground notification and starts the server once. startServer opens the socket and the
 * worker pool before it sets running and instance and starts the receive thread. stopServer undoes
 * this in reverse, sharing socket, executor and running with that thread.
 */
package com.dorsaza.dns.psbdx.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.dorsaza.dns.psbdx.R;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.ActivityUtils;
import unnamed.DnsQueryHandler;
import unnamed.DnsServer;
import unnamed.Logger;
import unnamed.NamedThreadFactory;
import unnamed.PrefsHelper;
import unnamed.ServiceStatsNotifier;

/**
 * Server mode (operation_mode SERVER): answers DNS for other devices, e.g. on a hotspot, on UDP
 * port server_port (5353), bound to loopback or, with server_listen_all_interfaces, to all
 * interfaces. DnsServer receives; each query is answered by ShieldTask mode 0 through
 * DnsQueryHandler with the client's address. Runs in the foreground with notification 1001.
 */
public class DnsServerService extends Service {
    /**
     * Cleared only while it still points to this service, so a stop never clears a newer one.
     */
    public static volatile DnsServerService instance;

    /**
     * Volatile, so a write on the main thread is seen by other threads without locking.
     */
    public volatile boolean running;
    public volatile DatagramSocket socket;
    public DnsQueryHandler queryHandler;
    public int port;
    public Handler mainHandler;
    public ExecutorService executor;
    public Thread receiveThread;
    public ServiceStatsNotifier statsNotifier;

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
        queryHandler = DnsQueryHandler.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && DnsVpnService.ACTION_STOP.equals(intent.getAction())) {
            stopServer();
            return START_NOT_STICKY;
        }
        SharedPreferences prefs = getSharedPreferences("dns_prefs", MODE_PRIVATE);
        // The port is not range-checked here; an out-of-range value throws a RuntimeException
        // while binding, which is caught below.
        port = prefs.getInt("server_port", 5353);
        startForeground(DnsVpnService.NOTIFICATION_ID,
                PrefsHelper.buildNotification(this, getString(R.string.notif_server_running, port), -1.0d, -1.0d));
        // A repeated start only refreshes the notification, so a changed port or interface setting
        // takes effect only after a stop and a new start.
        if (running) {
            return START_STICKY;
        }
        try {
            startServer(prefs.getBoolean("server_listen_all_interfaces", false));
        } catch (IOException | RuntimeException e) {
            Logger.warn("DNS server start failed: " + e);
            stopServer();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    public void startServer(boolean allInterfaces) throws IOException {
        // A port another server holds fails the start (no SO_REUSEADDR, which lets UDP share it).
        socket = new DatagramSocket(allInterfaces ? new InetSocketAddress(port)
                : new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        // With 8 threads and a queue of 1024, a query arriving while 1032 are outstanding is
        // silently dropped and its client gets no reply.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(8, 8, 30L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(1024), new NamedThreadFactory("dns-server", new AtomicInteger()),
                new ThreadPoolExecutor.DiscardPolicy());
        // Idle workers exit after 30 seconds, so a quiet server holds no worker threads.
        pool.allowCoreThreadTimeOut(true);
        executor = pool;
        running = true;
        instance = this;
        ActivityUtils.handler = mainHandler;
        PrefsHelper.updateStatus(this, getString(R.string.notif_server_running, port));
        PrefsHelper.setServiceState(this, 2);
        receiveThread = new Thread(new DnsServer(this), "dns-server-receive");
        // A daemon thread cannot keep the process alive on its own.
        receiveThread.setDaemon(true);
        receiveThread.start();
        statsNotifier = new ServiceStatsNotifier(this, PrefsHelper.CHANNEL_ID);
        mainHandler.post(statsNotifier);
    }

    /** Closes the socket, which ends the receive loop, and ends the service. */
    public void stopServer() {
        // State 0 is written only if a start had completed, so a failed start or a second stop
        // leaves the stored state unchanged.
        boolean wasRunning = running;
        running = false;
        if (instance == this) {
            instance = null;
        }
        if (statsNotifier != null) {
            mainHandler.removeCallbacks(statsNotifier);
        }
        // Copying the volatile field makes the null check and close act on the same socket.
        DatagramSocket s = socket;
        if (s != null) {
            s.close();
        }
        if (executor != null) {
            // Interrupts running workers and drops queued queries.
            executor.shutdownNow();
        }
        if (wasRunning) {
            PrefsHelper.setServiceState(this, 0);
        }
        stopForeground(true);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(DnsVpnService.NOTIFICATION_ID);
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // stopSelf from stopServer leads here with running already false, so the stop steps do not
        // run twice.
        if (running) {
            stopServer();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
