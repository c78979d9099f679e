/*
 * Parses and serializes firewall rules stored one per line as six pipe-separated fields, dropping
 * any line that fails validation rather than rejecting the whole set. Address checks accept dotted
 * IPv4 with an optional /0-32 prefix, or IPv6 text containing a colon, with an optional /0-128
 * prefix, that InetAddress accepts.
 */
package unnamed;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class IpRuleParser {

    public static final Pattern IP_PATTERN = Pattern.compile(
            "^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})(?:/(\\d{1,2}))?$");

    /** Validates an IPv4 or IPv6 address with optional CIDR suffix. */
    public static boolean isValidIp(String ip) {
        if (ip == null) return false;
        ip = ip.trim();

        Matcher m = IP_PATTERN.matcher(ip);
        if (m.matches()) {
            for (int i = 1; i <= 4; i++) {
                if (Integer.parseInt(m.group(i)) > 255) return false;
            }
            if (m.group(5) != null && Integer.parseInt(m.group(5)) > 32) return false;
            return true;
        }

        if (ip.indexOf(':') < 0) return false; // not IPv4 and no colon → invalid

        // IPv6: validate plausibly by trial parse
        int slash = ip.indexOf('/');
        String addrPart = slash < 0 ? ip : ip.substring(0, slash);
        String prefixPart = slash < 0 ? null : ip.substring(slash + 1);

        if (prefixPart != null) {
            // Length over 3 is rejected before parsing, so 0128 fails even though it would parse
            // to 128.
            if (prefixPart.isEmpty() || prefixPart.length() > 3) return false;
            try {
                int prefix = Integer.parseInt(prefixPart);
                if (prefix < 0 || prefix > 128) return false;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        // Allowing only hex digits, colons and dots keeps getByName working on address literals,
        // since other text would be taken as a host name to resolve.
        for (int i = 0; i < addrPart.length(); i++) {
            char c = addrPart.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') ||
                    (c >= 'A' && c <= 'F') || c == ':' || c == '.')) {
                return false;
            }
        }
        try {
            byte[] bytes = InetAddress.getByName(addrPart).getAddress();
            return bytes.length == 16 || addrPart.contains(".");
        } catch (UnknownHostException ignore) {
            return false;
        }
    }

    public static ArrayList parseRules(String rulesRaw) {
        ArrayList rules = new ArrayList<>();
        if (rulesRaw == null) return rules;

        // Blank or malformed lines give null from parseLine and are skipped, so one bad line never
        // drops the others.
        for (String line : rulesRaw.split("\n")) {
            IpRule rule = parseLine(line);
            if (rule != null) rules.add(rule);
        }
        return rules;
    }

    private static IpRule parseLine(String line) {
        if (line == null) return null;
        String token = line.trim();
        String[] parts = token.split("\\|", -1); // -1 preserves trailing empty fields
        // The expected format is name|ip|proto|minPort|maxPort|action, with exactly six fields and
        // a non-empty name.
        if (parts.length != 6 || parts[0].isEmpty()) return null;

        String ip = parts[1];
        if (!isValidIp(ip)) return null;

        int proto, minPort, maxPort;
        try {
            proto = Integer.parseInt(parts[2]);
            minPort = Integer.parseInt(parts[3]);
            maxPort = Integer.parseInt(parts[4]);
        } catch (NumberFormatException e) {
            return null;
        }

        // proto must be 0-255, minPort and maxPort must lie within 0-65535, and minPort must not
        // exceed maxPort.
        if (proto < 0 || proto > 255 || minPort < 0 || maxPort > 65535 || minPort > maxPort) {
            return null;
        }

        // Locale.ROOT makes BLOCK or Allow match regardless of the device locale.
        String action = parts[5].toLowerCase(Locale.ROOT);
        if (!action.equals("block") && !action.equals("allow")) return null;

        // The action text becomes a boolean, true for block and false for allow.
        return new IpRule(proto, minPort, maxPort, parts[0], ip, action.equals("block"));
    }

    public static String serializeRules(ArrayList rules) {
        StringBuilder sb = new StringBuilder();
        Iterator it = rules.iterator();
        while (it.hasNext()) {
            IpRule rule = (IpRule) it.next();
            // The separator goes before every rule except the first, so the result has no trailing
            // newline.
            if (sb.length() > 0) sb.append('\n');
            sb.append(rule.toLine());
        }
        return sb.toString();
    }
}
