package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.system.OsConstants;

import com.dorsaza.dns.psbdx.service.DnsVpnService;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Decides, per connection, whether an app's traffic passes the proxy route's app list. Depending on the
 * proxy scope the stored list is either an include list or an exclude list; results are cached per UID.
 */
public final class AppRouteFilter {
    public final Object context;
    public boolean includeMode;
    public final Object packageManager;
    public final Object appList;
    public final Object uidCache;

    /**
     * This constructor is for per-connection app filtering. The proxy scope decides whether the
     * stored app list is read as an include list or an exclude list.
     */
    public AppRouteFilter(DnsVpnService service, SharedPreferences prefs) {
        this.uidCache = new ConcurrentHashMap();
        this.context = service.getApplicationContext();
        this.packageManager = ((Context) context).getPackageManager();
        boolean scopeIncludeMode = SplitTunnelPrefs.isIncludeMode(prefs, SplitTunnelLabels.PROXY);
        this.includeMode = scopeIncludeMode;
        // Only the list that matches the current mode is loaded. The other preference key is never
        // read.
        Set<String> stored = scopeIncludeMode
                ? prefs.getStringSet("proxy_route_include_apps", null)
                : prefs.getStringSet("proxy_route_exclude_apps", null);
        this.appList = SplitTunnelPrefs.copyOf(stored);
    }

    /**
     * Returns whether the app owning the given TCP connection passes the include or exclude list.
     * Connections whose owner cannot be found return true.
     */
    public boolean isAppAllowed(int localPort,
                                int remotePort,
                                String localAddress,
                                String remoteAddress) {
        ConcurrentHashMap cache = (ConcurrentHashMap) uidCache;
        int uid = NetworkUtils.findUid((Context) context, OsConstants.IPPROTO_TCP, localAddress,
                localPort, remoteAddress, remotePort);
        // If no owner is found for the connection, it is allowed and nothing is cached.
        if (uid == -1) {
            return true;
        }
        // Results are cached per UID for the life of this instance. A changed app list only takes
        // effect in a new instance.
        Boolean cached = (Boolean) cache.get(uid);
        if (cached != null) {
            return cached;
        }
        String[] packages = ((PackageManager) packageManager).getPackagesForUid(uid);
        // A UID with no packages gives an empty list. It is then refused in include mode and
        // allowed in exclude mode.
        Collection packageList = packages == null ? Collections.emptyList() : Arrays.asList(packages);
        boolean includeMode = this.includeMode;
        Set appList = (HashSet) this.appList;
        boolean result = true;
        // An empty app list allows every app in either mode. For example, include list {a} and
        // packages [b, a] give any = true, so the app is allowed.
        if (!appList.isEmpty()) {
            boolean any = false;
            Iterator iterator = packageList.iterator();
            while (true) {
                if (!iterator.hasNext()) {
                    break;
                } else if (appList.contains(iterator.next())) {
                    any = true;
                    break;
                }
            }
            result = includeMode ? any : !any;
        }
        cache.put(uid, result);
        return result;
    }

}
