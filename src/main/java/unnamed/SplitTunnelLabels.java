/*
 * Two fixed instances cover the two scopes. Each pairs string resource ids for the dialog with the
 * three SharedPreferences keys that RoutingShowListener writes and SplitTunnelPrefs reads, so the
 * scopes never share stored choices.
 */
package unnamed;

import com.dorsaza.dns.psbdx.R;

/** Texts and preference keys of one split-tunnel scope: the whole VPN, or the proxy. */
public final class SplitTunnelLabels {
    /**
     * The VPN scope's keys all start with vpn_route and the proxy scope's with proxy_route, which
     * keeps the two sets apart.
     */
    public static final SplitTunnelLabels APP_WIDE = new SplitTunnelLabels(R.string.split_title_vpn, R.string.split_exclude_desc, R.string.split_include_desc,
            "vpn_route_include_mode", "vpn_route_include_apps", "vpn_route_exclude_apps");
    public static final SplitTunnelLabels PROXY = new SplitTunnelLabels(R.string.split_title_proxy, R.string.split_proxy_exclude_desc, R.string.split_proxy_include_desc,
            "proxy_route_include_mode", "proxy_route_include_apps", "proxy_route_exclude_apps");

    public final int title;
    /**
     * The exclude and include button labels are the same for every scope; only the title and the
     * descriptions differ.
     */
    public final int excludeLabel = R.string.split_exclude;
    public final int includeLabel = R.string.split_include;
    public final int excludeDesc;
    public final int includeDesc;
    /**
     * Key of a boolean: true keeps only the listed apps, false leaves the listed apps out.
     */
    public final String includeModeKey;
    public final String includedAppsKey;
    public final String excludedAppsKey;

    public SplitTunnelLabels(int title, int excludeDesc, int includeDesc, String includeModeKey, String includedAppsKey, String excludedAppsKey) {
        this.title = title;
        this.excludeDesc = excludeDesc;
        this.includeDesc = includeDesc;
        this.includeModeKey = includeModeKey;
        this.includedAppsKey = includedAppsKey;
        this.excludedAppsKey = excludedAppsKey;
    }
}
