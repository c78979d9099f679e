package unnamed;

import android.view.View;

/** A click that runs the target Runnable (Prefs.setClickListener uses kind 4). */
public final class RunnableClickListener implements View.OnClickListener {
    public final int kind;
    public final Runnable target;

    public RunnableClickListener(int kind, Runnable target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        target.run();
    }
}
