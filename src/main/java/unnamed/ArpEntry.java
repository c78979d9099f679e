package unnamed;

/**
 * One neighbour from /proc/net/arp. The ARP table has no names, so the MAC address stands as the
 * host name shown in the device list.
 */
public final class ArpEntry {
    public final String ipAddress;
    public final String hostName;

    public ArpEntry(String ipAddress, String macAddress) {
        this.ipAddress = ipAddress;
        this.hostName = macAddress;
    }
}
