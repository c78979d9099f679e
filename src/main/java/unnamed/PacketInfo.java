package unnamed;

/**
 * The addresses, ports and payload position of one IPv4/UDP packet read from the tun, as found by
 * PacketParser. PacketBuilder uses it to address the reply back to the sender.
 */
public final class PacketInfo {
    public byte[] srcIp;
    public byte[] dstIp;
    public int srcPort;
    public int dstPort;
    /** Where the UDP payload starts in the packet. */
    public int offset;
    /** UDP payload length in bytes. */
    public int length;
}
