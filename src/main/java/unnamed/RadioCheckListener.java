/*
 * Changes the app locale when the user checks a radio button whose Integer tag differs from the
 * stored language index. A missing button, a non-Integer tag or an unchanged index does nothing.
 */
package unnamed;

import android.view.View;
import android.widget.RadioGroup;

public final class RadioCheckListener implements RadioGroup.OnCheckedChangeListener {
    @Override
    public final void onCheckedChanged(final RadioGroup radioGroup, final int checkedId) {
        final View button = radioGroup.findViewById(checkedId);
        if (button != null && button.getTag() instanceof Integer && (int)button.getTag() != Prefs.getLanguageIndex()) {
            Prefs.setAppLocale((Integer)button.getTag());
        }
    }
}
