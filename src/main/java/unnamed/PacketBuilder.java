package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

/** Builds IPv4/UDP reply packets for the tun. */
public final class PacketBuilder {
    public static final AtomicInteger ipId = new AtomicInteger();

    /**
     * An IPv4/UDP packet carrying payload from the request's destination back to its source:
     * addresses and ports swapped, TTL 64, IP and UDP checksums filled in.
     */
    public static byte[] build(PacketInfo request, byte[] payload) {
        int udpLen = 8 + payload.length;
        int totalLen = 20 + udpLen;
        byte[] packet = new byte[totalLen];
        packet[0] = 0x45;
        PacketRelay.putShort(packet, 2, totalLen);
        PacketRelay.putShort(packet, 4, ipId.incrementAndGet() & 0xFFFF);
        packet[6] = 0x40;
        packet[8] = 64;
        packet[9] = 17;
        System.arraycopy(request.dstIp, 0, packet, 12, 4);
        System.arraycopy(request.srcIp, 0, packet, 16, 4);
        PacketRelay.putShort(packet, 10, PacketRelay.checksum(packet, 0, 20, 0L));
        PacketRelay.putShort(packet, 20, request.dstPort);
        PacketRelay.putShort(packet, 22, request.srcPort);
        PacketRelay.putShort(packet, 24, udpLen);
        System.arraycopy(payload, 0, packet, 28, payload.length);
        // Pseudo-header: both addresses, protocol 17 and the UDP length.
        long seed = PacketRelay.getShort(packet, 12) + PacketRelay.getShort(packet, 14)
                + PacketRelay.getShort(packet, 16) + PacketRelay.getShort(packet, 18) + 17 + udpLen;
        int sum = PacketRelay.checksum(packet, 20, udpLen, seed);
        // A computed zero is sent as 0xFFFF, since zero means "no checksum" in UDP.
        PacketRelay.putShort(packet, 26, sum == 0 ? 0xFFFF : sum);
        return packet;
    }
}
