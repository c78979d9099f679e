package unnamed;

import android.content.Context;

public final class DeviceCapability {

    /** The user mode chosen in the wizard or the what's-new dialog (ui_prefs user_mode). */
    public static boolean isAdvancedMode(Context context) {
        return "advanced".equals(context.getApplicationContext()
                .getSharedPreferences("ui_prefs", Context.MODE_PRIVATE).getString("user_mode", "standard"));
    }
}
