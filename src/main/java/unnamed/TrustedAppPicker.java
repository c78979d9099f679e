package unnamed;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

/**
 * The trusted-app picker's state: the package of each dialog row and the set of checked
 * packages, which ActionDialogListener 4 saves. Loaded icons and their executor are kept here too.
 */
public final class TrustedAppPicker implements DialogInterface.OnMultiChoiceClickListener {
    public final String[] packages;
    public final HashSet<String> checked = new HashSet<>();
    public final ConcurrentHashMap<String, Drawable> icons = new ConcurrentHashMap<>();
    public ExecutorService executor;

    public TrustedAppPicker(String[] packages) {
        this.packages = packages;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        if (isChecked) {
            checked.add(packages[which]);
        } else {
            checked.remove(packages[which]);
        }
    }
}
