package unnamed;

/** Answers one DNS message; DnsQueryHandler is the app's one. */
public interface DnsHandler {
    byte[] resolve(byte[] data, int length, String clientIp, int clientPort, String localIp, int localPort);
}
