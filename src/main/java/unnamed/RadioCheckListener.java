package unnamed;

import android.view.View;
import android.widget.RadioGroup;

public final class RadioCheckListener implements RadioGroup.OnCheckedChangeListener {
    @Override
    public final void onCheckedChanged(final RadioGroup radioGroup, final int checkedId) {
        final View viewById = radioGroup.findViewById(checkedId);
        // Only Integer tags are used. Reselecting the current language index leaves the locale
        // alone.
        if (viewById != null && viewById.getTag() instanceof Integer && (int)viewById.getTag() != Prefs.getLanguageIndex()) {
            Prefs.setAppLocale((Integer)viewById.getTag());
        }
    }
}
