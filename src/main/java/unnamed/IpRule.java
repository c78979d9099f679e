package unnamed;

/**
 * One firewall IP rule, stored as the line "name|ip[/prefix]|proto|minPort|maxPort|block|allow".
 * The name is the package the rule is for, "*" for all apps; proto 0 means any protocol.
 */
public final class IpRule {
    public final int proto;
    public final int minPort;
    public final int maxPort;
    public final String name;
    public final String ip;
    public final boolean block;

    public IpRule(int proto, int minPort, int maxPort, String name, String ip, boolean block) {
        this.proto = proto;
        this.minPort = minPort;
        this.maxPort = maxPort;
        this.name = name;
        this.ip = ip;
        this.block = block;
    }

    public String toLine() {
        return name + "|" + ip + "|" + proto + "|" + minPort + "|" + maxPort + "|" + (block ? "block" : "allow");
    }
}
