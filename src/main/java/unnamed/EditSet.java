package unnamed;

public final class EditSet {
    /** Per-list edits of a remote blocklist: lines added ("+line") and removed ("-line"), normalised. */
    public final java.util.LinkedHashSet<String> added = new java.util.LinkedHashSet<>();
    public final java.util.LinkedHashSet<String> removed = new java.util.LinkedHashSet<>();

    /** Kind 14 is the list-edit set. */
    public EditSet(int kind) {
    }

    /** A rule as typed or shown: trimmed, inner blanks collapsed to one space, lower case; null gives "". */
    public static String normalize(String value) {
        if (value == null) {
            return "";
        }
        return value.trim().replaceAll("\\s+", " ").toLowerCase(java.util.Locale.ROOT);
    }

    /** A line of a list file, in the form normalize gives (a leading byte-order mark is dropped). */
    public static String normalizeLine(String line) {
        if (line != null && !line.isEmpty() && line.charAt(0) == '\uFEFF') {
            line = line.substring(1);
        }
        return normalize(line);
    }
}
