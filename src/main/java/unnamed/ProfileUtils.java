package unnamed;

import java.util.Locale;

public final class ProfileUtils {
    /** A speed-test figure (Mbps or ms): two decimals below 10, one above. */
    public static String formatSpeedFigure(double value) {
        return String.format(Locale.US, value < 10 ? "%.2f" : "%.1f", value);
    }

    /** Brings the shared service state in line with a running VPN service before its status shows. */
    public static void syncProfile(com.dorsaza.dns.psbdx.service.DnsVpnService service) {
        ActivityUtils.serviceState = service.running ? 2 : 0;
        ActivityUtils.proxyMode = service.running && service.primaryRelay != null ? 2 : 0;
    }
}
