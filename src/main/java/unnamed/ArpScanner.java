package unnamed;

import java.util.regex.Pattern;

/** Parsing rules for the ARP scan of /proc/net/arp (UiTask default job). */
public final class ArpScanner {
    /** Six colon-separated hex pairs, as the kernel prints hardware addresses. */
    public static final Pattern MAC_PATTERN = Pattern.compile("^([0-9a-fA-F]{2}:){5}[0-9a-fA-F]{2}$");

    private ArpScanner() {
    }
}
