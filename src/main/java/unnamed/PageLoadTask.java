package unnamed;

import com.dorsaza.dns.psbdx.ui.ListDetailActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Reads one page of a list's rules on the screen's worker and posts it as TaskRunnable 19. The
 * rules are the added edits first, then the rule lines of the downloaded file minus the removed
 * ones; an offset counts added edits, then file lines.
 */
public final class PageLoadTask implements Runnable {
    public static final int PAGE_SIZE = 200;

    public final ListDetailActivity activity;
    public final int generation;
    private final String url;
    private final int offset;
    private final ArrayList<String> added;
    private final HashSet<String> removed;

    /** Takes the screen's URL, offset and edits as they are now, on the main thread. */
    public PageLoadTask(ListDetailActivity activity, int generation) {
        this.activity = activity;
        this.generation = generation;
        this.url = activity.listUrl;
        this.offset = activity.pageOffset;
        this.added = new ArrayList<>(activity.ruleSet.added);
        this.removed = new HashSet<>(activity.ruleSet.removed);
    }

    @Override
    public final void run() {
        RulePage page;
        try {
            page = readPage();
        } catch (Exception e) {
            page = null;
        }
        activity.mainHandler.post(new TaskRunnable(this, 19, page));
    }

    private RulePage readPage() throws Exception {
        ArrayList rules = new ArrayList();
        int pos = offset;
        int addedCount = added.size();
        while (pos < addedCount && rules.size() < PAGE_SIZE) {
            String rule = added.get(pos);
            rules.add(new ListEntry(rule, rule));
            pos++;
        }
        if (pos < addedCount) {
            return new RulePage(rules, pos, true);
        }
        File file = BlocklistManager.getInstance(activity).cacheFile(url);
        if (!file.isFile()) {
            return new RulePage(rules, pos, false);
        }
        boolean more = false;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8), 65536)) {
            String line;
            int index = 0;
            while ((line = reader.readLine()) != null) {
                int at = addedCount + index;
                index++;
                if (at < pos) {
                    continue;
                }
                String value = EditSet.normalizeLine(line);
                boolean shown = BlocklistManager.parseHostLine(line) != null && !removed.contains(value);
                if (shown && rules.size() >= PAGE_SIZE) {
                    more = true;
                    break;
                }
                pos = at + 1;
                if (shown) {
                    rules.add(new ListEntry(value, line.trim()));
                }
            }
        }
        return new RulePage(rules, pos, more);
    }
}
