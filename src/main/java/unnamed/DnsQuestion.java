package unnamed;

/**
 * The first question of a DNS message, as Prefs.parseDnsQuery reads it.
 */
public final class DnsQuestion {
    public int id;
    /** The name in lower case, without the final dot. */
    public String domain;
    public int qtype;
    /** Bytes from the end of the 12-byte header through QCLASS. */
    public int questionLength;
}
