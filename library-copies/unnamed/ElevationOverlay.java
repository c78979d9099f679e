/*
 * Reads the elevation overlay theme attributes once from a Context: whether the overlay is on
 * (default false), the overlay, accent and surface colors, and the display density.
 */
package unnamed;

import android.content.Context;

import com.dorsaza.dns.psbdx.R;

public final class ElevationOverlay {
    public static final int ELEVATION_DP;
    public final int accentColor;
    public final boolean elevationEnabled;
    public final float density;
    public final int overlayColor;
    public final int surfaceColor;

    static {
        // Math.round(5.1) gives 5, so ELEVATION_DP is 5.
        ELEVATION_DP = (int) Math.round(5.1d);
    }

    public ElevationOverlay(Context context) {
        this.elevationEnabled = AppUtils.resolveBoolean(context, R.attr.elevationOverlayEnabled, false);
        this.overlayColor = ThemeColors.resolveColor(context, R.attr.elevationOverlayColor);
        this.accentColor = ThemeColors.resolveColor(context, R.attr.elevationOverlayAccentColor);
        this.surfaceColor = ThemeColors.resolveColor(context, R.attr.colorSurface);
        this.density = context.getResources().getDisplayMetrics().density;
    }
}
