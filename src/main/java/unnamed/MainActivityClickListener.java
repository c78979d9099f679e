/*
 * Handles the main screen's buttons through one View.OnClickListener whose action, fixed at
 * construction, picks one of thirty branches. Each branch works on fields and helpers of the bound
 * MainActivity: upstream settings, the in-memory DNS cache, configuration export and import,
 * protection pause and resume, permissions, query logs, statistics and the list screens. Test
 * queries and checks are handed to the activity's executor, while dialogs, toasts and clipboard
 * writes happen directly in onClick. Several branches only show a dialog whose own listener makes
 * the real change later.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.dorsaza.dns.psbdx.R;
import com.dorsaza.dns.psbdx.ui.ConnectionCheckActivity;
import com.dorsaza.dns.psbdx.ui.MainActivity;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivityClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public MainActivityClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Any action outside 0 to 28 takes the default branch and opens the MAPPINGS list.
        switch (this.action) {
            case 0:
                PrefsHelper.openLink(this.activity, "https://forum.app.example/");
                return;
            case 1:
                // Sets the field and the stored doh_url to the same URL, so the screen and the
                // saved preference agree without a separate save.
                activity.dohUrlInput.setText("https://dns.adguard-dns.com/dns-query");
                activity.prefs.edit().putString("doh_url", "https://dns.adguard-dns.com/dns-query").apply();
                return;
            case 2:
                DnsCacheManager cache = activity.resolver.cache;
                // Clearing inside a block synchronized on the cache object keeps it from
                // interleaving with any other code holding that same lock. Branch 17 clears the
                // same way but also refreshes the stats panel and shows a different toast.
                synchronized (cache) {
                    cache.entries.clear();
                }
                Toast.makeText(activity, R.string.toast_in_memory_dns_cache_cleared, Toast.LENGTH_SHORT).show();
                activity.refreshCacheStats();
                return;
            case 3:
                Prefs.showSplitTunnelDialog(activity, activity.prefs, activity.executor, SplitTunnelLabels.APP_WIDE, new UiTask(activity, 5));
                return;
            case 4:
                String configJson;
                try {
                    JSONObject config = new JSONObject();
                    // Each getString, getInt and getBoolean default fills in an unset key, so the
                    // export always carries all eleven preference keys; an unset dot_port, for
                    // example, is exported as 853. Preferences not named here are not exported.
                    SharedPreferences sharedPreferences = activity.getSharedPreferences("dns_prefs", Context.MODE_PRIVATE);
                    JSONObject preferences = new JSONObject();
                    preferences.put("operation_mode", sharedPreferences.getString("operation_mode", "VPN"));
                    preferences.put("upstream_mode", sharedPreferences.getString("upstream_mode", "DOH"));
                    preferences.put("doh_url", sharedPreferences.getString("doh_url", "https://cloudflare-dns.com/dns-query"));
                    preferences.put("dot_host", sharedPreferences.getString("dot_host", "dns.google"));
                    preferences.put("dot_port", sharedPreferences.getInt("dot_port", 853));
                    preferences.put("upstream_primary", sharedPreferences.getString("upstream_primary", "1.1.1.1"));
                    preferences.put("upstream_secondary", sharedPreferences.getString("upstream_secondary", "8.8.8.8"));
                    preferences.put("block_action", sharedPreferences.getString("block_action", "ZERO_IP"));
                    preferences.put("cache_enabled", sharedPreferences.getBoolean("cache_enabled", true));
                    preferences.put("auto_start_on_boot", sharedPreferences.getBoolean("auto_start_on_boot", false));
                    preferences.put("server_port", sharedPreferences.getInt("server_port", 5353));
                    config.put("preferences", preferences);
                    // Rules become objects with four fields and sources objects with three, each
                    // array in the order the database lists return.
                    AppDatabase appConfig = AppDatabase.getInstance(activity);
                    ArrayList ruleList = appConfig.getRules();
                    JSONArray rules = new JSONArray();
                    for (Object item : ruleList) {
                        DnsRule dnsRule = (DnsRule) item;
                        JSONObject ruleJson = new JSONObject();
                        ruleJson.put("domain", dnsRule.domain);
                        ruleJson.put("ruleType", dnsRule.ruleType);
                        ruleJson.put("targetIp", dnsRule.targetIp);
                        ruleJson.put("enabled", dnsRule.enabled);
                        rules.put(ruleJson);
                    }
                    config.put("rules", rules);
                    ArrayList sourceList = appConfig.getFilterSources();
                    JSONArray sources = new JSONArray();
                    Iterator it = sourceList.iterator();
                    while (it.hasNext()) {
                        FilterSource filterSource = (FilterSource) it.next();
                        JSONObject sourceJson = new JSONObject();
                        sourceJson.put("name", filterSource.name);
                        sourceJson.put("url", filterSource.url);
                        sourceJson.put("enabled", filterSource.enabled);
                        sources.put(sourceJson);
                    }
                    config.put("sources", sources);
                    // toString(2) indents nested levels by two spaces, giving readable JSON on the
                    // clipboard.
                    configJson = config.toString(2);
                } catch (Exception e) {
                    // Any failure, from JSON building or the database, discards the whole result,
                    // so the clipboard never gets a partial configuration and the failure toast is
                    // shown instead.
                    configJson = null;
                }
                if (configJson != null) {
                    ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("DNS Config JSON", configJson));
                    Toast.makeText(activity, R.string.toast_configuration_copied_to_clipboard, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    Toast.makeText(activity, R.string.toast_failed_to_export_config, Toast.LENGTH_SHORT).show();
                    return;
                }
            case 5:
                EditText jsonInput = new EditText(activity);
                jsonInput.setHint(R.string.hint_paste_json_configuration_here);
                jsonInput.setMinLines(5);
                jsonInput.setMaxLines(10);
                AlertDialog.Builder importBuilder = new AlertDialog.Builder(activity);
                importBuilder.setTitle(R.string.dlg_import_configuration);
                importBuilder.setView(jsonInput);
                // Nothing is imported here; the positive button's DialogClickListener receives the
                // text field and acts only when pressed, while cancel just dismisses.
                importBuilder.setPositiveButton(R.string.btn_import, new DialogClickListener(this, jsonInput, 6, false));
                importBuilder.setNegativeButton(R.string.btn_cancel, null);
                importBuilder.show();
                return;
            case 6:
                try {
                    // ActivityNotFoundException is a RuntimeException, so a device with no screen
                    // for this action lands in the catch and gets the toast.
                    activity.startActivity(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + activity.getPackageName())));
                    return;
                } catch (RuntimeException e) {
                    Toast.makeText(activity, R.string.shield_overlay_unavailable, Toast.LENGTH_LONG).show();
                    return;
                }
            case 7:
                // Passing the stored set through a TreeSet sorts the entries in String order and
                // removes duplicates; the same list goes to the item listener, so item index n
                // means the same entry in both. A missing key reads as an empty set.
                final ArrayList exceptions = new ArrayList(new TreeSet(NetworkUtils.getPreferences(activity).getStringSet("shield_http_allow", Collections.EMPTY_SET)));
                if (exceptions.isEmpty()) {
                    AlertDialog.Builder emptyBuilder = new AlertDialog.Builder(activity);
                    emptyBuilder.setTitle(R.string.shield_exceptions_button);
                    emptyBuilder.setMessage(R.string.shield_exceptions_empty);
                    emptyBuilder.setPositiveButton(android.R.string.ok, null);
                    emptyBuilder.show();
                    return;
                }
                AlertDialog.Builder listBuilder = new AlertDialog.Builder(activity);
                listBuilder.setTitle(R.string.shield_exceptions_title);
                CharSequence[] items = (CharSequence[]) exceptions.toArray(new String[0]);
                DialogClickListener listener = new DialogClickListener(activity, exceptions, 7, false);
                listBuilder.setItems(items, listener);
                listBuilder.setNegativeButton(R.string.btn_cancel, null);
                listBuilder.show();
                return;
            case 8:
                ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Local DNS Server", activity.serverAddressText.getText().toString()));
                Toast.makeText(activity, activity.getString(R.string.toast_copied_address, activity.serverAddressText.getText()), Toast.LENGTH_SHORT).show();
                return;
            case 9:
                long now = SystemClock.elapsedRealtime();
                // Ignore repeated taps within 900 ms
                if (now - activity.lastCheckClickTime < 900) {
                    return;
                }
                // The time is stored only for accepted taps, so the window counts from the last
                // accepted one: taps at 0, 500 and 1000 ms run, are skipped, and run.
                // elapsedRealtime keeps counting across wall-clock changes.
                activity.lastCheckClickTime = now;
                // While the service runs, the tap stops it instead of checking: the service is
                // stopped, state 0 is recorded and the banner is refreshed.
                if (ActivityUtils.serviceState != 0) {
                    PrefsHelper.stopService(activity);
                    PrefsHelper.setServiceState(activity, 0);
                    activity.refreshStatusBanner();
                    return;
                }
                // With the service stopped, the check screen opens only when the activity reports
                // being online.
                if (activity.isOnline) {
                    activity.startActivity(new Intent(activity, ConnectionCheckActivity.class));
                    return;
                }
                Toast.makeText(activity, R.string.offline_banner, Toast.LENGTH_SHORT).show();
                return;
            case 10:
                String domain = activity.testDomainInput.getText().toString().trim();
                if (domain.isEmpty()) {
                    Toast.makeText(activity, R.string.toast_please_enter_a_domain_name, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    activity.testResultText.setText(activity.getString(R.string.test_querying, domain));
                    // Disabling the button first stops a second tap from queuing another query,
                    // and the upstream fields are saved before the task is queued; the lookup
                    // itself runs on the executor.
                    activity.testButton.setEnabled(false);
                    activity.saveUpstreamFields();
                    activity.executor.execute(new TaskRunnable(activity, 23, domain));
                    return;
                }
            case 11:
                // 300000 ms is 5 × 60 × 1000 and 900000 below is 15 × 60 × 1000; the string passed
                // alongside is the matching duration text.
                MainActivity.pauseProtection(this.activity, 300000L, "5 minutes");
                return;
            case 12:
                MainActivity.pauseProtection(this.activity, 900000L, "15 minutes");
                return;
            case 13:
                try {
                    BlocklistManager managerInstance = BlocklistManager.getInstance(activity);
                    // Clears the pause end time and removes any pending reloadTask from the
                    // handler before broadcasting, so no already queued run of it fires after this
                    // resume.
                    managerInstance.pausedUntil = 0L;
                    managerInstance.handler.removeCallbacks(managerInstance.reloadTask);
                    managerInstance.sendPauseBroadcast();
                    activity.updateProtectionState();
                    activity.updatePauseUi();
                    Toast.makeText(activity, R.string.toast_sinkhole_protection_resumed, Toast.LENGTH_SHORT).show();
                    return;
                } catch (Exception e) {
                    // Any failure is logged under the MainActivity tag and shown with the
                    // exception's message; changes made before the failure stay in place.
                    Log.e("MainActivity", "resumeProtection failed", e);
                    Toast.makeText(activity, activity.getString(R.string.toast_resume_failed, e.getMessage()), Toast.LENGTH_LONG).show();
                    return;
                }
            case 14:
                int i = Build.VERSION.SDK_INT;
                boolean showRationale = false;
                // On API 33 and above a true rationale result requests POST_NOTIFICATIONS again
                // with request code 1003, which comes back to the activity's permission result
                // callback; a false result, and any lower API, falls through to the settings
                // screens.
                if (i >= 33) {
                    if (i >= 33 && TextUtils.equals("android.permission.POST_NOTIFICATIONS", "android.permission.POST_NOTIFICATIONS")) {
                        showRationale = activity.shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS");
                    } else if (i >= 32) {
                        showRationale = activity.shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS");
                    } else if (i == 31) {
                        try {
                            showRationale = ((Boolean) PackageManager.class.getMethod("shouldShowRequestPermissionRationale", new Class[]{String.class}).invoke(activity.getApplication().getPackageManager(), "android.permission.POST_NOTIFICATIONS")).booleanValue();
                        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                            showRationale = activity.shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS");
                        }
                    } else {
                        showRationale = activity.shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS");
                    }
                    if (showRationale) {
                        activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1003);
                        return;
                    }
                }
                // Opens the app's notification settings; if that cannot start, it falls back to
                // the app details screen for this package.
                Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
                try {
                    activity.startActivity(intent);
                    return;
                } catch (Exception e) {
                    Intent intent2 = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent2.setData(Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(intent2);
                    return;
                }
            case 15:
                activity.showShieldSettings();
                return;
            case 16:
                // The progress view and disabled button are set before the work is queued, so the
                // start is visible at once and a second check cannot be started.
                activity.checkProgress.setVisibility(View.VISIBLE);
                activity.checkButton.setEnabled(false);
                activity.executor.execute(new UiTask(activity, 8));
                return;
            case 17:
                DnsCacheManager memoryCache = activity.resolver.cache;
                synchronized (memoryCache) {
                    memoryCache.entries.clear();
                }
                activity.refreshCacheStats();
                activity.refreshStatsPanel();
                Toast.makeText(activity, R.string.toast_dns_memory_cache_flushed, Toast.LENGTH_SHORT).show();
                return;
            case 18:
                // Actions 18 and 19 queue the same UiTask code 12.
                activity.executor.execute(new UiTask(activity, 12));
                return;
            case 19:
                activity.executor.execute(new UiTask(activity, 12));
                return;
            case 20:
                // Actions 20 to 22 pass the filter names ALL, BLOCKED and ALLOWED as plain
                // strings.
                MainActivity.setLogFilter(this.activity, "ALL");
                return;
            case 21:
                MainActivity.setLogFilter(this.activity, "BLOCKED");
                return;
            case 22:
                MainActivity.setLogFilter(this.activity, "ALLOWED");
                return;
            case 23:
                AlertDialog.Builder clearBuilder = new AlertDialog.Builder(this.activity);
                clearBuilder.setTitle(R.string.btn_clear_logs);
                clearBuilder.setMessage(R.string.dlg_are_you_sure_you_want);
                // Logs are cleared only by the confirm button's ConfirmClickListener; cancel
                // leaves them as they are.
                clearBuilder.setPositiveButton(R.string.logs_range_clear, new ConfirmClickListener(2, this));
                clearBuilder.setNegativeButton(R.string.btn_cancel, null);
                clearBuilder.show();
                return;
            case 24:
                // Actions 24 and 25 switch query logging on and off.
                MainActivity.applyLogToggle(this.activity, true);
                return;
            case 25:
                MainActivity.applyLogToggle(this.activity, false);
                return;
            case 26:
                // Both counters are zeroed before updateStatsView and persistStats, so both the
                // display and the stored totals show zero.
                activity.totalQueries = 0L;
                activity.blockedQueries = 0L;
                activity.updateStatsView();
                activity.persistStats();
                return;
            case 27:
                // Actions 27, 28 and the default open the BLOCKED, WHITELIST and MAPPINGS lists.
                this.activity.openList("BLOCKED");
                return;
            case 28:
                this.activity.openList("WHITELIST");
                return;
            default:
                this.activity.openList("MAPPINGS");
                return;
        }
    }
}
