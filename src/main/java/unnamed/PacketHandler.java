package unnamed;

/** Optional observer of relayed packets; PacketRelay only stores it. */
public interface PacketHandler {
}
