/*
 * Lets the user pick a local proxy app or a custom entry, enter a loopback host, a port and
 * optional credentials, and switch the proxy on or off. onCreate copies the saved ProxyConfig into
 * the inputs, adds one radio button per known app plus a final custom one, and picks a starting
 * selection; only after that does it attach listeners. appOptions ties each radio id to its
 * ProxyApp, and getSelectedOption reads that back for updateSelectedApp, updateVpnWarning and
 * buildProxyConfig. updateState derives the status text and the restart button from the switch,
 * restartPending and ActivityUtils.proxyMode. Saved settings live in the "proxy_settings"
 * preferences.
 */
package com.dorsaza.dns.psbdx.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextWatcher;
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
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.ButtonClickListener;
import unnamed.AppOption;
import unnamed.BaseActivity;
import unnamed.CheckedChangeHandler;
import unnamed.ActivityUtils;
import unnamed.ProxyApp;
import unnamed.ProxyConfig;
import unnamed.PrefsHelper;
import unnamed.ProxySetupClickListener;
import unnamed.SearchWatcher;
import unnamed.SplitTunnelLabels;
import unnamed.UserModeListener;
import unnamed.VpnUtils;

/**
 * Screen for setting up an external proxy app (v2rayNG, Orbot, InviZible Pro
 * or a custom one): host, port, credentials and an enable switch, with a link
 * to each app's proxy-mode guide.
 */
public class ProxySetupActivity extends BaseActivity {

    public RadioGroup proxyAppsGroup;
    public TextView hintView;
    public Button docsButton;

    /**
     * Raised around changes the code makes to the inputs and the switch, so code that reads it can
     * tell those apart from user edits.
     */
    public boolean updatingUi;
    public TextView testResultView;
    public boolean testPassed;

    public TextView stateView;
    public Button openAppButton;
    public Button testButton;
    public Button restartButton;
    public ProgressBar testProgress;
    public View vpnWarningLayout;
    public TextView vpnWarningText;
    public SwitchCompat enabledSwitch;
    public EditText hostInput;
    public EditText portInput;
    public EditText userInput;
    public EditText passInput;
    /**
     * Set by disableProxyAndSave; while true, updateState never shows the running text, and it
     * shows the restart button when proxyMode is 2.
     */
    public boolean restartPending;
    public TextView appsSummaryView;
    public SharedPreferences dnsPrefs;

    /**
     * Kept in the same order as the radio buttons: known apps first, then the custom entry with a
     * null proxyApp, always last.
     */
    public final ArrayList<AppOption> appOptions = new ArrayList<>();
    public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    /**
     * Stops any test display, and only when the switch is on turns it off and writes a disabled
     * config to storage. The other saved values are kept, then restartPending is set and the state
     * is refreshed.
     */
    public static void disableProxyAndSave(final ProxySetupActivity activity) {
        activity.testPassed = false;
        activity.testResultView.setText("");
        activity.testProgress.setVisibility(View.GONE);
        if (activity.enabledSwitch.isChecked()) {
            activity.updatingUi = true;
            // Flipped with updatingUi raised, marking this as a change the code made rather than a
            // user toggle.
            activity.enabledSwitch.setChecked(false);
            activity.updatingUi = false;
            final ProxyConfig savedConfig = ProxyConfig.load(activity);
            final String packageName = savedConfig.packageName;
            final String host = savedConfig.host;
            final int port = savedConfig.port;
            final String username = savedConfig.username;
            final String password = savedConfig.password;
            // A null or blank saved host falls back to the loopback default, so the stored entry
            // always has a host.
            final String safeHost = (host != null && !host.trim().isEmpty()) ? host.trim() : "127.0.0.1";
            // Rewrites every key with enabled set to false; the package, port and credentials are
            // copied unchanged from the saved config.
            activity.getApplicationContext().getSharedPreferences("proxy_settings", MODE_PRIVATE).edit().putBoolean("enabled", false).putString("package", packageName).putString("host", safeHost).putInt("port", port).putString("username", username).putString("password", password).apply();
            activity.restartPending = true;
            activity.updateState();
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_proxy_setup);
        findViewById(R.id.btn_back).setOnClickListener(new ProxySetupClickListener(this, 1));
        proxyAppsGroup = findViewById(R.id.rg_proxy_apps);
        hintView = findViewById(R.id.tv_proxy_hint);
        docsButton = findViewById(R.id.btn_proxy_docs);
        testResultView = findViewById(R.id.tv_test_result);
        stateView = findViewById(R.id.tv_proxy_state);
        openAppButton = findViewById(R.id.btn_open_proxy_app);
        testButton = findViewById(R.id.btn_test_proxy);
        restartButton = findViewById(R.id.btn_restart_now);
        testProgress = findViewById(R.id.pb_test);
        vpnWarningLayout = findViewById(R.id.ll_vpn_warning);
        vpnWarningText = findViewById(R.id.tv_vpn_warning);
        findViewById(R.id.btn_vpn_settings).setOnClickListener(new ProxySetupClickListener(this, 2));
        enabledSwitch = findViewById(R.id.sw_proxy_enabled);
        hostInput = findViewById(R.id.et_proxy_host);
        portInput = findViewById(R.id.et_proxy_port);
        userInput = findViewById(R.id.et_proxy_user);
        passInput = findViewById(R.id.et_proxy_pass);
        final ProxyConfig config = ProxyConfig.load(this);
        updatingUi = true;
        hostInput.setText(config.host);
        portInput.setText(String.valueOf(config.port));
        userInput.setText(config.username);
        passInput.setText(config.password);
        proxyAppsGroup.removeAllViews();
        appOptions.clear();
        // Fixed priority order of the known proxy apps; both passes below walk it in this order.
        final List<ProxyApp> priorityOrder = new ArrayList<>(Collections.unmodifiableList(Arrays.asList(ActivityUtils.V2RAY_NG, ActivityUtils.ORBOT, ActivityUtils.INVIZIBLE)));
        // Installed apps first, then the remaining ones in priority order
        final List<ProxyApp> sortedApps = new ArrayList<>();
        for (final ProxyApp app : priorityOrder) {
            if (ActivityUtils.findInstalledPackage(this, app) != null) {
                sortedApps.add(app);
            }
        }
        // Second pass appends the apps that are not installed. If only the second app is
        // installed, the order becomes second, first, third.
        for (final ProxyApp app : priorityOrder) {
            if (!sortedApps.contains(app)) {
                sortedApps.add(app);
            }
        }
        for (final ProxyApp app : sortedApps) {
            final boolean installed = ActivityUtils.findInstalledPackage(this, app) != null;
            // Each label joins the app name and its installed or not-installed status with a
            // middle dot.
            addAppOption(app, new StringBuilder().append(app.label).append(" \u00b7 ").append(getString(installed ? R.string.proxy_app_installed : R.string.proxy_app_not_installed)).toString());
        }
        // The custom entry is added last, so the final element of appOptions is always the custom
        // option.
        addAppOption(null, getString(R.string.proxy_app_custom));
        // Tells whether a port has ever been written to the preferences, independent of what
        // ProxyConfig.load returned.
        final boolean portCustomized = getSharedPreferences("proxy_settings", MODE_PRIVATE).contains("port");
        AppOption selectedOption = null;
        final ProxyApp savedApp = ActivityUtils.findProxyApp(config.packageName);
        // Matches the saved package name to a known app; the custom entry never matches because
        // its proxyApp is null.
        for (final AppOption option : appOptions) {
            if (savedApp != null && option.proxyApp == savedApp) {
                selectedOption = option;
            }
        }
        // Fallback when no known app matched: a stored port picks custom, otherwise an installed
        // top app picks the first option, and anything else picks custom.
        if (selectedOption == null) {
            if (portCustomized) {
                selectedOption = appOptions.get(appOptions.size() - 1);
            } else if (!sortedApps.isEmpty() && ActivityUtils.findInstalledPackage(this, sortedApps.get(0)) != null) {
                selectedOption = appOptions.get(0);
                // Only in this branch is the loaded port replaced by the first app's default port;
                // index 0 of appOptions belongs to sortedApps.get(0) because both were filled in
                // the same order.
                portInput.setText(String.valueOf(sortedApps.get(0).defaultPort));
            } else {
                selectedOption = appOptions.get(appOptions.size() - 1);
            }
        }
        proxyAppsGroup.check(selectedOption.radioId);
        enabledSwitch.setChecked(config.enabled);
        // Cleared before the initial updates so they run like normal refreshes.
        updatingUi = false;
        updateSelectedApp();
        updateState();
        // The watchers are attached only after the fields were filled above, so that filling them
        // does not trigger them.
        final TextWatcher updateOnChange = new SearchWatcher(3, this);
        hostInput.addTextChangedListener(updateOnChange);
        portInput.addTextChangedListener(updateOnChange);
        userInput.addTextChangedListener(updateOnChange);
        passInput.addTextChangedListener(updateOnChange);

        proxyAppsGroup.setOnCheckedChangeListener(new UserModeListener(1, this));

        final TextView advancedToggle = findViewById(R.id.tv_advanced_toggle);
        final View advancedLayout = findViewById(R.id.ll_advanced);
        advancedToggle.setOnClickListener(new ButtonClickListener(advancedLayout, advancedToggle, 10, false));

        dnsPrefs = getSharedPreferences("dns_prefs", MODE_PRIVATE);
        appsSummaryView = findViewById(R.id.tv_proxy_apps_summary);
        // The summary view is optional in the layout, so its absence is tolerated.
        if (appsSummaryView != null) appsSummaryView.setText(PrefsHelper.describeSplitTunnel(this, dnsPrefs, SplitTunnelLabels.PROXY));
        findViewById(R.id.btn_proxy_choose_apps).setOnClickListener(new ProxySetupClickListener(this, 3));
        openAppButton.setOnClickListener(new ProxySetupClickListener(this, 4));
        findViewById(R.id.btn_manage_subscriptions).setOnClickListener(new ProxySetupClickListener(this, 5));
        testButton.setOnClickListener(new ProxySetupClickListener(this, 6));
        enabledSwitch.setOnCheckedChangeListener(new CheckedChangeHandler(1, this));
        this.restartButton.setOnClickListener(new ProxySetupClickListener(this, 0));
    }

    @Override
    public final void onDestroy() {
        backgroundExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        updateSelectedApp();
        updateVpnWarning();
        updateState();
    }

    public final void addAppOption(final ProxyApp proxyApp, final String label) {
        final RadioButton radio = new RadioButton(this);
        radio.setId(View.generateViewId());
        radio.setText(label);
        radio.setTextColor(getResources().getColor(R.color.text_primary));
        radio.setTextSize(14.0f);
        proxyAppsGroup.addView(radio);
        final AppOption option = new AppOption(proxyApp, radio.getId());
        appOptions.add(option);
    }

    /**
     * Validates the inputs and returns a ProxyConfig, or shows a toast and returns null on the
     * first bad field. Only a loopback host, as judged by ProxyConfig.isLoopbackHost, is accepted.
     */
    public final ProxyConfig buildProxyConfig(final boolean enabled) {
        final String host = hostInput.getText().toString().trim();
        if (!ProxyConfig.isLoopbackHost(host)) {
            Toast.makeText(this, R.string.proxy_host_invalid, Toast.LENGTH_LONG).show();
            return null;
        }
        // -1 stays as the value when parsing fails, and it fails the range check below.
        int port = -1;
        try {
            port = Integer.parseInt(portInput.getText().toString().trim());
        } catch (final NumberFormatException e) {
            // handled below
        }
        // Allowed range is 1 to 65535: "8080" passes, while "0", "70000" and non-numeric text are
        // rejected.
        if (port < 1 || port > 65535) {
            Toast.makeText(this, R.string.proxy_port_invalid, Toast.LENGTH_LONG).show();
            return null;
        }
        String packageName = null;
        final AppOption selectedOption = getSelectedOption();
        if (selectedOption != null && selectedOption.proxyApp != null) {
            // Prefers the package name actually installed and falls back to the app's first listed
            // name; the custom option leaves packageName null.
            packageName = ActivityUtils.findInstalledPackage(this, selectedOption.proxyApp);
            if (packageName == null) {
                packageName = selectedOption.proxyApp.packageNames[0];
            }
        }
        // Host and port are trimmed, but the username and password are saved exactly as typed.
        return new ProxyConfig(enabled, packageName, host, port, userInput.getText().toString(), passInput.getText().toString());
    }

    public final void updateSelectedApp() {
        final AppOption option = getSelectedOption();
        // Nothing is updated while no radio button is checked.
        if (option == null) return;
        final ProxyApp app = option.proxyApp;

        String docsUrl = null;
        if (app != null) {
            if (app == ActivityUtils.V2RAY_NG) docsUrl = "https://wiki.example/wiki/how-to-switch-v2rayng-to-proxy-mode-only";
            else if (app == ActivityUtils.ORBOT) docsUrl = "https://wiki.example/wiki/how-to-switch-orbot-to-proxy-mode-only";
            else if (app == ActivityUtils.INVIZIBLE) docsUrl = "https://wiki.example/wiki/how-to-switch-invizible-pro-to-proxy-mode-only";
        } else {
            docsUrl = "https://wiki.example/category/dorsaza-dns-resolver";
        }

        docsButton.setText(app != null ? getString(R.string.proxy_docs_button, app.label) : getString(R.string.proxy_docs_custom));
        // A new listener is set on every call, replacing the one for the previously selected app.
        docsButton.setOnClickListener(new ButtonClickListener(this, 9, docsUrl));

        if (app != null) {
            hintView.setText(app.hint);
            final String installedPackage = ActivityUtils.findInstalledPackage(this, app);
            // The open button is shown only when the selected app is installed; the custom option
            // always hides it.
            if (installedPackage != null) {
                openAppButton.setText(getString(R.string.proxy_open_app, app.label));
                openAppButton.setVisibility(View.VISIBLE);
            } else {
                openAppButton.setVisibility(View.GONE);
            }
        } else {
            hintView.setText(R.string.proxy_hint_custom);
            openAppButton.setVisibility(View.GONE);
        }
    }

    public final void updateVpnWarning() {
        final boolean inVpn = VpnUtils.isVpnActive(this);
        // The warning appears only while a VPN is active.
        vpnWarningLayout.setVisibility(inVpn ? View.VISIBLE : View.GONE);
        if (inVpn) {
            final AppOption option = getSelectedOption();
            // Names the selected app, or uses the short custom label when the custom option is
            // selected or nothing is checked.
            final String app = (option != null && option.proxyApp != null) ? option.proxyApp.label : getString(R.string.proxy_app_custom_short);
            vpnWarningText.setText(getString(R.string.proxy_vpn_warning, app));
        }
    }

    public final AppOption getSelectedOption() {
        // getCheckedRadioButtonId returns -1 when nothing is checked; no generated id equals -1,
        // so the loop then returns null.
        final int checkedId = proxyAppsGroup.getCheckedRadioButtonId();
        for (final AppOption option : appOptions) {
            if (option.radioId == checkedId) {
                return option;
            }
        }
        return null;
    }

    public final void updateState() {
        // True only when ActivityUtils.proxyMode is 2.
        final boolean tunnelRunning = ActivityUtils.proxyMode == 2;
        final boolean enabledSaved = enabledSwitch.isChecked();
        if (enabledSaved) {
            // Switch on, proxyMode 2 and no restart pending shows the running text; any other case
            // with the switch on shows the plain on text.
            stateView.setText(tunnelRunning && !restartPending ? R.string.proxy_state_on_running : R.string.proxy_state_on);
        } else {
            stateView.setText(R.string.proxy_state_off);
        }

        // The restart button is visible only when proxyMode is 2 and a restart is pending; any
        // other combination hides it.
        restartButton.setVisibility((!tunnelRunning || !restartPending) ? View.GONE : View.VISIBLE);
    }
}
