package unnamed;

import java.util.ArrayList;

/** One page of a list's rules: the entries, where the next page starts, and whether there is one. */
public final class RulePage {
    public final ArrayList rules;
    public final int nextOffset;
    public final boolean hasMore;

    public RulePage(ArrayList rules, int nextOffset, boolean hasMore) {
        this.rules = rules;
        this.nextOffset = nextOffset;
        this.hasMore = hasMore;
    }
}
