package unnamed;

import android.app.Dialog;
import android.view.View;

/** The tour's next button: the next step, or closing the tour after the last. */
public final class TourNextListener implements View.OnClickListener {
    public final int[] index;
    public final int count;
    public final Dialog dialog;
    public final Runnable render;

    public TourNextListener(int[] index, int count, Dialog dialog, Runnable render) {
        this.index = index;
        this.count = count;
        this.dialog = dialog;
        this.render = render;
    }

    @Override
    public void onClick(View v) {
        if (index[0] < count - 1) {
            index[0]++;
            render.run();
        } else {
            dialog.dismiss();
        }
    }
}
