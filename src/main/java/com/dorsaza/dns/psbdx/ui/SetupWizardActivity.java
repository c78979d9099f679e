/*
 * Runs a ten-step setup wizard in which exactly one panel is visible at a time, chosen by the step
 * index that showStep applies to the panels array. onCreate loads the "dns_prefs" preferences,
 * restores a saved step, binds the views, registers the result launchers and listeners, and builds
 * one language radio button per language and one switch per filter source before showing the
 * current step. onResume and showStep refresh the VPN, notification, battery and overlay status
 * texts, and onSaveInstanceState keeps the step across recreation. completeWizard writes the
 * completion flags and then either opens MainActivity or just closes, depending on whether the
 * wizard was launched as a re-run.
 */
package com.dorsaza.dns.psbdx.ui;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.dorsaza.dns.psbdx.R;


import unnamed.BaseActivity;
import unnamed.UserModeListener;
import unnamed.CheckedChangeHandler;
import unnamed.AppUiUtils;
import unnamed.WizardClickListener;
import unnamed.RadioCheckListener;
import unnamed.ListCheckListener;
import unnamed.ResultCallback;
import unnamed.BackPressedHandler;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import unnamed.FilterSource;
import unnamed.Prefs;
import unnamed.AppDatabase;
import unnamed.NetworkUtils;

/**
 * Guided setup wizard. Walks the user through VPN permission, notifications,
 * background battery, the overlay permission, display language, which
 * blocklists to enable, DNS provider, user mode and the optional remote sync.
 *
 * <p>Completing the wizard sets the setup-wizard-done flag and records the
 * current what's-new code.
 */
public class SetupWizardActivity extends BaseActivity {

    public static final int DEFAULT_STEP = 0;

    /**
     * Number of steps and the progress-bar maximum; showStep displays step n as "n+1 of 10", and
     * only the last index, 9, turns the next button into the finish button.
     */
    private static final int STEP_COUNT = 10;
    /**
     * Indexed by step number, so a step shows the panel at that array position, whatever its
     * resource id is.
     */
    public View[] panels;
    public TextView stepText;
    public ProgressBar progressBar;
    public Button backButton;
    public Button nextButton;
    public TextView vpnStateText;

    public TextView notifStateText;
    public Button notifButton;
    public SwitchCompat syncSwitch;
    public ActivityResultLauncher vpnRequestLauncher;
    public ActivityResultLauncher notifRequestLauncher;
    public SharedPreferences prefs;


    public TextView batteryStateText;
    public TextView batteryUnsupportedText;
    /**
     * Taken from the "rerun" intent extra in onCreate and read only by completeWizard.
     */
    public boolean rerunRequested;
    public int step = 0;

    /**
     * Writes the two preference values with separate asynchronous apply calls, starts MainActivity
     * only when this is not a re-run, and always finishes the wizard.
     */
    public static void completeWizard(SetupWizardActivity activity) {

        activity.prefs.edit()
                .putBoolean("setup_wizard_done", true)
                .apply();
        activity.prefs.edit().putInt("whats_new_seen_code", 13).apply();
        if (!activity.rerunRequested) {
            activity.startActivity(new Intent(activity, MainActivity.class));
        }
        activity.finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_wizard);
        prefs = getSharedPreferences("dns_prefs", MODE_PRIVATE);
        // When launched again as a re-run, finishing only closes the wizard
        // instead of opening MainActivity.
        rerunRequested = getIntent().getBooleanExtra("rerun", false);

        // On recreation the saved step is clamped into 0..STEP_COUNT-1, so a stored 12 becomes 9
        // and a stored -1 becomes 0.
        if (savedInstanceState != null) {
            step = savedInstanceState.getInt("step", DEFAULT_STEP);
            step = Math.max(0, Math.min(STEP_COUNT - 1, step));

        }
        // Array order fixes the step sequence: step 0 shows panel_9, step 1 shows panel_0, step 2
        // shows panel_7, and so on; the array needs STEP_COUNT entries because the clamp above and
        // the button logic in showStep assume that many steps.
        panels = new View[] {
                findViewById(R.id.panel_9),
                findViewById(R.id.panel_0),
                findViewById(R.id.panel_7),
                findViewById(R.id.panel_1),
                findViewById(R.id.panel_2),
                findViewById(R.id.panel_3),
                findViewById(R.id.panel_4),
                findViewById(R.id.panel_8),
                findViewById(R.id.panel_5),
                findViewById(R.id.panel_6)
        };

        stepText = findViewById(R.id.tv_wizard_step);
        progressBar = findViewById(R.id.pb_wizard);
        // With the maximum equal to the step count, the progress value step+1 fills the bar
        // exactly on the last step, 10 of 10.
        progressBar.setMax(STEP_COUNT);
        backButton = findViewById(R.id.btn_wizard_back);
        nextButton = findViewById(R.id.btn_wizard_next);
        vpnStateText = findViewById(R.id.tv_wizard_vpn_state);

        notifStateText = findViewById(R.id.tv_wizard_notif_state);
        notifButton = findViewById(R.id.btn_wizard_notif);
        batteryStateText = findViewById(R.id.tv_wizard_battery_state);
        batteryUnsupportedText = findViewById(R.id.tv_wizard_battery_unsupported);
        // Both launchers are registered during onCreate because the activity result API requires
        // registration before the activity reaches the started state.
        vpnRequestLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), new ResultCallback(this, 0));
        notifRequestLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), new ResultCallback(this, 1));
        findViewById(R.id.tv_wizard_skip).setOnClickListener(new WizardClickListener(this, 1));
        backButton.setOnClickListener(new WizardClickListener(this, 2));
        nextButton.setOnClickListener(new WizardClickListener(this, 3));
        findViewById(R.id.btn_wizard_vpn).setOnClickListener(new WizardClickListener(this, 4));
        notifButton.setOnClickListener(new WizardClickListener(this, 5));
        findViewById(R.id.btn_wizard_battery_app).setOnClickListener(new WizardClickListener(this, 6));

        findViewById(R.id.btn_wizard_overlay).setOnClickListener(new WizardClickListener(this, 7));
        findViewById(R.id.btn_wizard_battery_list).setOnClickListener(new WizardClickListener(this, 0));
        syncSwitch = findViewById(R.id.sw_wizard_sync);
        // Reflect the stored auto-sync setting.
        boolean autoSyncStored = getSharedPreferences("dns_prefs", MODE_PRIVATE)
                .getBoolean("remote_sync_auto", false);
        syncSwitch.setChecked(autoSyncStored);
        syncSwitch.setOnCheckedChangeListener(new CheckedChangeHandler(2, this));
        // Populate the language picker with the 14 available languages.
        RadioGroup wizardLangGroup = findViewById(R.id.rg_wizard_language);
        CharSequence[] langNames = Prefs.getLanguageNames(this);
        int savedIndex = Prefs.getLanguageIndex();
        // Each button is tagged with its language index so a checked button maps back to a
        // language, and the button at the stored index starts checked; the 48 dp minimum height is
        // converted to pixels through the display density, for example 48 × 2.0 = 96 px.
        for (int wi = 0; wi < 14; wi++) {
            RadioButton rb = new RadioButton(this);
            rb.setId(View.generateViewId());
            rb.setText(langNames[wi]);
            rb.setTextSize(16);
            rb.setMinHeight((int) (48 * getResources().getDisplayMetrics().density));
            rb.setTag(wi);
            wizardLangGroup.addView(rb);
            if (wi == savedIndex) rb.setChecked(true);
        }
        // Attached only after the initial button is checked, so restoring the saved language does
        // not fire the listener.
        wizardLangGroup.setOnCheckedChangeListener(new RadioCheckListener());

        LinearLayout listContainer = findViewById(R.id.ll_wizard_lists);
        AppDatabase cfg = AppDatabase.getInstance(this);
        // One switch per stored filter source, labelled with its name, showing its enabled flag
        // and given that source and the database instance through its listener.
        for (FilterSource src : cfg.getFilterSources()) {
            SwitchCompat sw = new SwitchCompat(this);
            sw.setText(src.name);
            sw.setTextSize(14);
            sw.setMinHeight((int) (48 * getResources().getDisplayMetrics().density));
            // The initial state is set before the listener is attached, so building the list does
            // not report a toggle.
            sw.setChecked(src.enabled);
            sw.setOnCheckedChangeListener(new ListCheckListener(this, src, cfg));
            listContainer.addView(sw);
        }
        RadioGroup wizardDns = findViewById(R.id.rg_wizard_dns);
        AppUiUtils.initUserModeRadio(findViewById(R.id.rg_user_mode));
        wizardDns.setOnCheckedChangeListener(new UserModeListener(2, this));
        // Registered with the activity as lifecycle owner, so the back callback is removed
        // automatically when the activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, new BackPressedHandler(this));
        // Called last because showStep touches the panels, step text, progress bar and buttons
        // bound above.
        showStep(step);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Re-checked on every resume so permission or setting changes made in system screens
        // appear as soon as the user returns.
        updateVpnState();
        updateNotifState();
        updateBatteryState();
        TextView overlayState = findViewById(R.id.tv_wizard_overlay_state);
        // Overlay state is read directly from Settings.canDrawOverlays each time rather than from
        // a stored value.
        overlayState.setText(Settings.canDrawOverlays(this) ? R.string.shield_overlay_on : R.string.shield_overlay_off);

    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored and clamped by onCreate on the next creation.
        outState.putInt("step", step);
    }

    public final void updateBatteryState() {
        boolean ignoring = Prefs.isIgnoringBatteryOptimizations(this);
        batteryStateText.setText(ignoring ?
                R.string.wizard_battery_state_ok :
                R.string.wizard_battery_state_restricted);
        // Above API level 37 a notice naming the device's release string is shown; at 37 or below
        // the notice is removed from layout with GONE.
        boolean unsupported = Build.VERSION.SDK_INT > 37;
        if (unsupported) {
            batteryUnsupportedText.setVisibility(View.VISIBLE);
            batteryUnsupportedText.setText(getString(R.string.android_unsupported_body, Build.VERSION.RELEASE));
        } else {
            batteryUnsupportedText.setVisibility(View.GONE);
        }
    }

    public final void updateNotifState() {
        // Before Android 13 (TIRAMISU) posting notifications needs no runtime permission, so the
        // request button is hidden and a not-needed message is shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            notifButton.setVisibility(View.GONE);
            notifStateText.setText(R.string.wizard_notif_not_needed);
            return;
        }
        boolean granted = NetworkUtils.checkPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
        // When the permission is missing the request button becomes visible and the status text is
        // cleared.
        notifButton.setVisibility(granted ? View.GONE : View.VISIBLE);
        if (granted) {
            notifStateText.setText(R.string.wizard_notif_granted);
        } else {
            notifStateText.setText("");
        }
    }

    public final void updateVpnState() {
        // VpnService.prepare returns null only when the app already holds VPN consent; otherwise
        // it returns an intent for asking the user.
        boolean granted = VpnService.prepare(this) == null;
        vpnStateText.setText(granted ? R.string.wizard_vpn_granted : R.string.wizard_vpn_denied);
    }

    /**
     * Does no range check, so callers must pass 0..STEP_COUNT-1; each panel is set VISIBLE or
     * GONE, and the step is stored before anything else reads it.
     */
    public final void showStep(int n) {
        step = n;
        for (int i = 0; i < panels.length; i++) {
            panels[i].setVisibility(i == step ? View.VISIBLE : View.GONE);
        }
        stepText.setText(getString(R.string.wizard_step_format, step + 1, STEP_COUNT));
        progressBar.setProgress(step + 1);
        // INVISIBLE rather than GONE keeps the back button's space on step 0, so the next button
        // does not shift position.
        backButton.setVisibility(step == 0 ? View.INVISIBLE : View.VISIBLE);
        nextButton.setText(step == STEP_COUNT - 1 ? R.string.wizard_finish : R.string.wizard_next);
        // Refresh the battery state whenever its panel is shown.

        if (step == 6) { updateBatteryState(); Prefs.statusFlag = true; }
    }
}
