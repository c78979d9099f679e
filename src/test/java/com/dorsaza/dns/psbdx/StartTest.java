/*
 * Robolectric tests of the start path: which screen the splash opens and when, the setup wizard's
 * back, next, finish and skip, and what it does with VPN consent, notification permission and its
 * other choices. Each test builds its activity fresh. It reads results from the dns_prefs file or
 * other preference files, or from the shadow application's queue of started activities.
 */
package com.dorsaza.dns.psbdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dorsaza.dns.psbdx.ui.MainActivity;
import com.dorsaza.dns.psbdx.ui.SetupWizardActivity;
import com.dorsaza.dns.psbdx.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;

import unnamed.AppDatabase;
import unnamed.FilterSource;

/** The start path: splash, setup wizard and their activity results. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Mode 0 (private); the same file the splash and the wizard use for setup_wizard_done.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("dns_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Builds the splash, advances the main looper 2300 ms so its delayed start fires, and takes
     * the started intent. getNextStartedActivity removes what it returns, so each call sees only
     * newer starts.
     */
    private Intent splashTarget() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2300));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void splashOpensWizardOnFreshInstallAndMainWhenSetupIsDone() {
        // A fresh install has no setup_wizard_done, so the splash opens the wizard; once it is
        // set, the splash opens MainActivity.
        assertEquals(SetupWizardActivity.class.getName(), splashTarget().getComponent().getClassName());
        prefs().edit().putBoolean("setup_wizard_done", true).commit();
        assertEquals(MainActivity.class.getName(), splashTarget().getComponent().getClassName());
    }

    @Test
    public void tapOnSplashLeavesAtOnceAndOnlyOnce() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A tap finishes the splash and starts the next screen at once; after another 2300 ms the
        // queue stays empty, so the timed start does not fire a second time.
        splash.findViewById(android.R.id.content).performClick();
        assertTrue(splash.isFinishing());
        assertTrue(shadowOf(app).getNextStartedActivity() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2300));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void wizardBackNextAndFinishWritePrefsAndOpenMain() {
        SetupWizardActivity w = Robolectric.buildActivity(SetupWizardActivity.class).setup().get();
        TextView step = w.findViewById(R.id.tv_wizard_step);
        // The back button is hidden on step 1.
        assertEquals(View.INVISIBLE, w.findViewById(R.id.btn_wizard_back).getVisibility());
        w.findViewById(R.id.btn_wizard_next).performClick();
        w.findViewById(R.id.btn_wizard_next).performClick();
        // Two nexts from step 1 reach step 3 and back returns to 2; eight more nexts then reach
        // step 10, where next reads "Finish".
        assertEquals("Step 3 of 10", step.getText().toString());
        w.findViewById(R.id.btn_wizard_back).performClick();
        assertEquals("Step 2 of 10", step.getText().toString());
        for (int i = 0; i < 8; i++) w.findViewById(R.id.btn_wizard_next).performClick();
        assertEquals("Finish", ((TextView) w.findViewById(R.id.btn_wizard_next)).getText().toString());
        // Only the finishing click sets setup_wizard_done.
        assertFalse(prefs().getBoolean("setup_wizard_done", false));
        w.findViewById(R.id.btn_wizard_next).performClick();
        assertTrue(prefs().getBoolean("setup_wizard_done", false));
        // Finishing also records 13 as the seen what's-new code.
        assertEquals(13, prefs().getInt("whats_new_seen_code", 0));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(w.isFinishing());
    }

    @Test
    public void rerunFinishOnlyClosesTheWizard() {
        Intent rerun = new Intent(app, SetupWizardActivity.class).putExtra("rerun", true);
        SetupWizardActivity w = Robolectric.buildActivity(SetupWizardActivity.class, rerun).setup().get();
        // Skip on a rerun marks setup as done and finishes without starting MainActivity.
        w.findViewById(R.id.tv_wizard_skip).performClick();
        assertTrue(prefs().getBoolean("setup_wizard_done", false));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(w.isFinishing());
    }

    @Test
    public void vpnConsentResultUpdatesItsStateText() {
        // A non-null prepare result means consent is still missing, so the wizard shows the denied
        // text on start.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
        SetupWizardActivity w = Robolectric.buildActivity(SetupWizardActivity.class).setup().get();
        TextView state = w.findViewById(R.id.tv_wizard_vpn_state);
        assertEquals(app.getString(R.string.wizard_vpn_denied), state.getText().toString());
        w.findViewById(R.id.btn_wizard_vpn).performClick();
        Intent consent = shadowOf(w).getNextStartedActivityForResult().intent;
        // Cleared before the result arrives, so the wizard's check after the result finds consent
        // given.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(w).receiveResult(consent, Activity.RESULT_OK, null);
        assertEquals(app.getString(R.string.wizard_vpn_granted), state.getText().toString());
    }

    @Test
    public void notificationPermissionGrantedAndDeniedUpdateTheStateText() {
        SetupWizardActivity w = Robolectric.buildActivity(SetupWizardActivity.class).setup().get();
        TextView state = w.findViewById(R.id.tv_wizard_notif_state);
        View button = w.findViewById(R.id.btn_wizard_notif);
        String[] perm = {Manifest.permission.POST_NOTIFICATIONS};

        button.performClick();
        int code = shadowOf(w).getLastRequestedPermission().requestCode;
        w.onRequestPermissionsResult(code, perm, new int[] {PackageManager.PERMISSION_DENIED});
        // A denial leaves the state text empty and the button visible for another try.
        assertEquals("", state.getText().toString());
        assertEquals(View.VISIBLE, button.getVisibility());

        button.performClick();
        code = shadowOf(w).getLastRequestedPermission().requestCode;
        // Granted in the shadow before the callback, so the wizard's own permission check also
        // sees the grant.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        w.onRequestPermissionsResult(code, perm, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(app.getString(R.string.wizard_notif_granted), state.getText().toString());
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void wizardChoicesAreStored() {
        // Added before the wizard starts, so the list shows one toggle for it.
        AppDatabase.getInstance(app).addSource(new FilterSource("Ads", "https://127.0.0.1/ads.txt", true));
        SetupWizardActivity w = Robolectric.buildActivity(SetupWizardActivity.class).setup().get();
        ViewGroup lists = w.findViewById(R.id.ll_wizard_lists);
        ((CompoundButton) lists.getChildAt(0)).setChecked(false);
        // Unchecking writes to the database at once, without waiting for finish.
        assertFalse(AppDatabase.getInstance(app).getFilterSources().get(0).enabled);
        w.findViewById(R.id.rb_wizard_dns_adguard).performClick();
        assertEquals("https://dns.adguard-dns.com/dns-query", prefs().getString("doh_url", null));
        w.findViewById(R.id.rb_user_mode_advanced).performClick();
        assertEquals("advanced", app.getSharedPreferences("ui_prefs", Context.MODE_PRIVATE).getString("user_mode", null));
        w.findViewById(R.id.sw_wizard_sync).performClick();
        assertTrue(prefs().getBoolean("remote_sync_auto", false));
        w.findViewById(R.id.btn_wizard_overlay).performClick();
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
    }
}
