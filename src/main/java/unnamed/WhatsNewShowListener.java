package unnamed;

import android.content.DialogInterface;
import android.content.SharedPreferences;

/** Kind 1: once the what's-new dialog shows, it counts as seen for this version (code 13). */
public final class WhatsNewShowListener implements DialogInterface.OnShowListener {
    public final SharedPreferences prefs;
    public final int kind;

    public WhatsNewShowListener(SharedPreferences prefs, int kind) {
        this.prefs = prefs;
        this.kind = kind;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        prefs.edit().putInt("whats_new_seen_code", 13).apply();
    }
}
