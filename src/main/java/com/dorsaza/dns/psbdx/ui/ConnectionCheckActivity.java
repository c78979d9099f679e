package com.dorsaza.dns.psbdx.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import com.dorsaza.dns.psbdx.R;
import com.dorsaza.dns.psbdx.service.DnsServerService;

import unnamed.BaseActivity;
import unnamed.ConnectionCheckDialogListener;
import unnamed.ProxyConfig;
import unnamed.SwitchRunnable;
import unnamed.TaskRunnable;
import unnamed.VpnUtils;

/**
 * Checks that DNS answers before protection starts. On opening it warns about another VPN or a
 * missing network, then runs the check (TaskRunnable 12, then 11 on the UI thread). A passed
 * check starts protection and closes; a failed one shows the log and offers plain UDP DNS.
 */
public class ConnectionCheckActivity extends BaseActivity implements ActivityResultCallback<ActivityResult> {
    /** Set once a warning was answered with continue, so the check does not ask again. */
    public boolean warningAcknowledged;
    /** Between onStop and onStart: delayed re-runs of the check are skipped. */
    public boolean stopped;
    /** After onDestroy: a result that arrives late is dropped. */
    public boolean cancelled;
    public AlertDialog dialog;
    public View progressView;
    public View statusView;
    public final ActivityResultLauncher<Intent> vpnConsent = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_check);
        progressView = findViewById(R.id.pb_check);
        statusView = findViewById(R.id.tv_check_status);
        if (savedInstanceState == null) {
            continueCheck(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        stopped = false;
    }

    @Override
    public void onStop() {
        stopped = true;
        super.onStop();
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * The steps before the check: in VPN mode another VPN is named first (it would be switched
     * off), then a missing network; an acknowledged warning is not shown again.
     */
    public static void continueCheck(ConnectionCheckActivity activity) {
        if (activity.isFinishing() || activity.cancelled) {
            return;
        }
        boolean vpnMode = "VPN".equalsIgnoreCase(activity.getSharedPreferences("dns_prefs", MODE_PRIVATE).getString("operation_mode", "VPN"));
        if (!activity.warningAcknowledged && vpnMode && VpnUtils.isVpnActive(activity) && !ProxyConfig.load(activity).isValid()) {
            activity.hideProgress();
            activity.dialog = new AlertDialog.Builder(activity)
                    .setIcon(R.drawable.ic_dialog_warning)
                    .setTitle(R.string.conn_other_vpn_title)
                    .setMessage(R.string.conn_other_vpn_body)
                    .setCancelable(false)
                    .setPositiveButton(R.string.conn_continue, new ConnectionCheckDialogListener(activity, 0))
                    .setNeutralButton(R.string.conn_coexist_guide, new ConnectionCheckDialogListener(activity, 2))
                    .setNegativeButton(R.string.conn_proxy_setup, new ConnectionCheckDialogListener(activity, 1))
                    .create();
            activity.dialog.show();
            return;
        }
        if (!activity.warningAcknowledged && !isOnline(activity)) {
            activity.hideProgress();
            activity.dialog = new AlertDialog.Builder(activity)
                    .setIcon(R.drawable.ic_dialog_warning)
                    .setTitle(R.string.conn_offline_title)
                    .setMessage(R.string.conn_offline_body)
                    .setCancelable(false)
                    .setPositiveButton(R.string.conn_check_anyway, new ConnectionCheckDialogListener(activity, 3))
                    .setNeutralButton(R.string.conn_server_mode, new ConnectionCheckDialogListener(activity, 4))
                    .setNegativeButton(R.string.conn_start_anyway, new ConnectionCheckDialogListener(activity, 5))
                    .create();
            activity.dialog.show();
            return;
        }
        activity.runCheck();
    }

    /** Whether the system knows a network with internet access. */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null || cm.getActiveNetwork() == null) {
            return false;
        }
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /** Runs the check off the main thread; its result comes back as TaskRunnable 11. */
    public void runCheck() {
        progressView.setVisibility(View.VISIBLE);
        statusView.setVisibility(View.VISIBLE);
        new Thread(new TaskRunnable(this, 12, getApplicationContext()), "dorsaza-connection-check").start();
    }

    public void hideProgress() {
        progressView.setVisibility(View.GONE);
        statusView.setVisibility(View.GONE);
    }

    public static void onCheckPassed(ConnectionCheckActivity activity) {
        activity.proceed();
    }

    /**
     * Starts protection and closes: the DNS server in server mode, else the VPN, asking for the
     * VPN consent first when Android needs it.
     */
    public void proceed() {
        if ("SERVER".equalsIgnoreCase(getSharedPreferences("dns_prefs", MODE_PRIVATE).getString("operation_mode", "VPN"))) {
            launchService(1, new Intent(this, DnsServerService.class));
            finish();
            return;
        }
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            vpnConsent.launch(consent);
            return;
        }
        new SwitchRunnable(22, getApplicationContext()).run();
        finish();
    }

    /** The VPN consent answer: protection starts only when it was given. */
    @Override
    public void onActivityResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            new SwitchRunnable(22, getApplicationContext()).run();
        }
        finish();
    }

    /** Starts a service; kind 1 starts it in the foreground where Android requires that. */
    public void launchService(int kind, Intent intent) {
        if (kind == 1 && Build.VERSION.SDK_INT >= 26) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    public int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
