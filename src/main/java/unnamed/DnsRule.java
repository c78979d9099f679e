package unnamed;

/**
 * One row of custom_rules. ruleType is BLOCK, WHITE or MAPPING; targetIp is set for MAPPING only.
 */
public final class DnsRule {
    public long id;
    public String domain;
    public String ruleType;
    public String targetIp;
    public boolean enabled;

    public DnsRule() {
    }

    public DnsRule(String domain, String ruleType, String targetIp, boolean enabled) {
        this.domain = domain;
        this.ruleType = ruleType;
        this.targetIp = targetIp;
        this.enabled = enabled;
    }
}
