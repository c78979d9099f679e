package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import com.dorsaza.dns.psbdx.ui.ProxySetupActivity;

/** A text watcher whose kind picks what an edit does; target is cast to match the kind. */
public final class SearchWatcher implements TextWatcher {
    public final int kind;
    public final Object target;

    public SearchWatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        switch (kind) {
            case 0:
                // The split-tunnel dialog's app search.
                ((AppsAdapter) target).setQuery(s.toString());
                return;
            case 3: {
                // A user edit of host, port, user or password invalidates the last test and
                // switches a saved proxy off until it is tested again.
                ProxySetupActivity activity = (ProxySetupActivity) target;
                if (!activity.updatingUi) {
                    ProxySetupActivity.disableProxyAndSave(activity);
                }
                return;
            }
        }
    }
}
