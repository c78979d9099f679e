/*
 * Runs the per-app firewall screen from the "firewall" preferences. The master and lockdown
 * switches and the IP rules live there, the rules as one serialized "ip_rules" string. Adding a
 * rule goes showRuleDialog, then addRule, then saveRules. saveRules writes the string, calls
 * NetworkUtils.markRulesChanged and redraws through refreshRules; removing a row takes the same
 * save path. The app list is loaded on a single worker thread, while the status task is posted to
 * the main handler in onResume and removed in onPause. updateStatus raises suppressToggle around
 * its setChecked, so the switch listener can tell code changes from taps.
 */
package com.dorsaza.dns.psbdx.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.dns.psbdx.R;
import com.dorsaza.dns.psbdx.nativecore.NativeCore;
import com.dorsaza.dns.psbdx.service.DnsVpnService;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.ActivityUtils;
import unnamed.AppListAdapter;
import unnamed.NetworkUtils;
import unnamed.BaseActivity;
import unnamed.DialogClickHandler;
import unnamed.FirewallToggleListener;
import unnamed.IpRule;
import unnamed.IpRuleParser;
import unnamed.SwitchRunnable;
import unnamed.TaskRunnable;

/**
 * Per-app firewall: the master and lockdown switches, the IP rules, and the installed apps with
 * INTERNET, each with its block-on checkboxes. The status line is refreshed every 2 s while shown.
 */
public class FirewallActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Main-looper handler, so statusTask and anything it posts run on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread for the app-list load; onDestroy stops it with shutdownNow.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * A single instance kept in a field, so that removeCallbacks in onPause matches the one posted
     * in onResume.
     */
    public final SwitchRunnable statusTask = new SwitchRunnable(7, this);
    public AppListAdapter appAdapter;
    /** Raised while the master switch is set from code, so its listener saves nothing. */
    public boolean suppressToggle;
    public CompoundButton firewallSwitch;
    public CompoundButton lockdownSwitch;
    public TextView statusView;
    public LinearLayout rulesContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firewall);
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("firewall", MODE_PRIVATE);
        findViewById(R.id.btn_fw_back).setOnClickListener(this);
        findViewById(R.id.btn_fw_add_rule).setOnClickListener(this);
        statusView = findViewById(R.id.tv_fw_status);
        rulesContainer = findViewById(R.id.ll_fw_rules);
        firewallSwitch = findViewById(R.id.sw_firewall);
        // The switch is checked before its listener is attached, so loading the saved value here
        // does not trigger a save.
        firewallSwitch.setChecked(prefs.getBoolean("enabled", false));
        firewallSwitch.setOnCheckedChangeListener(new FirewallToggleListener(this, 0));
        lockdownSwitch = findViewById(R.id.sw_fw_lockdown);
        lockdownSwitch.setChecked(prefs.getBoolean("lockdown", false));
        lockdownSwitch.setOnCheckedChangeListener(new FirewallToggleListener(this, 1));

        appAdapter = new AppListAdapter(this);
        RecyclerView list = findViewById(R.id.rv_fw_apps);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(appAdapter);
        ((EditText) findViewById(R.id.et_fw_search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit of the search field refilters the adapter with the whole current
                // text.
                appAdapter.applyFilter(s.toString());
            }
        });
        // The app list is read off the main thread (TaskRunnable 17), then shown by TaskRunnable 16.
        executor.execute(new TaskRunnable(this, 17, getPackageManager()));
        // The rules are read from preferences and drawn on the main thread; the app list arrives
        // later from the worker.
        refreshRules();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted rather than run, so the first status update comes on the next main-loop pass
        // after resume.
        mainHandler.post(statusTask);
    }

    @Override
    public void onPause() {
        // Removed before super.onPause, so no status refresh runs while the screen is paused.
        mainHandler.removeCallbacks(statusTask);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts an app-list load that is still running when the screen goes away.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_fw_back) {
            finish();
        } else {
            // Only the back and add-rule buttons use this listener, so every click that is not
            // back opens the rule dialog.
            showRuleDialog();
        }
    }

    /** Shows the switch state and what the firewall is doing now. */
    public static void updateStatus(FirewallActivity activity) {
        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("firewall", MODE_PRIVATE);
        boolean enabled = prefs.getBoolean("enabled", false);
        // suppressToggle is true only for the length of this setChecked, so the listener sees it
        // only for code-driven changes.
        activity.suppressToggle = true;
        activity.firewallSwitch.setChecked(enabled);
        activity.suppressToggle = false;
        String text;
        // The checks run in order: no native core, then switched off, then waiting while the
        // service state is not 2 or the VPN relay chain has no upstream, and only then live stats.
        if (!NativeCore.available) {
            text = activity.getString(R.string.firewall_status_unavailable);
        } else if (!enabled) {
            text = activity.getString(R.string.firewall_status_off);
        } else if (ActivityUtils.serviceState != 2 || DnsVpnService.instance == null
                || DnsVpnService.instance.primaryRelay == null || DnsVpnService.instance.primaryRelay.upstream == null) {
            text = activity.getString(R.string.firewall_status_waiting);
        } else {
            long[] stats = NativeCore.getStats();
            // Entries 0, 1 and 7 of the core's stats array fill the three placeholders of the
            // active status string.
            text = activity.getString(R.string.firewall_status_active, stats[0], stats[1], stats[7]);
        }
        // The lockdown line is added only when the firewall is enabled, even if lockdown is saved
        // as on.
        if (enabled && prefs.getBoolean("lockdown", false)) {
            text = text + "\n" + activity.getString(R.string.firewall_status_lockdown);
        }
        activity.statusView.setText(text);
    }

    /** The IP rule dialog: app (picked through DialogClickHandler), address, ports, protocol, action. */
    public void showRuleDialog() {
        final View view = getLayoutInflater().inflate(R.layout.dialog_firewall_rule, null);
        // A one-element array, so DialogClickHandler can replace the chosen package and the OK
        // listener can read it later; "*" stands for all apps, as refreshRules shows.
        final String[] app = {"*"};
        Button appButton = view.findViewById(R.id.btn_rule_app);
        appButton.setText(getString(R.string.firewall_rule_app) + ": " + getString(R.string.firewall_rule_all_apps));
        appButton.setOnClickListener(new DialogClickHandler(this, app, appButton));
        new AlertDialog.Builder(this)
                .setTitle(R.string.firewall_rule_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // app[0] is read at click time, so an app picked after the dialog opened
                        // is used.
                        addRule(view, app[0]);
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }

    /** Saves the rule of the dialog's fields, or shows firewall_rule_invalid. */
    public void addRule(View view, String packageName) {
        String ip = ((EditText) view.findViewById(R.id.et_rule_ip)).getText().toString().trim();
        String ports = ((EditText) view.findViewById(R.id.et_rule_ports)).getText().toString().trim();
        // 0 is kept when neither TCP nor UDP is checked; refreshRules shows that value as any
        // protocol, while 6 and 17 are the IP protocol numbers of TCP and UDP.
        int proto = 0;
        int checkedProto = ((RadioGroup) view.findViewById(R.id.rg_rule_proto)).getCheckedRadioButtonId();
        if (checkedProto == R.id.rb_rule_tcp) {
            proto = 6;
        } else if (checkedProto == R.id.rb_rule_udp) {
            proto = 17;
        }
        // Anything but the allow radio, including no selection, makes a block rule.
        boolean block = ((RadioGroup) view.findViewById(R.id.rg_rule_action)).getCheckedRadioButtonId() != R.id.rb_rule_allow;
        // An empty ports field keeps the full range 0-65535.
        int minPort = 0;
        int maxPort = 65535;
        ArrayList parsed = new ArrayList();
        try {
            if (!ports.isEmpty()) {
                // "443" gives 443-443 and "1000-2000" gives 1000-2000, while "-5" parses an empty
                // first half, throws NumberFormatException and leaves parsed empty.
                int dash = ports.indexOf('-');
                minPort = Integer.parseInt((dash < 0 ? ports : ports.substring(0, dash)).trim());
                maxPort = dash < 0 ? minPort : Integer.parseInt(ports.substring(dash + 1).trim());
            }
            // The line goes through the parser so only a rule it accepts is saved (IPv4: the core's form).
            if (ip.indexOf(':') < 0) {
                parsed = IpRuleParser.parseRules(new IpRule(proto, minPort, maxPort, packageName, ip, block).toLine());
            }
        } catch (NumberFormatException ignored) {
        }
        // Exactly one rule must come back from the round trip through toLine and parseRules; zero,
        // from bad input or an exception, shows the invalid toast.
        if (parsed.size() != 1) {
            Toast.makeText(this, R.string.firewall_rule_invalid, Toast.LENGTH_LONG).show();
            return;
        }
        // The stored list is read again and appended to, so the new rule goes after all saved
        // rules.
        ArrayList rules = loadRules();
        rules.add(parsed.get(0));
        saveRules(rules);
    }

    public ArrayList loadRules() {
        return IpRuleParser.parseRules(getApplicationContext().getSharedPreferences("firewall", MODE_PRIVATE).getString("ip_rules", ""));
    }

    /** Stores the rules, hands them to the core and redraws the list. */
    public void saveRules(ArrayList rules) {
        // commit writes synchronously, so the string is stored before markRulesChanged and the
        // redraw run.
        getApplicationContext().getSharedPreferences("firewall", MODE_PRIVATE).edit()
                .putString("ip_rules", IpRuleParser.serializeRules(rules)).commit();
        NetworkUtils.markRulesChanged(this);
        refreshRules();
    }

    /** One line per IP rule; tapping a line offers to remove it. */
    public void refreshRules() {
        // The rows are rebuilt from preferences on every call, so the shown positions always match
        // the list just loaded.
        rulesContainer.removeAllViews();
        final ArrayList rules = loadRules();
        if (rules.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText(R.string.firewall_rules_empty);
            empty.setTextColor(getColor(R.color.text_muted));
            rulesContainer.addView(empty);
            return;
        }
        for (int i = 0; i < rules.size(); i++) {
            IpRule rule = (IpRule) rules.get(i);
            // The position is captured per row, because the removal dialog runs after the loop has
            // moved on.
            final int index = i;
            TextView row = new TextView(this);
            String protoName = rule.proto == 6 ? "TCP" : rule.proto == 17 ? "UDP" : getString(R.string.firewall_rule_any);
            String who = rule.name.equals("*") ? getString(R.string.firewall_rule_all_apps) : rule.name;
            row.setText(getString(rule.block ? R.string.firewall_rule_block : R.string.firewall_rule_allow) + "  " + rule.ip
                    + "  " + protoName + " " + rule.minPort + "-" + rule.maxPort + "  · " + who);
            row.setTextColor(getColor(rule.block ? R.color.colorBlocked : R.color.colorAllowed));
            // These paddings are raw pixels, not dp.
            row.setPadding(0, 8, 0, 8);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(FirewallActivity.this)
                            .setMessage(R.string.firewall_rule_remove)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Removes by position from the list loaded for this drawing;
                                    // each save redraws, so the positions match the rows on
                                    // screen.
                                    rules.remove(index);
                                    saveRules(rules);
                                }
                            })
                            .setNegativeButton(R.string.btn_cancel, null)
                            .show();
                }
            });
            rulesContainer.addView(row);
        }
    }
}
