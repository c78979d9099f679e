/*
 * Reacts to the split-tunnel mode radios: it records the chosen mode, shows that mode's
 * description and, once the app list has loaded, shows the list again with the new mode's
 * selection. include and loaded are one-element arrays shared with the code that built this
 * listener, so the mode written here is seen there, and the load flag set there is read here.
 */
package unnamed;

import android.widget.RadioGroup;
import android.widget.TextView;

import com.dorsaza.dns.psbdx.R;

import java.util.HashSet;

/** Split-tunnel mode radios: switches between the include and exclude selections. */
public final class RoutingCheckedListener implements RadioGroup.OnCheckedChangeListener {
    public final boolean[] include;
    public final boolean[] loaded;
    public final HashSet includedSet;
    public final HashSet excludedSet;
    public final AppsAdapter adapter;
    public final TextView descView;
    public final SplitTunnelLabels labels;

    public RoutingCheckedListener(boolean[] include, boolean[] loaded, HashSet includedSet, HashSet excludedSet,
            AppsAdapter adapter, TextView descView, SplitTunnelLabels labels) {
        this.include = include;
        this.loaded = loaded;
        this.includedSet = includedSet;
        this.excludedSet = excludedSet;
        this.adapter = adapter;
        this.descView = descView;
        this.labels = labels;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any checked id other than rb_mode_include counts as exclude mode.
        include[0] = checkedId == R.id.rb_mode_include;
        descView.setText(include[0] ? labels.includeDesc : labels.excludeDesc);
        // Before the list has loaded, only the flag and the description change. After that, the
        // adapter's current apps are reused and only the checked set switches.
        if (loaded[0]) {
            adapter.setApps(adapter.apps, include[0] ? includedSet : excludedSet);
        }
    }
}
