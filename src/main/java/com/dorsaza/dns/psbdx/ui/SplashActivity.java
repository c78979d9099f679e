/*
 * Shows a launch screen whose logo, title, tagline, credit line, version text and three pulsing
 * dots animate in over roughly 1.4 seconds, then, 2.2 seconds after creation, moves to the next
 * screen. navigateNext is guarded by the finished flag so only its first call navigates, and it
 * cancels the pending delayed run; it picks the setup wizard for a fresh install whose setup is
 * not done and MainActivity otherwise. onDestroy clears every queued callback on the handler and
 * cancels the endless dot animations so nothing keeps running after the activity is gone.
 */
package com.dorsaza.dns.psbdx.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.splashscreen.SplashScreen;

import com.dorsaza.dns.psbdx.R;

import unnamed.SwitchRunnable;
import unnamed.BaseActivity;
import unnamed.BackgroundTask;
import unnamed.ClickListener;

/**
 * Launch splash that plays a brief fade/settle reveal, animated loading dots
 * and version text, then moves on after a fixed delay to the setup wizard or
 * {@link MainActivity}.
 */
public class SplashActivity extends BaseActivity {

    /**
     * Bound to the main looper, so the delayed navigation runs on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public SwitchRunnable navigateRunnable;
    public ObjectAnimator pendingAnimator;
    /**
     * Becomes true on the first navigateNext call and makes any later call return immediately.
     */
    public boolean finished = false;
    public final java.util.ArrayList<ObjectAnimator> dotAnimators = new java.util.ArrayList<>();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Install the splash screen handling before the content view is set.
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        TextView version = findViewById(R.id.tv_splash_version);
        version.setText(getString(R.string.splash_version, "4.0.0"));
        View[] splashDots = new View[] {
                findViewById(R.id.dot_1),
                findViewById(R.id.dot_2),
                findViewById(R.id.dot_3)
        };

        // Fades the version text in from 750 ms to 1200 ms after creation.
        ObjectAnimator versionFade = ObjectAnimator.ofFloat(
                version, View.ALPHA, 0f, 1f);
        versionFade.setDuration(450L);
        versionFade.setStartDelay(750L);
        versionFade.start();

        // Dot i starts at 500 + 180·i ms, giving 500, 680 and 860 ms, and pulses 0.25→1→0.25 alpha
        // every 900 ms forever, which is why each animator is kept for cancelling.
        for (int i = 0; i < splashDots.length; i++) {
            ObjectAnimator pulse = ObjectAnimator.ofFloat(
                    splashDots[i], View.ALPHA, 0.25f, 1f, 0.25f);
            pulse.setDuration(900L);
            pulse.setStartDelay(500L + i * 180L);
            pulse.setRepeatCount(ObjectAnimator.INFINITE);
            dotAnimators.add(pulse);
            pulse.start();
        }

        ImageView logo = findViewById(R.id.iv_splash_logo);
        TextView appName = findViewById(R.id.tv_splash_app_name);
        TextView tagline = findViewById(R.id.tv_splash_tagline);
        TextView poweredBy = findViewById(R.id.tv_powered_by);
        View pulseRing = findViewById(R.id.view_pulse_ring);
        ObjectAnimator logoAlpha = ObjectAnimator.ofFloat(logo, View.ALPHA, 0f, 1f);
        ObjectAnimator logoScaleX = ObjectAnimator.ofFloat(logo, View.SCALE_X, 0.4f, 1.0f);
        ObjectAnimator logoScaleY = ObjectAnimator.ofFloat(logo, View.SCALE_Y, 0.4f, 1.0f);
        AnimatorSet logoIn = new AnimatorSet();
        logoIn.playTogether(logoAlpha, logoScaleX, logoScaleY);
        logoIn.setDuration(650L);
        logoIn.setInterpolator(new OvershootInterpolator(2.2f));
        // Set before animating because the title set waits 350 ms; without it the title would sit
        // at its final position until the animator starts and then jump down.
        appName.setTranslationY(24f);
        ObjectAnimator titleAlpha = ObjectAnimator.ofFloat(appName, View.ALPHA, 0f, 1f);
        ObjectAnimator titleUp = ObjectAnimator.ofFloat(appName, View.TRANSLATION_Y, 24f, 0f);
        AnimatorSet titleIn = new AnimatorSet();
        titleIn.playTogether(titleAlpha, titleUp);
        titleIn.setDuration(450L);
        titleIn.setStartDelay(350L);
        titleIn.setInterpolator(new AccelerateDecelerateInterpolator());
        ObjectAnimator taglineAlpha = ObjectAnimator.ofFloat(tagline, View.ALPHA, 0f, 1f);
        taglineAlpha.setDuration(450L);
        taglineAlpha.setStartDelay(550L);
        ObjectAnimator poweredAlpha = ObjectAnimator.ofFloat(poweredBy, View.ALPHA, 0f, 1f);
        poweredAlpha.setDuration(500L);
        poweredAlpha.setStartDelay(850L);
        AnimatorSet mainSet = new AnimatorSet();
        // Each child keeps its own delay, so the last to end is the credit line at 850 + 500 =
        // 1350 ms.
        mainSet.playTogether(logoIn, titleIn, taglineAlpha, poweredAlpha);
        mainSet.start();
        pulseRing.postDelayed(new BackgroundTask(this, 6, pulseRing), 500L);
        findViewById(android.R.id.content).setOnClickListener(new ClickListener(7,this));
        navigateRunnable = new SwitchRunnable(28,this);
        // Navigation fires at 2200 ms, after every reveal animation above has finished.
        handler.postDelayed(navigateRunnable, 2200L);
    }

    public static void navigateNext(SplashActivity activity) {
        if (activity.finished) return;
        activity.finished = true;
        // Drops the delayed run in case this call did not come from it, so navigation cannot
        // happen twice.
        activity.handler.removeCallbacks(activity.navigateRunnable);
        SharedPreferences sp = activity.getSharedPreferences("dns_prefs", Context.MODE_PRIVATE);
        Class<?> target= MainActivity.class;
        boolean setUpDone= sp.getBoolean("setup_wizard_done", false);

        if (!setUpDone) {
            // An install that was updated later belongs to an existing user,
            // so the wizard is skipped for it.
            try {
                PackageInfo packageInfo= activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                long iTime = packageInfo.firstInstallTime;
                long uTime= packageInfo.lastUpdateTime;
                long elapsedTime= uTime-iTime;
                // A fresh install has equal install and update times, giving 0 and the wizard; an
                // install updated 5 minutes later gives 300000 > 60000, so the done flag is stored
                // and the target stays MainActivity.
                if (elapsedTime > 60000L) {
                    sp.edit().putBoolean("setup_wizard_done", true).apply();
                }
                else target = SetupWizardActivity.class;
            } catch (PackageManager.NameNotFoundException e) {
                // If the package lookup fails the install is treated as new and the wizard is
                // shown.
                target =  SetupWizardActivity.class;
            }
        }
        activity.startActivity(new Intent(activity, target));
        activity.finish();
        // Called right after finish so the switch uses the system fade in and fade out animations.
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public final void onDestroy() {

        // A null token removes every pending callback and message, including navigateRunnable if
        // it has not fired yet.
        handler.removeCallbacksAndMessages(null);
        if (pendingAnimator != null) pendingAnimator.cancel();
        for (ObjectAnimator animator : dotAnimators) animator.cancel();
        super.onDestroy();
    }


}
