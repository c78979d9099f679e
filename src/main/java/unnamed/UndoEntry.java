package unnamed;

/** One terminal "set": the settings file, the key and the value it had before. */
public final class UndoEntry {
    public final String file;
    public final String key;
    public final Object value;

    public UndoEntry(String file, String key, Object value) {
        this.file = file;
        this.key = key;
        this.value = value;
    }
}
