package unnamed;

import android.view.View;

/**
 * A button of the download overlay: gives the waiting request of dialog dialogId its answer
 * (1 once, 2 block, 3 always) and removes the card.
 */
public final class ShieldDecisionListener implements View.OnClickListener {
    public final int dialogId;
    public final int decision;

    public ShieldDecisionListener(int dialogId, int decision) {
        this.dialogId = dialogId;
        this.decision = decision;
    }

    @Override
    public void onClick(View v) {
        answer(dialogId, decision);
        NotifierTask.dismiss(v.getContext().getApplicationContext(), dialogId);
    }

    /** Sets the choice of a still-waiting prompt and releases it; unknown ids are ignored. */
    public static void answer(int dialogId, int decision) {
        DownloadDecision pending = (DownloadDecision) ShieldNotifier.pendingDecisions.get(dialogId);
        if (pending != null) {
            pending.choice = decision;
            pending.latch.countDown();
        }
    }
}
