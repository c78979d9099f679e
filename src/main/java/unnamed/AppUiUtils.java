/*
 * Static UI helpers for themes and the what's-new dialog. Maps a theme name to an AppCompat night
 * mode, and reads that name from the ui_prefs preferences with system as the fallback. The dialog
 * combines a bullet list from a string array, a user-mode radio group tied to DeviceCapability,
 * and an auto-sync switch backed by dns_prefs. Its buttons and show listener are handler objects
 * that receive the activity, preferences and executor.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;

import com.dorsaza.dns.psbdx.R;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.xmlpull.v1.XmlPullParser;

public final class AppUiUtils {
    public static void applyTheme(String theme) {
        // -1 follows the system, 1 is light, 2 is dark
        int mode;
        // Any value other than light or dark, including null, selects follow-system.
        if ("light".equals(theme)) {
            mode = 1;
        } else if ("dark".equals(theme)) {
            mode = 2;
        } else {
            mode = -1;
        }
        if (mode != -1 && mode != 0 && mode != 1 && mode != 2) {
            return;
        }
        // AppCompat applies the mode to every live activity when it changes.
        AppCompatDelegate.setDefaultNightMode(mode);
    }

    /**
     * The current mode is checked before the listener is attached, so this initial check does not
     * trigger it.
     */
    public static void initUserModeRadio(RadioGroup radioGroup) {
        Context context = radioGroup.getContext();
        radioGroup.check(DeviceCapability.isAdvancedMode(context) ? R.id.rb_user_mode_advanced : R.id.rb_user_mode_standard);
        radioGroup.setOnCheckedChangeListener(new UserModeListener(3, context));
    }

    public static String getAppTheme(Context context) {
        // Unrecognized stored values become system, so callers only ever see light, dark or
        // system.
        String theme = context.getApplicationContext().getSharedPreferences("ui_prefs", Context.MODE_PRIVATE).getString("app_theme", "system");
        return ("light".equals(theme) || "dark".equals(theme)) ? theme : "system";
    }

    public static void showWhatsNewDialog(Activity activity, SharedPreferences sharedPreferences, ExecutorService executorService) {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_whats_new, null);
        LinearLayout linearLayout = view.findViewById(R.id.ll_whats_new_items);
        // 6 dp converted to pixels with the display density; for example, density 2.0 gives 12 px.
        int itemPadding = (int) (6 * activity.getResources().getDisplayMetrics().density);
        String[] items = activity.getResources().getStringArray(R.array.whats_new_items);
        for (String item : items) {
            TextView textView = new TextView(activity);
            // Each array entry is prefixed with a bullet and two spaces.
            textView.setText("\u2022  " + item);
            textView.setTextColor(activity.getColor(R.color.text_primary));
            textView.setTextSize(14.0f);
            textView.setPadding(0, itemPadding, 0, 0);
            linearLayout.addView(textView);
        }
        initUserModeRadio(view.findViewById(R.id.rg_user_mode));

        SwitchCompat switchCompat = view.findViewById(R.id.sw_whats_new_sync);
        // The switch starts from remote_sync_auto in dns_prefs, and is off when that key is unset.
        switchCompat.setChecked(activity.getSharedPreferences("dns_prefs", Context.MODE_PRIVATE).getBoolean("remote_sync_auto", false));
        switchCompat.setOnCheckedChangeListener(new CheckedChangeHandler(3, activity));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.whats_new_title, "4.0.0"));
        builder.setView(view);
        // The tour button's handler receives the activity, preferences and executor; the close
        // button has no handler and just dismisses.
        builder.setPositiveButton(R.string.whats_new_tour, new ActionDialogListener(activity, sharedPreferences, executorService, 5));
        builder.setNegativeButton(R.string.whats_new_close, null);
        Dialog dialog = builder.create();
        // The show listener receives the preferences passed in by the caller.
        dialog.setOnShowListener(new WhatsNewShowListener(sharedPreferences, 1));
        dialog.show();
    }
}
