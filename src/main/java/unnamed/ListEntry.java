package unnamed;

/**
 * One rule shown on the list screen: value is its normalised form (the key in the list's edits),
 * text the line as it reads in the list or as it was typed.
 */
public final class ListEntry {
    public final String value;
    public final String text;

    public ListEntry(String value, String text) {
        this.value = value;
        this.text = text;
    }
}
