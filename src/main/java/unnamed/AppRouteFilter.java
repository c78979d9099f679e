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
        boolean scopeIncludeMode = ActivityUtils.isIncludeMode(prefs, ApplyScope.PROXY);
        this.includeMode = scopeIncludeMode;
        // Only the list that matches the current mode is loaded. The other preference key is never
        // read.
        Set<String> stored = scopeIncludeMode
                ? prefs.getStringSet("proxy_route_include_apps", null)
                : prefs.getStringSet("proxy_route_exclude_apps", null);
        this.appList = ActivityUtils.toHashSet(stored);
    }

    /**
     * Records the failure, if any, and hands the outcome to the failure handler.
     */
    public IOException handleFailure(boolean routeException, boolean requestSendStarted, IOException e) {
        // The failure methods cast the untyped fields to FailureHandler, RouteTracker and
        // RouteSelector, so they need an instance built with the second constructor.
        FailureHandler failureHandler = (FailureHandler) context;
        if (e != null) {
            trackFailure(e);
        }
        return failureHandler.messageDone(this, requestSendStarted, routeException, e);
    }

    /**
     * Reads the response headers and, if there are any, binds the result to this instance.
     * An IOException is recorded before it is rethrown.
     */
    public Exchange acquireConnection(boolean expectContinue) {
        try {
            Exchange result = ((RouteSelector) appList).readResponseHeaders(expectContinue);
            if (result != null) {
                result.owner = this;
            }
            return result;
        } catch (Exception e) {
            if (e instanceof IOException) {
                trackFailure((IOException) e);
            }
            throw sneakyThrow(e);
        }
    }

    /** Responds to the failure of {@code e}. May mark the connection as unhealthy. */
    public void trackFailure(IOException e) {
        this.includeMode = true;
        ((RouteTracker) packageManager).recordFailure(e);
        ConnectionState connection = ((RouteSelector) appList).connection();
        FailureHandler failureHandler = (FailureHandler) context;
        // The failure counters and flags are changed while holding the connection's lock, so they
        // stay consistent with other code that locks the same connection.
        synchronized (connection) {
            if (e instanceof Http2ErrorException) {
                // The first error with code 8 is only counted. From the second one on, the
                // connection takes no new exchanges and the route failure count goes up.
                if (((Http2ErrorException) e).errorCode == 8) {
                    connection.refusedStreamCount++;
                    if (connection.refusedStreamCount > 1) {
                        connection.noNewExchanges = true;
                        connection.routeFailureCount++;
                    }
                } else if (((Http2ErrorException) e).errorCode != 9 || !failureHandler.canceled) {
                    connection.noNewExchanges = true;
                    connection.routeFailureCount++;
                }
            } else if (connection.http2Connection == null || e instanceof FailureException) {
                connection.noNewExchanges = true;
                // Only a connection that never succeeded counts the route as failed.
                if (connection.successCount == 0) {
                    ConnectionState.connectFailed(failureHandler.client, connection.route, e);
                    connection.routeFailureCount++;
                }
            }
        }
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
        int uid = AppUtils2.findUid((Context) context, OsConstants.IPPROTO_TCP, localAddress,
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
                } else if (appList.contains((String) iterator.next())) {
                    any = true;
                    break;
                }
            }
            result = includeMode ? any : !any;
        }
        cache.put(uid, result);
        return result;
    }

    /**
     * This constructor reuses the same fields for failure tracking: context holds the handler,
     * packageManager the tracker, and appList the selector.
     */
    public AppRouteFilter(FailureHandler failureHandler, RouteTracker routeTracker, RouteSelector routeSelector) {
        this.context = failureHandler;
        this.packageManager = routeTracker;
        this.appList = routeSelector;
        this.uidCache = routeSelector.connection();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
