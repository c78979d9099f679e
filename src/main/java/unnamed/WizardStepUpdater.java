/*
 * Redraws a wizard step from shared state. stepIndex is a one-element array, so the owner can
 * change the step and run this object again. Each run refreshes the counter, title, description,
 * action label and navigation buttons from the copy arrays.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorsaza.dns.psbdx.R;

/** Re-renders the wizard step surface from its index and per-step copy tables. */
public final class WizardStepUpdater implements Runnable {
    /**
     * One-element array holding the zero-based current step, read afresh on every run.
     */
    public final int[] stepIndex;
    public final TextView stepCounter;
    public final Activity activity;
    public final int stepCount;
    public final TextView titleView;
    public final String[] titles;
    public final TextView descriptionView;
    public final String[] descriptions;
    public final Button actionButton;
    public final String[] actionLabels;
    public final Button backButton;
    public final Button nextButton;

    public WizardStepUpdater(int[] stepIndex, TextView stepCounter, Activity activity, int stepCount, TextView titleView, String[] titles, TextView descriptionView, String[] descriptions, Button actionButton, String[] actionLabels, Button backButton, Button nextButton) {
        this.stepIndex = stepIndex;
        this.stepCounter = stepCounter;
        this.activity = activity;
        this.stepCount = stepCount;
        this.titleView = titleView;
        this.titles = titles;
        this.descriptionView = descriptionView;
        this.descriptions = descriptions;
        this.actionButton = actionButton;
        this.actionLabels = actionLabels;
        this.backButton = backButton;
        this.nextButton = nextButton;
    }

    @Override
    public void run() {
        // The index must lie in 0..stepCount-1 and within every copy array, or an
        // ArrayIndexOutOfBoundsException is thrown.
        int index = stepIndex[0];
        // The counter is one-based: index 0 with 4 steps passes 1 and 4 to wizard_step_format.
        stepCounter.setText(activity.getString(R.string.wizard_step_format, index + 1, stepCount));
        titleView.setText(titles[index]);
        descriptionView.setText(descriptions[index]);
        actionButton.setText(actionLabels[index]);
        // INVISIBLE keeps the button's space so the layout does not shift.
        backButton.setVisibility(index == 0 ? View.INVISIBLE : View.VISIBLE);
        // On the last step, such as index 3 of 4, the next button shows tour_done instead of
        // wizard_next.
        nextButton.setText(index == stepCount - 1 ? R.string.tour_done : R.string.wizard_next);
    }
}
