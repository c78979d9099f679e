package unnamed;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/** What the developer terminal keeps away from view, and small parsing helpers for it. */
public final class HiddenSettings {
    /** Settings files holding credentials or private links: neither listed nor opened. */
    public static final HashSet<String> privateFiles = new HashSet<>(Arrays.asList("proxy_settings", "proxy_subscriptions"));
    /** Keys whose values are shown as (hidden) and cannot be set; matched against the lower-cased key. */
    public static final Pattern hiddenPattern = Pattern.compile("pass|secret|token|auth|credential|cookie");

    /**
     * Reads one /proc/.../task/N/stat line: the thread name (between the first "(" and the last
     * ")") and its user plus system CPU ticks (fields 14 and 15). Null when the line does not fit.
     */
    public static ThreadTicks parseStat(String line) {
        int open = line.indexOf('(');
        int close = line.lastIndexOf(')');
        if (open < 0 || close < open) {
            return null;
        }
        String[] fields = line.substring(close + 1).trim().split("\\s+");
        // fields[0] is field 3 (state), so utime (14) and stime (15) are at 11 and 12.
        if (fields.length < 13) {
            return null;
        }
        try {
            return new ThreadTicks(line.substring(open + 1, close), Long.parseLong(fields[11]) + Long.parseLong(fields[12]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static String typeName(Object value) {
        if (value instanceof Boolean) return "boolean";
        if (value instanceof Integer) return "int";
        if (value instanceof Long) return "long";
        if (value instanceof Float) return "float";
        if (value instanceof String) return "text";
        if (value instanceof Set) return "set";
        return value == null ? "none" : value.getClass().getSimpleName();
    }
}
