package unnamed;

public final class ErrorCodes {
    /** The prefix followed by the number, e.g. "uid 10123". */
    public static String format(int value, String prefix) {
        return prefix + value;
    }

    /** Download-prompt answers 1 once, 2 block, 3 always, as the names carried in intents. */
    public static String label(int decision) {
        switch (decision) {
            case 1: return "ONCE";
            case 3: return "ALWAYS";
            default: return "BLOCK";
        }
    }

    /** Position of a download-prompt answer among the three (0, 1, 2). */
    public static int ordinal(int decision) {
        return decision >= 1 && decision <= 3 ? decision - 1 : 1;
    }

    /** The answer named by label(int), or 0 when the name is unknown. */
    public static int decisionOf(String label) {
        if ("ONCE".equals(label)) return 1;
        if ("BLOCK".equals(label)) return 2;
        if ("ALWAYS".equals(label)) return 3;
        return 0;
    }

    /**
     * Index of a proxy test status (ActivityUtils.detectProxyMode: 1 works, 2 not running,
     * 3 timeout, 4 not a proxy, 5 login required, 6 login failed, 7 no internet) among the
     * result strings, 0 for a working proxy.
     */
    public static int resultCodeOf(int status) {
        return status - 1;
    }
}
