/*
 * Bundles many unrelated jobs into one Runnable: run() switches on caseId and casts target to the
 * type that case expects. A caseId must therefore be paired with the matching target type, or the
 * cast throws ClassCastException. Ids with no case, such as 0, 5 or 27, make run() do nothing.
 * Some cases block on network probes, database deletes or queue reads, while others touch views,
 * so whoever posts it must pick the right thread. Cases 15 and 20 end by posting a new instance
 * (14 or 19) to the main handler, with themselves as its target.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.dorsaza.dns.psbdx.R;
import com.dorsaza.dns.psbdx.service.DnsVpnService;
import com.dorsaza.dns.psbdx.ui.ConnectionCheckActivity;
import com.dorsaza.dns.psbdx.ui.FirewallActivity;
import com.dorsaza.dns.psbdx.ui.ListDetailActivity;
import com.dorsaza.dns.psbdx.ui.MainActivity;
import com.dorsaza.dns.psbdx.ui.ProxySetupActivity;
import com.dorsaza.dns.psbdx.ui.SplashActivity;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.WeakHashMap;

public final class SwitchRunnable implements Runnable {
    /**
     * Selects the branch in run() and so also decides which type target must have.
     */
    public final int caseId;
    /**
     * Payload for the chosen case; for cases 14 and 19 it is another SwitchRunnable, and that
     * runnable's own target is what gets read.
     */
    public final Object target;

    public SwitchRunnable(int caseId, Object target) {
        this.caseId = caseId;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (caseId) {
            case 3: {
                ConnectionCheckActivity connectionCheckActivity = ((ConnectionCheckDialogListener) target).activity;
                // Skips the check once the activity is finishing or flagged stopped, so a delayed
                // post does nothing on a screen that is going away.
                if (connectionCheckActivity.isFinishing() || connectionCheckActivity.stopped) {
                    return;
                }
                connectionCheckActivity.runCheck();
                return;
            }
            case 4: {
                // The service is reached through the TaskRunnable's target, and nothing happens
                // unless a stop was requested.
                DnsVpnService dnsVpnService = (DnsVpnService) ((TaskRunnable) target).target;
                if (dnsVpnService.stopPending) {
                    // teardown runs before stopSelf so the service's own cleanup happens before it
                    // asks to be stopped.
                    dnsVpnService.teardown();
                    dnsVpnService.stopSelf();
                    return;
                }
                return;
            }
            case 7: {
                FirewallActivity firewallActivity = (FirewallActivity) target;
                // Each run refreshes the status and re-posts this same instance 2000 ms later,
                // giving a 2-second repeating poll for as long as it stays queued.
                FirewallActivity.updateStatus(firewallActivity);
                firewallActivity.mainHandler.postDelayed(this, 2000L);
                return;
            }
            case 9: {
                ListDetailActivity listDetailActivity = (ListDetailActivity) ((ActionTask) target).owner;
                // Name and URL are stored before resetList so the reset sees the new values; the
                // title shows the same string as listName.
                listDetailActivity.listName = (String) ((ActionTask) target).extra;
                listDetailActivity.listUrl = (String) ((ActionTask) target).second;
                listDetailActivity.titleView.setText((String) ((ActionTask) target).extra);
                ListDetailActivity.resetList(listDetailActivity);
                return;
            }
            case 10:
                ListDetailActivity.resetList(((ListRunnable) target).activity);
                return;
            case 11: {
                // online starts true, so any of these reports online with no probe at all: a
                // missing app context, a null ConnectivityManager, an exception while listing
                // networks, or a validated network.
                boolean online = true;
                Context context = Prefs.appContext;
                if (context != null) {
                    // Collects internet-capable, non-VPN networks that are not validated; only
                    // these get probed.
                    ArrayList<Network> candidates = new ArrayList<>();
                    // Probing is skipped when a validated network exists or the networks cannot be listed
                    boolean probe = true;
                    try {
                        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
                        if (connectivityManager == null) {
                            probe = false;
                        } else {
                            for (Network network : connectivityManager.getAllNetworks()) {
                                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                                // A validated non-VPN internet network counts as online with no
                                // probe.
                                if (networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                                    if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                                        probe = false;
                                        break;
                                    }
                                    candidates.add(network);
                                }
                            }
                        }
                    } catch (Exception e) {
                        probe = false;
                    }
                    if (probe) {
                        // From here connectivity must be proven: if no candidate connects, or the
                        // candidate list is empty, the result stays false.
                        online = false;
                        // online_probe_hosts / online_probe_port replace the probe targets (a
                        // listener on this machine in runs and tests).
                        SharedPreferences probePrefs = context.getSharedPreferences("dns_prefs", Context.MODE_PRIVATE);
                        // Hosts come from a comma-separated preference, each entry is trimmed
                        // before use, and the port defaults to 443.
                        String[] probeHosts = probePrefs.getString("online_probe_hosts", "1.1.1.1,8.8.8.8").split(",");
                        int probePort = probePrefs.getInt("online_probe_port", 443);
                        // The label lets one successful connection leave both loops at once.
                        networks:
                        for (Network network : candidates) {
                            for (int i = 0; i < probeHosts.length; i++) {
                                String host = probeHosts[i].trim();
                                Socket socket = null;
                                try {
                                    // The socket comes from that network's own factory, so the
                                    // attempt is bound to that network rather than the default
                                    // route.
                                    socket = network.getSocketFactory().createSocket();
                                    // Each attempt waits at most 3000 ms. For example, two hosts
                                    // on two candidate networks that all fail take about 2 × 2 × 3
                                    // s = 12 s.
                                    socket.connect(new InetSocketAddress(host, probePort), 3000);
                                } catch (Exception e) {
                                    // A failed connect closes any half-created socket and moves on
                                    // to the next host.
                                    if (socket != null) {
                                        try {
                                            socket.close();
                                        } catch (Exception ignored) {
                                        }
                                    }
                                    continue;
                                } catch (Throwable th) {
                                    // Throwables that are not Exceptions still close the socket,
                                    // but they are rethrown and end run().
                                    if (socket != null) {
                                        try {
                                            socket.close();
                                        } catch (Exception ignored) {
                                        }
                                    }
                                    throw th;
                                }
                                try {
                                    // Close failures are ignored: the connect already succeeded,
                                    // which is all the probe needs.
                                    socket.close();
                                } catch (Exception ignored) {
                                }
                                online = true;
                                break networks;
                            }
                        }
                    }
                }
                ((UiTask) target).activity.runOnUiThread(new VpnStatusTask(this, online, 1));
                return;
            }
            case 12: {
                MainActivity mainActivity = ((ActivityRef) target).activity;
                mainActivity.refreshState();
                return;
            }
            // Cases 12 and 13 do the same refresh.
            case 13: {
                MainActivity mainActivity = ((ActivityRef) target).activity;
                mainActivity.refreshState();
                return;
            }
            case 14: {
                // target is the case-15 runnable that posted this one, and its own target supplies
                // the CallbackHolder.
                CallbackHolder holder = (CallbackHolder) ((SwitchRunnable) target).target;
                MainActivity mainActivity = ((MainActivityClickListener) holder.callback).activity;
                // The shown log list is cleared, then stats are updated, after case 15 deleted the
                // rows.
                mainActivity.clearLogList();
                mainActivity.updateStats();
                return;
            }
            case 15: {
                SQLiteOpenHelper helper = ((MainActivityClickListener) ((CallbackHolder) target).callback).activity.database;
                // The delete holds the helper's monitor, so other code that synchronizes on the
                // same helper can't interleave with it.
                synchronized (helper) {
                    // Passing null for both the where clause and its arguments deletes every row
                    // of query_logs.
                    helper.getWritableDatabase().delete("query_logs", null, null);
                }
                MainActivity mainActivity = ((MainActivityClickListener) ((CallbackHolder) target).callback).activity;
                // The UI follow-up runs as case 14 on the main handler and reaches the activity
                // back through this runnable.
                mainActivity.mainHandler.post(new SwitchRunnable(14, this));
                return;
            }
            case 16: {
                MainActivity mainActivity = ((ListChangeCallback) target).parent.activity;
                mainActivity.reloadLists();
                return;
            }
            case 17: {
                MainActivity mainActivity = ((ListRemoveCallback) target).parent.activity;
                mainActivity.reloadLists();
                return;
            }
            case 18: {
                MainActivity mainActivity = (MainActivity) ((ActionTask) target).owner;
                // primary holds the rule text that the toast formats into its message.
                String rule = (String) ((ActionTask) target).primary;
                Toast.makeText(mainActivity, mainActivity.getString(R.string.toast_rule_added, rule), Toast.LENGTH_SHORT).show();
                mainActivity.reloadLists();
                return;
            }
            case 19: {
                MainActivity mainActivity = ((RemoveRuleTask) ((SwitchRunnable) target).target).activity;
                mainActivity.reloadLists();
                return;
            }
            case 20: {
                RemoveRuleTask removeTask = (RemoveRuleTask) target;
                MainActivity mainActivity = removeTask.activity;
                // Database removal happens here, off the main thread. The list reload is posted to
                // the UI handler as case 19, which refills the rules adapter there.
                mainActivity.database.removeEntry(removeTask.entry);
                // After the entry is removed, a blocklist reload is scheduled before the UI reload
                // is posted.
                mainActivity.blocklistManager.scheduleReload();
                mainActivity.mainHandler.post(new SwitchRunnable(19, this));
                return;
            }
            case 21: {
                // The activity is two steps away: the task's owner is an ActionDialogListener, and
                // that listener's target is the activity.
                MainActivity mainActivity = (MainActivity) ((ActionDialogListener) ((BackgroundTask2) target).owner).target;
                Toast.makeText(mainActivity, R.string.toast_source_added, Toast.LENGTH_SHORT).show();
                mainActivity.reloadLists();
                return;
            }
            case 22: {
                Context context = (Context) target;
                try {
                    Intent intent = new Intent(context, DnsVpnService.class);
                    // API 26 and later take the foreground-service start path; older versions use
                    // plain startService.
                    if (Build.VERSION.SDK_INT >= 26) {
                        ServiceStarter.startForegroundService(context, intent);
                    } else {
                        context.startService(intent);
                    }
                    return;
                } catch (RuntimeException e) {
                    return;
                }
            }
            case 23: {
                ProxySetupActivity proxySetupActivity = (ProxySetupActivity) target;
                // Opens the connection check screen from the proxy setup screen.
                proxySetupActivity.startActivity(new Intent(proxySetupActivity, ConnectionCheckActivity.class));
                return;
            }
            case 24: {
                ProxySetupActivity proxySetupActivity = ((ProxySetupClickListener) target).activity;
                TextView summaryView = proxySetupActivity.appsSummaryView;
                // The summary view may not exist. restartPending and updateState() apply regardless.
                if (summaryView != null) {
                    summaryView.setText(PrefsHelper.describeSplitTunnel(proxySetupActivity, proxySetupActivity.dnsPrefs, SplitTunnelLabels.PROXY));
                }
                proxySetupActivity.restartPending = true;
                proxySetupActivity.updateState();
                return;
            }
            case 25: {
                PacketRelay packetRelay = (PacketRelay) target;
                // One timestamp is taken for the whole sweep, so every connection is judged
                // against the same time.
                long nowMillis = PacketRelay.nowMillis();
                // values() is cast unchecked to a TcpConnection collection, so an element of any
                // other type would fail inside the loop.
                for (TcpConnection session : (Collection<TcpConnection>) packetRelay.connections.values()) {
                    try {
                        // A RuntimeException from one session is swallowed so the remaining
                        // sessions are still checked.
                        session.checkTimeout(nowMillis);
                    } catch (RuntimeException e) {
                    }
                }
                return;
            }
            case 26: {
                TcpConnection session = (TcpConnection) target;
                try {
                    while (true) {
                        // take() blocks until a chunk or sentinel arrives, so this case keeps its
                        // thread busy until it returns.
                        Object take = session.writeQueue.take();
                        // LOCK is a sentinel that stops the writer. AUX_LOCK is a sentinel
                        // that half-closes the socket's output and stops.
                        if (take == PacketRelay.LOCK) {
                            return;
                        }
                        if (take == PacketRelay.AUX_LOCK) {
                            try {
                                // A failure to half-close is ignored; either way the writer ends.
                                session.socket.shutdownOutput();
                                return;
                            } catch (IOException e) {
                                return;
                            }
                        }
                        byte[] bytes = (byte[]) take;
                        // Each chunk is flushed right away rather than held for the next one.
                        session.output.write(bytes);
                        session.output.flush();
                        synchronized (session) {
                            // pendingBytes falls by the size just written, so a 1460-byte chunk
                            // lowers it by 1460. This happens under the session lock together with
                            // the window check, so both see one consistent state.
                            session.pendingBytes.addAndGet(-bytes.length);
                            // A window update is sent only when state is not 3 and sendWindow is
                            // below 5840.
                            if (session.state != 3 && session.sendWindow < 5840) {
                                session.sendWindowUpdate();
                            }
                        }
                    }
                } catch (IOException e) {
                    synchronized (session) {
                        // A write failure closes the session with true, under the session lock.
                        session.close(true);
                    }
                    return;
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so code that owns this thread can still see it.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            case 28:
                // Hands the splash screen to SplashActivity.navigateNext.
                SplashActivity.navigateNext((SplashActivity) target);
                return;
        }
    }
}
