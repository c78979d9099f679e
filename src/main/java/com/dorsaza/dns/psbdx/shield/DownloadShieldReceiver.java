package com.dorsaza.dns.psbdx.shield;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.ErrorCodes;
import unnamed.NotifierTask;
import unnamed.ShieldDecisionListener;

/**
 * Receives the download prompt's notification buttons (ShieldNotifier.createActionIntent): extras
 * "id" and "decision" (ErrorCodes.label of 1 once, 2 block, 3 always). Releases the waiting
 * request with that choice and withdraws the notification.
 */
public final class DownloadShieldReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra("id", -1);
        int decision = ErrorCodes.decisionOf(intent.getStringExtra("decision"));
        if (id < 0 || decision == 0) {
            return;
        }
        ShieldDecisionListener.answer(id, decision);
        NotifierTask.dismiss(context.getApplicationContext(), id);
    }
}
