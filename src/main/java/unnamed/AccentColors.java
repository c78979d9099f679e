/*
 * Chooses a text color. It returns the muted color when disabled; otherwise it returns the system
 * accent on API 31 and above, or the app accent if that lookup throws or the API is older.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;

import com.dorsaza.dns.psbdx.R;

import java.io.File;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AccentColors
{
    public static int accentColor(final Context context, final boolean enabled) {
        if (!enabled) {
            return context.getColor(R.color.text_muted);
        }
        if (Build.VERSION.SDK_INT >= 31) {
            try {
                return context.getColor(android.R.color.system_accent1_400);
            }
            catch (Exception ex) {
                // fall back to the app's accent color
            }
        }
        return context.getColor(R.color.colorAccent);
    }
}
