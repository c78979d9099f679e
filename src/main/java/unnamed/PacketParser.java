package unnamed;

/** Reads the IPv4 and UDP headers of a tun packet. */
public final class PacketParser {

    /**
     * The UDP header of an unfragmented IPv4 packet of len bytes, or null for anything else
     * (another IP version or protocol, a fragment, or lengths that do not fit).
     */
    public static PacketInfo parse(byte[] data, int len) {
        if (data == null || len < 28 || len > data.length) return null;
        if (((data[0] & 0xFF) >> 4) != 4) return null;
        int ihl = (data[0] & 0x0F) * 4;
        if (ihl < 20) return null;
        int totalLen = PacketRelay.getShort(data, 2);
        if (totalLen < ihl + 8 || totalLen > len) return null;
        if ((PacketRelay.getShort(data, 6) & 0x3FFF) != 0) return null;
        if ((data[9] & 0xFF) != 17) return null;
        int udpLen = PacketRelay.getShort(data, ihl + 4);
        if (udpLen < 8 || ihl + udpLen > totalLen) return null;
        PacketInfo pi = new PacketInfo();
        pi.srcIp = new byte[]{data[12], data[13], data[14], data[15]};
        pi.dstIp = new byte[]{data[16], data[17], data[18], data[19]};
        pi.srcPort = PacketRelay.getShort(data, ihl);
        pi.dstPort = PacketRelay.getShort(data, ihl + 2);
        pi.offset = ihl + 8;
        pi.length = udpLen - 8;
        return pi;
    }
}
