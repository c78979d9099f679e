/*
 * Dialog button handler for one hotspot client, editing either its connection limit (mode 0) or
 * its display name (mode 1). Both are kept in maps on MainActivity's blockPolicy, keyed by the
 * client's address. Each edit changes the in-memory map, then rewrites the whole map as one JSON
 * string under a single preference key. The client list is refreshed afterwards in every case.
 */
package unnamed;

import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;

import com.dorsaza.dns.psbdx.ui.MainActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class HotspotDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;

    public final MainActivity activity;

    public final EditText input;

    public final ClientEntry client;

    /**
     * Argument order (activity, client, input) selects mode 1, the name edit.
     */
    public HotspotDialogClickListener(MainActivity mainActivity, ClientEntry clientEntry, EditText editText) {
        this.mode = 1;
        this.activity = mainActivity;
        this.client = clientEntry;
        this.input = editText;
    }

    /**
     * Argument order (activity, input, client) selects mode 0, the limit edit.
     */
    public HotspotDialogClickListener(MainActivity mainActivity, EditText editText, ClientEntry clientEntry) {
        this.mode = 0;
        this.activity = mainActivity;
        this.input = editText;
        this.client = clientEntry;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        int mode = this.mode;
        EditText editText = this.input;
        ClientEntry clientEntry = this.client;
        MainActivity mainActivity = this.activity;
        BlockPolicy blockPolicy;
        String key;
        HashMap hashMap;
        switch (mode) {
            case 0:
                // Text that fails to parse leaves 0, which removes the limit. Example: "" or "abc"
                // removes the entry, and " 5 " stores 5.
                int limit = 0;
                try {
                    limit = Integer.parseInt(editText.getText().toString().trim());
                } catch (Exception unused) {
                }
                blockPolicy = mainActivity.blockPolicy;
                key = clientEntry.address;
                hashMap = blockPolicy.deviceLimits;
                // With a null address nothing is stored, but the list is still refreshed.
                if (key != null) {
                    if (limit <= 0) {
                        hashMap.remove(key);
                    } else {
                        hashMap.put(key, limit);
                    }
                    try {
                        JSONObject json = new JSONObject();
                        // The whole map is serialized on each edit. On a JSONException the error
                        // is logged, and the preference keeps its old value while the in-memory
                        // map keeps the change.
                        for (Map.Entry entry : (Set<Map.Entry>) hashMap.entrySet()) {
                            json.put((String) entry.getKey(), entry.getValue());
                        }
                        blockPolicy.prefs.edit().putString("client_limits_json", json.toString()).apply();
                    } catch (JSONException e) {
                        Log.e("HotspotManager", "Failed to save client limits", e);
                    }
                }
                mainActivity.refreshClientList();
                return;
            default:
                blockPolicy = mainActivity.blockPolicy;
                key = clientEntry.address;
                String name = editText.getText().toString();
                hashMap = blockPolicy.names;
                if (key != null) {
                    // A null or blank name removes the entry; other names are stored trimmed.
                    // Example: " Laptop " is stored as "Laptop".
                    if (name != null && !name.trim().isEmpty()) {
                        hashMap.put(key, name.trim());
                    } else {
                        hashMap.remove(key);
                    }
                    try {
                        JSONObject json = new JSONObject();
                        for (Map.Entry entry : (Set<Map.Entry>) hashMap.entrySet()) {
                            json.put((String) entry.getKey(), entry.getValue());
                        }
                        blockPolicy.prefs.edit().putString("client_names_json", json.toString()).apply();
                    } catch (JSONException e) {
                        Log.e("HotspotManager", "Failed to save client names", e);
                    }
                }
                mainActivity.refreshClientList();
                return;
        }
    }
}
