/*
 * Animates a tab indicator between two tabs as f runs from 0 to 1, with mode choosing the effect.
 * Mode 0 stretches the indicator: one edge follows a sine curve and the other a 1 − cos curve,
 * swapped by direction. Any other mode places it on the first tab while f < 0.5 and on the second
 * tab afterwards, with alpha derived from f within that half. Top and bottom bounds are kept from
 * the drawable's current bounds.
 */
package unnamed;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

public final class TabIndicatorTransformer extends TabIndicatorEffect {
    public final int mode;

    public TabIndicatorTransformer(int i) {
        this.mode = i;
    }

    @Override // unnamed.TabIndicatorEffect
    public final void transformIndicator(TabLayout tabLayout, View view, View view2, float f, Drawable drawable) {
        switch (this.mode) {
            case 0:
                RectF tabRect = TabIndicatorEffect.getTabRect(tabLayout, view);
                RectF tabRect2 = TabIndicatorEffect.getTabRect(tabLayout, view2);
                float sin;
                float sin2;
                // Example at f = 0.5 moving right: the left edge uses 1 − cos(π/4) ≈ 0.293 and the
                // right edge uses sin(π/4) ≈ 0.707, so the leading edge runs ahead and the
                // indicator widens mid-move.
                if (tabRect.left < tabRect2.left) {
                    sin = (float) (1.0d - Math.cos((f * 3.141592653589793d) / 2.0d));
                    sin2 = (float) Math.sin((f * 3.141592653589793d) / 2.0d);
                } else {
                    sin = (float) Math.sin((f * 3.141592653589793d) / 2.0d);
                    sin2 = (float) (1.0d - Math.cos((f * 3.141592653589793d) / 2.0d));
                }
                drawable.setBounds(Animations.lerp((int) tabRect.left, (int) tabRect2.left, sin), drawable.getBounds().top, Animations.lerp((int) tabRect.right, (int) tabRect2.right, sin2), drawable.getBounds().bottom);
                return;
            default:
                float mapRange;
                RectF tabRect3 = TabIndicatorEffect.getTabRect(tabLayout, f < 0.5f ? view : view2);
                if (f < 0.5f) {
                    mapRange = Animations.mapRange(1.0f, 0.0f, 0.0f, 0.5f, f);
                } else {
                    mapRange = Animations.mapRange(0.0f, 1.0f, 0.5f, 1.0f, f);
                }
                drawable.setBounds((int) tabRect3.left, drawable.getBounds().top, (int) tabRect3.right, drawable.getBounds().bottom);
                // Scales the 0–1 range factor to the drawable's 0–255 alpha.
                drawable.setAlpha((int) (255.0f * mapRange));
                return;
        }
    }
}
