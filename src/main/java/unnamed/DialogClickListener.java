/*
 * Handles a click from one of several dialogs, with the action number choosing the behaviour and
 * the two Object fields cast to whatever that action expects. Depending on the action it saves an
 * acknowledgement checkbox, stores proxy settings and reruns a connection check, opens another
 * activity, shows a follow-up dialog, picks the app for a firewall rule, edits or removes a list
 * entry, imports a JSON configuration, removes an HTTP shield exception, applies a selection or
 * sets a daily query limit. For the list-based actions the clicked index n picks the item, so n
 * and the backing list or array must line up.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.dorsaza.dns.psbdx.R;
import com.dorsaza.dns.psbdx.ui.ConnectionCheckActivity;
import com.dorsaza.dns.psbdx.ui.FirewallActivity;
import com.dorsaza.dns.psbdx.ui.ListDetailActivity;
import com.dorsaza.dns.psbdx.ui.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Picks the branch in onClick; any value other than 0 to 8 runs the daily-limit branch.
     */
    public final int action;
    /**
     * Neither this nor context has a fixed type; each branch casts both, so pairing the wrong
     * objects with an action fails with ClassCastException only when the dialog is clicked.
     */
    public final Object payload;
    public final Object context;

    public DialogClickListener(Object payload, int action, Object context) {
        this.action = action;
        this.payload = payload;
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        switch (this.action) {
            case 0:
                // Action 0: the payload is the preferences and the context is the checkbox whose
                // current state is saved.
                Prefs.saveUnsupportedAck((SharedPreferences) this.payload, ((CheckBox) this.context).isChecked());
                return;
            case 1:
                ProxyConfig config = (ProxyConfig) this.payload;
                String packageName = config.packageName;
                String host = config.host;
                int port = config.port;
                String username = config.username;
                String password = config.password;

                ConnectionCheckActivity activity = (ConnectionCheckActivity) this.context;
                // A null or blank host falls back to the loopback address; any other host is
                // stored with surrounding spaces trimmed.
                String finalHost = (host == null || host.trim().isEmpty()) ? "127.0.0.1" : host.trim();

                // Saved with enabled set to false; apply() updates the in-memory preferences at
                // once, so runCheck() sees these values even before the write reaches disk.
                activity.getApplicationContext().getSharedPreferences("proxy_settings", Context.MODE_PRIVATE).edit()
                        .putBoolean("enabled", false)
                        .putString("package", packageName)
                        .putString("host", finalHost)
                        .putInt("port", port)
                        .putString("username", username)
                        .putString("password", password)
                        .apply();

                activity.runCheck();
                return;
            case 2:
                ConnectionCheckActivity checkActivity = (ConnectionCheckActivity) this.context;
                // Action 2: opens the given intent and then closes the check activity.
                checkActivity.startActivity((Intent) this.payload);
                checkActivity.finish();
                return;
            case 3:
                MainActivity mainActivity = (MainActivity) this.payload;
                AlertDialog.Builder mBuilder;
                // Action 3: n picks the icon (none for 0, warning for 1, error for anything
                // higher) and the title from the CharSequence array, so n must lie within that
                // array.
                if (n == 0) {
                    mBuilder = new AlertDialog.Builder(mainActivity);
                } else if (n == 1) {
                    mBuilder = new AlertDialog.Builder(mainActivity);
                    mBuilder.setIcon(R.drawable.ic_dialog_warning);
                } else {
                    mBuilder = new AlertDialog.Builder(mainActivity);
                    mBuilder.setIcon(R.drawable.ic_dialog_error);
                }
                mBuilder.setTitle(((CharSequence[]) this.context)[n]);
                mBuilder.setMessage(R.string.dev_preview_body);
                mBuilder.setPositiveButton(android.R.string.ok, null);
                mBuilder.setNegativeButton(R.string.btn_cancel, null);
                mBuilder.show();
                return;
            case 4:
                ArrayList<AppInfo> apps = (ArrayList<AppInfo>) this.payload;
                DialogClickHandler handler = (DialogClickHandler) this.context;
                // Item 0 stands for all apps and stores "*"; item n stands for apps.get(n - 1), so
                // choosing item 3 stores the package of apps.get(2). The result goes into slot 0
                // of the handler's String array, and the button label is set to match.
                FirewallActivity binder = (FirewallActivity) handler.owner;
                ((String[]) handler.payload)[0] = n == 0 ? "*" : apps.get(n - 1).packageName;
                ((Button) handler.extra).setText(binder.getString(R.string.firewall_rule_app) + ": "
                        + (n == 0 ? binder.getString(R.string.firewall_rule_all_apps) : apps.get(n - 1).label));
                return;
            case 5:
                ListEntry pending = (ListEntry) this.payload;
                ListDetailActivity listActivity = (ListDetailActivity) this.context;
                // Action 5: item 0 reopens the rule dialog for this entry, and any other item
                // removes it.
                if (n == 0) {
                    ListDetailActivity.showRuleDialog(listActivity, pending);
                } else {
                    EditSet ruleSet = listActivity.ruleSet;
                    String value = pending.value;
                    // A value that normalizes to empty changes neither set, yet the task below is
                    // still queued.
                    String normalized = EditSet.normalize(value);
                    // drop a pending addition, otherwise mark the entry as removed
                    if (!normalized.isEmpty() && !ruleSet.added.remove(normalized)) {
                        ruleSet.removed.add(normalized);
                    }
                    EditSet rs = listActivity.ruleSet;
                    // Flag set before the task is queued on the activity's executor with the
                    // current rule set.
                    listActivity.pendingApply = true;
                    listActivity.executor.execute(new TaskRunnable(listActivity, 18, rs));
                }
                return;
            case 6:
                // Action 6: the pasted text is trimmed before parsing, and text that is not a JSON
                // object throws into the catch below.
                String configJson = ((EditText) this.payload).getText().toString().trim();
                MainActivity importActivity = ((MainActivityClickListener) this.context).activity;
                try {
                    JSONObject configObject = new JSONObject(configJson);
                    // Each rule and source must hold its required keys before anything is saved.
                    for (String[] required : new String[][]{{"rules", "domain", "ruleType"}, {"sources", "name", "url"}}) {
                        // optJSONArray gives null for a missing or non-array key, so such a
                        // section passes here; a non-array value then fails at getJSONArray and is
                        // caught.
                        JSONArray entries = configObject.optJSONArray(required[0]);
                        for (int j = 0; entries != null && j < entries.length(); j++) {
                            JSONObject entry = entries.getJSONObject(j);
                            entry.getString(required[1]);
                            entry.getString(required[2]);
                        }
                    }
                    SharedPreferences sharedPreferences = importActivity.getSharedPreferences("dns_prefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = sharedPreferences.edit();

                    // Only keys present in the preferences object are copied, and others keep
                    // their stored values. All edits go out in the single apply() below, so a type
                    // error in any field stops before any of them is written.
                    if (configObject.has("preferences")) {
                        JSONObject prefsObject = configObject.getJSONObject("preferences");
                        if (prefsObject.has("operation_mode"))
                            edit.putString("operation_mode", prefsObject.getString("operation_mode"));
                        if (prefsObject.has("upstream_mode"))
                            edit.putString("upstream_mode", prefsObject.getString("upstream_mode"));
                        if (prefsObject.has("doh_url"))
                            edit.putString("doh_url", prefsObject.getString("doh_url"));
                        if (prefsObject.has("dot_host"))
                            edit.putString("dot_host", prefsObject.getString("dot_host"));
                        if (prefsObject.has("dot_port"))
                            edit.putInt("dot_port", prefsObject.getInt("dot_port"));
                        if (prefsObject.has("upstream_primary"))
                            edit.putString("upstream_primary", prefsObject.getString("upstream_primary"));
                        if (prefsObject.has("upstream_secondary"))
                            edit.putString("upstream_secondary", prefsObject.getString("upstream_secondary"));
                        if (prefsObject.has("block_action"))
                            edit.putString("block_action", prefsObject.getString("block_action"));
                        if (prefsObject.has("cache_enabled"))
                            edit.putBoolean("cache_enabled", prefsObject.getBoolean("cache_enabled"));
                        if (prefsObject.has("auto_start_on_boot"))
                            edit.putBoolean("auto_start_on_boot", prefsObject.getBoolean("auto_start_on_boot"));
                        if (prefsObject.has("server_port"))
                            edit.putInt("server_port", prefsObject.getInt("server_port"));
                        edit.apply();
                    }

                    // Rules and sources are added after the preferences were applied, so an
                    // exception from here on leaves those preferences and any rows already added
                    // in place.
                    AppDatabase dbHelper = AppDatabase.getInstance(importActivity);
                    if (configObject.has("rules")) {
                        JSONArray rulesArray = configObject.getJSONArray("rules");
                        for (int j = 0; j < rulesArray.length(); j++) {
                            JSONObject ruleObject = rulesArray.getJSONObject(j);
                            // targetIp defaults to null and enabled to true when absent; sources
                            // below also default enabled to true.
                            dbHelper.addRule(new DnsRule(ruleObject.getString("domain"), ruleObject.getString("ruleType"), ruleObject.optString("targetIp", null), ruleObject.optBoolean("enabled", true)));
                        }
                    }
                    if (configObject.has("sources")) {
                        JSONArray sourcesArray = configObject.getJSONArray("sources");
                        for (int j = 0; j < sourcesArray.length(); j++) {
                            JSONObject sourceObject = sourcesArray.getJSONObject(j);
                            dbHelper.addSource(new FilterSource(sourceObject.getString("name"), sourceObject.getString("url"), sourceObject.optBoolean("enabled", true)));
                        }
                    }

                    // Asked for once, after all database writes.
                    BlocklistManager.getInstance(importActivity).scheduleReload();
                } catch (Exception e) {
                    // Any exception from the steps above ends here, with no success toast and no
                    // screen refresh.
                    Toast.makeText(importActivity, R.string.toast_invalid_json_configuration, Toast.LENGTH_SHORT).show();
                    return;
                }

                Toast.makeText(importActivity, R.string.toast_config_imported_successfully, Toast.LENGTH_SHORT).show();

                // Reached only after the whole import ran; rereads settings and refreshes views so
                // the imported values show.
                importActivity.reloadSettings();
                importActivity.refreshViews();
                return;
            case 7:
                Context context = (MainActivity) this.context;
                // Action 7: n indexes the shown list of exceptions.
                String exception = ((ArrayList<String>) this.payload).get(n);
                // Copied into a new HashSet because the set from getStringSet must not be
                // modified; the copy is what is written back.
                HashSet<String> exceptions = new HashSet<String>(context.getApplicationContext().getSharedPreferences("dns_prefs", Context.MODE_PRIVATE).getStringSet("shield_http_allow", Collections.emptySet()));
                // When the entry is already gone, the set is rewritten unchanged and the toast
                // still shows.
                exceptions.remove(exception);
                context.getApplicationContext().getSharedPreferences("dns_prefs", Context.MODE_PRIVATE).edit().putStringSet("shield_http_allow", exceptions).apply();
                Toast.makeText(context, R.string.shield_exception_removed, Toast.LENGTH_SHORT).show();
                return;
            case 8:
                // Action 8: the payload's value field is cast to String and passed on.
                MainActivity.applySelection((MainActivity) this.context, (String) ((DnsCacheManager) this.payload).value);
                return;
            default:
                MainActivity limitActivity = (MainActivity) this.context;
                int limit = 0;
                try {
                    // Blank or non-numeric text leaves limit at 0, while " 42 " parses to 42.
                    limit = Integer.parseInt(((EditText) this.payload).getText().toString().trim());
                } catch (Exception ignored) {
                }
                // Negative input is clamped, so "-5" saves 0.
                limitActivity.blockPolicy.prefs.edit().putInt("global_daily_query_limit", Math.max(0, limit)).apply();
                limitActivity.refreshLimits();
                return;
        }
    }

    /**
     * Takes context before payload, the reverse of the other constructor's order; the boolean sets
     * no field.
     */
    public DialogClickListener(Object context, Object payload, int action, boolean flag) {
        this.action = action;
        this.context = context;
        this.payload = payload;
    }
}
