package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.Button;

import com.dorsaza.dns.psbdx.ui.MainActivity;

import java.util.concurrent.ExecutorService;

/**
 * The tour step's action button: closes the tour and, on the main screen, does what the step
 * shows: step 0 checks and starts protection, 1 opens the block list, 2 shows all logged queries.
 */
public final class TourActionListener implements android.view.View.OnClickListener {
    private static final int[] MAIN_ACTIONS = {9, 27, 20};
    public final int[] index;
    public final Activity activity;
    public final SharedPreferences prefs;
    public final ExecutorService executor;
    public final Button actionButton;
    public final Dialog dialog;

    public TourActionListener(int[] index, Activity activity, SharedPreferences prefs, ExecutorService executor,
            Button actionButton, Dialog dialog) {
        this.index = index;
        this.activity = activity;
        this.prefs = prefs;
        this.executor = executor;
        this.actionButton = actionButton;
        this.dialog = dialog;
    }

    @Override
    public void onClick(android.view.View v) {
        dialog.dismiss();
        if (activity instanceof MainActivity && index[0] < MAIN_ACTIONS.length) {
            new MainActivityClickListener((MainActivity) activity, MAIN_ACTIONS[index[0]]).onClick(v);
        }
    }
}
