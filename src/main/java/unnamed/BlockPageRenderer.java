package unnamed;

/**
 * The texts of the web shield's pages, set by ShieldUtils.createWebShield and rendered by
 * ActivityUtils.buildBlockPage.
 */
public final class BlockPageRenderer {
    public final int kind;
    public String language;
    public boolean rtl;
    public String title;
    public String insecureHeading;
    public String insecureBody;
    public String blockedHeading;
    public String blockedBody;
    public String siteLabel;
    public String continueLabel;
    public String neverLabel;
    public String backLabel;
    public String footer;

    public BlockPageRenderer(int kind) {
        this.kind = kind;
    }
}
