/*
 * Screen where the user picks one of three known proxy apps or a custom entry, enters a loopback
 * host, a port and optional credentials, and switches proxy use on or off. onCreate loads the
 * saved ProxyConfig, fills the fields, then builds one radio button per option, with installed
 * apps first and the custom entry last. Each button is paired with an AppOption in proxyOptions,
 * and getSelectedOption maps the checked button back through that list. Listeners from the unnamed
 * package are attached only after the initial state is set. updateProxyState combines the switch,
 * ActivityUtils.proxyMode and restartPending to choose the state text and whether the restart
 * button shows.
 */
package com.example.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.dorsaza.dns.psbdx.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import unnamed.ProxyApp;
import unnamed.ActivityUtils;
import unnamed.ProxyConfig;
import unnamed.AppOption;

public class ProxySetupActivity extends unnamed.BaseActivity {
    public RadioGroup rgProxyApps;
    public TextView tvTestResult;
    public TextView tvProxyState;
    public Button btnOpenProxyApp;
    public Button btnTestProxy;
    public ProgressBar pbTest;

    public View llVpnWarning;
    public TextView tvVpnWarning;
    
    public SwitchCompat swProxyEnabled;
    public EditText etProxyHost;
    public EditText etProxyPort;
    public EditText etProxyUser;
    public EditText etProxyPass;
    
    /**
     * Holds one entry per radio button, in the order the buttons were added; after onCreate, the
     * last entry is always the custom option, whose proxyApp is null.
     */
    public final ArrayList<AppOption> proxyOptions = new ArrayList<>();
    /**
     * Set to true while code changes widgets itself, rather than the user.
     */
    public boolean isLoading = false;

    public TextView tvProxyHint;
    public Button btnRestartNow;
    public boolean testPassed = false;
    /**
     * Together with proxyMode 2, makes updateProxyState show the restart button and the plain "on"
     * text instead of the running text.
     */
    public boolean restartPending = false;

    /**
     * Always clears the test result, hides the progress bar and resets testPassed. Only if the
     * switch is on does it also turn the switch off inside an isLoading window and save the loaded
     * config with enabled set to false. It then marks a restart as pending and refreshes the state
     * line. If the switch is already off, nothing is written.
     */
    public static void stopTestAndDisable(ProxySetupActivity activity) {
        activity.testPassed = false;
        activity.tvTestResult.setText("");
        activity.pbTest.setVisibility(View.GONE);
        if (activity.swProxyEnabled.isChecked()) {
            activity.isLoading = true;
            activity.swProxyEnabled.setChecked(false);
            activity.isLoading = false;
            ProxyConfig config = ProxyConfig.load(activity);
            String host = config.host != null && !config.host.trim().isEmpty() ? config.host.trim() : "127.0.0.1";
            // Every other field is copied from the loaded config, so the saved record changes only
            // in enabled and the trimmed host; apply() writes in the background.
            activity.getApplicationContext().getSharedPreferences("proxy_settings", Context.MODE_PRIVATE).edit()
                    .putBoolean("enabled", false)
                    .putString("package", config.packageName)
                    .putString("host", host)
                    .putInt("port", config.port)
                    .putString("username", config.username)
                    .putString("password", config.password)
                    .apply();
            activity.restartPending = true;
            activity.updateProxyState();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_proxy_setup);

        // The integer given to ProxyClickListener chooses which handler runs; the same class
        // serves the back, VPN settings, open app, subscriptions, test and restart buttons.
        findViewById(R.id.btn_back).setOnClickListener(new unnamed.ProxyClickListener(this, 1));

        rgProxyApps = findViewById(R.id.rg_proxy_apps);
        tvProxyHint = findViewById(R.id.tv_proxy_hint);
        tvTestResult = findViewById(R.id.tv_test_result);
        tvProxyState = findViewById(R.id.tv_proxy_state);
        btnOpenProxyApp = findViewById(R.id.btn_open_proxy_app);
        btnTestProxy = findViewById(R.id.btn_test_proxy);
        btnRestartNow = findViewById(R.id.btn_restart_now);
        pbTest = findViewById(R.id.pb_test);

        llVpnWarning = findViewById(R.id.ll_vpn_warning);
        tvVpnWarning = findViewById(R.id.tv_vpn_warning);
        findViewById(R.id.btn_vpn_settings).setOnClickListener(new unnamed.ProxyClickListener(this, 2));
        
        swProxyEnabled = findViewById(R.id.sw_proxy_enabled);
        etProxyHost = findViewById(R.id.et_proxy_host);
        etProxyPort = findViewById(R.id.et_proxy_port);
        etProxyUser = findViewById(R.id.et_proxy_user);
        etProxyPass = findViewById(R.id.et_proxy_pass);
        
        ProxyConfig config = ProxyConfig.load(this);
        
        // Stays true until the switch has been set below, so every programmatic field, radio and
        // switch change here happens inside the loading window.
        isLoading = true;

        etProxyHost.setText(config.host);
        etProxyPort.setText(String.valueOf(config.port));
        etProxyUser.setText(config.username);
        etProxyPass.setText(config.password);

        // Empties the group and the list together so the radio buttons and proxyOptions start in
        // step.
        rgProxyApps.removeAllViews();
        proxyOptions.clear();

        ArrayList<ProxyApp> orderedApps = new ArrayList<>(Collections.unmodifiableList(Arrays.asList(
                ActivityUtils.V2RAY_NG, ActivityUtils.ORBOT, ActivityUtils.INVIZIBLE)));
        // Installed apps first, then the rest
        ArrayList<ProxyApp> finalOrder = new ArrayList<>();
        // Two passes keep the fixed order within each group, for example only ORBOT installed
        // gives ORBOT, V2RAY_NG, INVIZIBLE.
        for (ProxyApp app : orderedApps) {
            if (ActivityUtils.findInstalledPackage(this, app) != null) {
                finalOrder.add(app);
            }
        }
        for (ProxyApp app : orderedApps) {
            if (!finalOrder.contains(app)) {
                finalOrder.add(app);
            }
        }

        for (ProxyApp app : finalOrder) {
            boolean installed = ActivityUtils.findInstalledPackage(this, app) != null;
            String desc = app.label + " \u00b7 " + getString(installed ? R.string.proxy_app_installed : R.string.proxy_app_not_installed);
            addProxyOption(app, desc);
        }

        String customStr = getString(R.string.proxy_app_custom);
        // Added after all known apps, so proxyOptions.get(size - 1) always refers to the custom
        // entry.
        addProxyOption(null, customStr);

        AppOption selectedOption = null;
        SharedPreferences proxyPrefs = getSharedPreferences("proxy_settings", Context.MODE_PRIVATE);
        // The presence of a stored port separates a screen that has saved settings before from a
        // first visit.
        boolean hasPort = proxyPrefs.contains("port");

        ProxyApp cfgApp = ActivityUtils.findProxyApp(config.packageName);
        // There is no break, so if several options matched, the last one would win; a null cfgApp
        // matches nothing.
        for (AppOption opt : proxyOptions) {
            if (cfgApp != null && opt.proxyApp == cfgApp) {
                selectedOption = opt;
            }
        }

        // When no known app matches the config, saved settings fall back to custom. On a first
        // visit, the first app in finalOrder is chosen if installed, and its default port is
        // pre-filled; otherwise custom is chosen.
        if (selectedOption == null) {
            if (hasPort) {
                selectedOption = proxyOptions.get(proxyOptions.size() - 1);
            } else {
                if (!finalOrder.isEmpty() && ActivityUtils.findInstalledPackage(this, finalOrder.get(0)) != null) {
                    selectedOption = proxyOptions.get(0);
                    etProxyPort.setText(String.valueOf(finalOrder.get(0).defaultPort));
                } else {
                    selectedOption = proxyOptions.get(proxyOptions.size() - 1);
                }
            }
        }
        // selectedOption cannot be null here, because the custom entry always exists as a
        // fallback.
        rgProxyApps.check(selectedOption.radioId);
        // The switch listener is attached only further down, so setting the saved value here does
        // not trigger it.
        swProxyEnabled.setChecked(config.enabled);

        isLoading = false;
        updateProxyHint();
        updateProxyState();

        // One watcher instance is shared by all four text fields.
        unnamed.ValidationTextWatcher watcher = new unnamed.ValidationTextWatcher(this, 6);
        etProxyHost.addTextChangedListener(watcher);
        etProxyPort.addTextChangedListener(watcher);
        etProxyUser.addTextChangedListener(watcher);
        etProxyPass.addTextChangedListener(watcher);

        // Attached after the initial check(), so restoring the selection does not fire it.
        rgProxyApps.setOnCheckedChangeListener(new unnamed.RadioChangeListener(this, 1));

        TextView tvAdvancedToggle = findViewById(R.id.tv_advanced_toggle);
        final View llAdvanced = findViewById(R.id.ll_advanced);
        tvAdvancedToggle.setOnClickListener(new unnamed.ButtonClickListener(llAdvanced, tvAdvancedToggle, 10, false));

        btnOpenProxyApp.setOnClickListener(new unnamed.ProxyClickListener(this, 3));
        findViewById(R.id.btn_manage_subscriptions).setOnClickListener(new unnamed.ProxyClickListener(this, 4));

        btnTestProxy.setOnClickListener(new unnamed.ProxyClickListener(this, 5));
        swProxyEnabled.setOnCheckedChangeListener(new unnamed.SwitchChangeListener(this, 3));
        btnRestartNow.setOnClickListener(new unnamed.ProxyClickListener(this, 0));

    }

    @Override
    public final void onResume(){
        super.onResume();
        updateProxyHint();
        updateVpnWarning();
        updateProxyState();
    }

    /**
     * The generated view id is the only link between the radio button and its AppOption, and call
     * order fixes the order in both the group and the list.
     */
    public final void addProxyOption(ProxyApp app, String desc) {
        RadioButton rb = new RadioButton(this);
        rb.setId(View.generateViewId());
        rb.setText(desc);
        rb.setTextColor(getResources().getColor(R.color.text_primary));
        rb.setTextSize(14f);
        rgProxyApps.addView(rb);
        
        AppOption opt = new AppOption(app, rb.getId());
        proxyOptions.add(opt);
    }
    
    /**
     * Returns null after showing a toast when the host fails isLoopbackHost or the port is outside
     * 1–65535, so callers must check for null. Username and password are taken untrimmed.
     */
    public final ProxyConfig buildConfig(boolean enabled) {
        String host = etProxyHost.getText().toString().trim();
        if (!ProxyConfig.isLoopbackHost(host)) {
            Toast.makeText(this, R.string.proxy_host_invalid, Toast.LENGTH_LONG).show();
            return null;
        }
        
        int port = -1;
        try {
            String portStr = etProxyPort.getText().toString().trim();
            port = Integer.parseInt(portStr);
        } catch (NumberFormatException ignored) {}

        if (port < 1 || port > 65535) {
            Toast.makeText(this, R.string.proxy_port_invalid, Toast.LENGTH_LONG).show();
            return null;
        }
        
        AppOption option = getSelectedOption();
        String packageName = null;
        // The package name is the installed variant if found, otherwise the app's first listed
        // package; the custom option or no selection yields null.
        if (option != null && option.proxyApp != null) {
            packageName = ActivityUtils.findInstalledPackage(this, option.proxyApp);
            if (packageName == null) {
                packageName = option.proxyApp.packageNames[0];
            }
        }
        
        return new ProxyConfig(
            enabled,
            packageName,
            host,
            port,
            etProxyUser.getText().toString(),
            etProxyPass.getText().toString()
        );
    }
    
    public final void updateProxyHint() {
        AppOption selectedOption = getSelectedOption();
        // Nothing is changed if no radio button is checked.
        if (selectedOption == null) return;
        
        if (selectedOption.proxyApp != null) {
            // The open-app button is shown only for a known app that is actually installed.
            tvProxyHint.setText(selectedOption.proxyApp.hint);
            if (ActivityUtils.findInstalledPackage(this, selectedOption.proxyApp) != null) {
                btnOpenProxyApp.setText(getString(R.string.proxy_open_app, selectedOption.proxyApp.label));
                btnOpenProxyApp.setVisibility(View.VISIBLE);
            } else {
                btnOpenProxyApp.setVisibility(View.GONE);
            }
        } else {
            tvProxyHint.setText(R.string.proxy_hint_custom);
            btnOpenProxyApp.setVisibility(View.GONE);
        }
    }

    public final void updateVpnWarning() {
        boolean isVpnActive = unnamed.VpnUtils.isVpnActive(this);
        llVpnWarning.setVisibility(isVpnActive ? View.VISIBLE : View.GONE);

        if (isVpnActive) {
            // The warning names the selected app's label, or the short custom label when the
            // custom entry is selected or nothing is selected.
            AppOption option = getSelectedOption();
            String proxyName;
            if (option != null && option.proxyApp != null) {
                proxyName = option.proxyApp.label;
            } else {
                proxyName = getString(R.string.proxy_app_custom_short);
            }
            tvVpnWarning.setText(getString(R.string.proxy_vpn_warning, proxyName));
        }
    }
    
    public final AppOption getSelectedOption() {
        // Scans proxyOptions linearly and returns null when the checked id matches no option,
        // including when nothing is checked.
        int checkedId = rgProxyApps.getCheckedRadioButtonId();
        for (AppOption opt : proxyOptions) {
            if (opt.radioId == checkedId) {
                return opt;
            }
        }
        return null;
    }

    public final void updateProxyState() {
        int state = ActivityUtils.proxyMode;
        // Only proxyMode value 2 counts as running here.
        boolean serviceRunning = state == 2;

        boolean enabled = swProxyEnabled.isChecked();
        if (enabled) {
            int textRes;
            // With the switch on, the running text appears only when the service is running and no
            // restart is pending; otherwise the plain "on" text is used.
            if (serviceRunning && !restartPending) {
                textRes = R.string.proxy_state_on_running;
            } else {
                textRes = R.string.proxy_state_on;
            }
            tvProxyState.setText(textRes);
        } else {
            tvProxyState.setText(R.string.proxy_state_off);
        }

        // The restart button is visible only when the service is running and a restart is pending,
        // whatever the switch shows.
        boolean showRestart = serviceRunning && restartPending;
        btnRestartNow.setVisibility(showRestart ? View.VISIBLE : View.GONE);
    }
}
