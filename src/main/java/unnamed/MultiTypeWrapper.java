/*
 * Implements several unrelated roles in one class: toast callbacks on a MainActivity, a port-80
 * socket opener for a WebShieldProxy, and a synchronized filler for an LruCache of CacheEntry
 * values. Each method casts target to the type its role needs, so calling a method that does not
 * match the instance's target fails with a ClassCastException.
 */
package unnamed;

import android.content.Context;
import android.widget.Toast;

import com.dorsaza.dns.psbdx.R;
import com.dorsaza.dns.psbdx.ui.MainActivity;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/* Shared implementation of several callback and wrapper roles; the kind selects what target holds. */
public class MultiTypeWrapper implements StatusCallback {
    public final int kind;
    public final Object target;

    public MultiTypeWrapper(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Decodes as ISO-8859-1 so each byte becomes exactly one char, drops carriage returns, keeps
     * newline and tab, and turns other control characters and anything from 0x7f up into a dot;
     * bytes a, CR, LF, 0x01, 0xE9 give "a\n..".
     */
    public static String toPrintableString(byte[] data, int size) {
        StringBuilder result = new StringBuilder(size);
        String lineData = new String(data, 0, size, StandardCharsets.ISO_8859_1);
        for (int i = 0; i < lineData.length(); i++) {
            char c = lineData.charAt(i);
            if (c != '\r') {
                if (c != '\n' && c != '\t' && (c < ' ' || c >= '\u007f')) {
                    result.append('.');
                } else {
                    result.append(c);
                }
            }
        }
        return result.toString();
    }

    /**
     * Returns null unless the port is 80 and either the host is the shield address or bypass is
     * off, inspection is on and at least one of the warning, download or payload-recording options
     * is enabled.
     */
    public Socket openProxySocket(int port, String host) throws IOException {
        WebShieldProxy proxy = (WebShieldProxy) this.target;
        ConcurrentHashMap activePorts = proxy.pendingTokens;
        boolean isShieldHost = host.equals(proxy.shieldAddress);
        if (port != 80) {
            return null;
        }
        if (!isShieldHost) {
            AppContextHolder holder = proxy.context;
            Context context = holder.appContext;
            if (!holder.bypass && NetworkUtils.getPreferences(context).getBoolean("shield_inspect_web", false) &&
                    (NetworkUtils.getPreferences(context).getBoolean("shield_http_warning", true) ||
                            NetworkUtils.getPreferences(context).getBoolean("shield_download", true) ||
                            NetworkUtils.getPreferences(context).getBoolean("shield_record_payloads", false))) {
            } else {
                return null;
            }
        }
        // Route plain HTTP through the local inspection server, keyed by the client's local port
        Socket clientSocket = new Socket();
        try {
            // Binding first fixes the local port, so the request can be stored under that port
            // before connecting and already exists when the connection reaches the server socket.
            clientSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            activePorts.put(clientSocket.getLocalPort(), new ConnectionRequest(host, port, isShieldHost));
            clientSocket.connect(
                    new InetSocketAddress(InetAddress.getLoopbackAddress(), proxy.serverSocket.getLocalPort()), 3000);
            return clientSocket;
        } catch (IOException e) {
            // Drops the pending entry after a failed connect so it does not stay in the map.
            activePorts.remove(Integer.valueOf(clientSocket.getLocalPort()));
            clientSocket.close();
            throw e;
        }
    }

    public synchronized void cacheEntries(String hostname, ArrayList list) {
        if (hostname == null || hostname.isEmpty()) {
            return;
        }
        // Entries expire 600000 ms, i.e. ten minutes, after they are cached; a hash of 0 is
        // skipped.
        long expiry = System.currentTimeMillis() + 600000;
        for (Object entry : list) {
            Integer num = (Integer) entry;
            int hash = num.intValue();
            if (hash != 0) {
                ((LruCache) this.target).put(num, new CacheEntry(hostname, expiry));
            }
        }
    }

    @Override
    public void onMessage(String message) {
        Toast.makeText(((MainActivityHolder) this.target).activity, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSyncComplete(int count) {
        // Re-enables the sync button before reporting the count and reloading the activity's data.
        MainActivity activity = ((MainActivityHolder) this.target).activity;
        activity.syncButton.setEnabled(true);
        Toast.makeText(activity, activity.getString(R.string.toast_sync_complete, Integer.valueOf(count)), Toast.LENGTH_LONG).show();
        activity.reloadData();
    }

    @Override
    public void onError(String message) {
        MainActivity activity = ((MainActivityHolder) this.target).activity;
        activity.syncButton.setEnabled(true);
        Toast.makeText(activity, activity.getString(R.string.toast_sync_error, message), Toast.LENGTH_LONG).show();
    }

    public MultiTypeWrapper(String entryLabel, byte[] data) {
        // Stores the data bytes as the target under kind 15.
        this(15, data);
    }

    public MultiTypeWrapper(int kind) {
        this.kind = kind;
        // Only kinds 13 and 27 create their own target; any other kind leaves it null.
        switch (kind) {
            case 13:
                this.target = new LruCache(256, 0.75f, true);
                break;
            case 27:
                this.target = new ArrayDeque();
                break;
            default:
                this.target = null;
        }
    }
}
