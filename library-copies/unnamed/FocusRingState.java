/*
 * Shareable constant state for a FocusRingDrawable. The copy constructor first sets every field to
 * an unset marker. Given a source state, it then copies each value across, giving the bounds and
 * state set their own copies and rebuilding the shape where its type is known. newDrawable builds
 * a FocusRingDrawable from this state, with or without Resources. getChangingConfigurations merges
 * the delegate's flags with this state's own.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.google.android.material.focus.FocusRingDrawable;

import java.util.Arrays;

public final class FocusRingState extends Drawable.ConstantState {
        public ShapeSource shapeAppearance;
        public Rect bounds;
        public int[] stateSet;
        public Drawable.ConstantState delegateState;
        public int configChanges;
        public boolean hasStroke;
        public int strokeColor;
        public boolean hasInnerRing;
        public int innerAlpha;
        public int outerAlpha;
        public int focusRingColor;
        public int focusRingAlpha;
        public float strokeWidth;
        public int strokeInset;
        public float cornerRadius;
        public int cornerInset;
        public float padding;
        public int paddingInset;
        public float gapWidth;
        public int gapInset;
        public float scale;
        public int scaleInset;
        public int width;
        public int height;

        public FocusRingState(FocusRingState that) {
            // Every field starts unset, so a null source gives a state with nothing set: ints
            // become Integer.MIN_VALUE, floats become NaN, references become null, and the state
            // set becomes the array held in FocusRingDrawable.r.
            this.configChanges = 0;
            this.hasStroke = false;
            this.strokeColor = Integer.MIN_VALUE;
            this.hasInnerRing = false;
            this.innerAlpha = Integer.MIN_VALUE;
            this.outerAlpha = Integer.MIN_VALUE;
            this.focusRingColor = Integer.MIN_VALUE;
            this.focusRingAlpha = Integer.MIN_VALUE;
            this.strokeWidth = Float.NaN;
            this.strokeInset = Integer.MIN_VALUE;
            this.cornerRadius = Float.NaN;
            this.cornerInset = Integer.MIN_VALUE;
            this.padding = Float.NaN;
            this.paddingInset = Integer.MIN_VALUE;
            this.gapWidth = Float.NaN;
            this.gapInset = Integer.MIN_VALUE;
            this.scale = Float.NaN;
            this.scaleInset = Integer.MIN_VALUE;

            this.shapeAppearance = null;
            this.width = Integer.MIN_VALUE;
            this.height = Integer.MIN_VALUE;
            this.bounds = null;
            this.stateSet = FocusRingDrawable.r;

            if (that != null) {
                // The delegate state is shared by reference, not copied.
                this.delegateState = that.delegateState;
                this.configChanges = that.configChanges;
                this.hasStroke = that.hasStroke;
                this.strokeColor = that.strokeColor;
                this.hasInnerRing = that.hasInnerRing;
                this.innerAlpha = that.innerAlpha;
                this.outerAlpha = that.outerAlpha;
                this.focusRingColor = that.focusRingColor;
                this.focusRingAlpha = that.focusRingAlpha;
                this.strokeWidth = that.strokeWidth;
                this.strokeInset = that.strokeInset;
                this.cornerRadius = that.cornerRadius;
                this.cornerInset = that.cornerInset;
                this.padding = that.padding;
                this.paddingInset = that.paddingInset;
                this.gapWidth = that.gapWidth;
                this.gapInset = that.gapInset;
                this.scale = that.scale;
                this.scaleInset = that.scaleInset;
                this.width = that.width;
                this.height = that.height;

                ShapeSource thatShape = that.shapeAppearance;
                // A ShapeAppearanceModel is rebuilt through its builder into a new instance.
                if (thatShape instanceof ShapeAppearanceModel) {
                    this.shapeAppearance = ((ShapeAppearanceModel)thatShape).copyBuilder().build();
                } else if (thatShape instanceof ColorStateListCompat) {
                    ColorStateListCompat colorStateListCompat = (ColorStateListCompat)thatShape;
                    // A ColorStateListCompat is copied through a builder whose arrays are sized
                    // like the source arrays, but only the first stateCount specs and colors are
                    // copied. For example, stateCount 2 copies two entries even if the arrays are
                    // longer.
                    DnsCacheManager builder = new DnsCacheManager(2);
                    builder.count = colorStateListCompat.stateCount;
                    builder.defaultValue = colorStateListCompat.defaultColor;
                    builder.specs = new int[colorStateListCompat.stateSpecs.length][];
                    builder.values = new ShapeAppearanceModel[colorStateListCompat.colors.length];
                    System.arraycopy(colorStateListCompat.stateSpecs, 0, (int[][])builder.specs, 0, builder.count);
                    System.arraycopy(colorStateListCompat.colors, 0, (ShapeAppearanceModel[])builder.values, 0, builder.count);
                    // A list with count 0 becomes null rather than an empty list.
                    this.shapeAppearance = builder.count != 0 ? new ColorStateListCompat(builder) : null;
                } else {
                    // Any other shape type is shared by reference.
                    this.shapeAppearance = thatShape;
                }

                if (that.bounds != null) {
                    // The bounds get their own Rect, so changing one state's bounds leaves the
                    // other's alone.
                    this.bounds = new Rect(that.bounds);
                }

                // The state set is copied at its full length into a new array.
                this.stateSet = Arrays.copyOf(that.stateSet, that.stateSet.length);
            }

        }

        @Override
        public final int getChangingConfigurations() {
            // A null delegate contributes no flags. For example, delegate flags 0x1 and own flags
            // 0x4 give 0x5.
            int i = this.delegateState != null ? this.delegateState.getChangingConfigurations() : 0;
            return i | this.configChanges;
        }

        @Override
        public final Drawable newDrawable() {
            return new FocusRingDrawable(this, null);
        }

        @Override
        public final Drawable newDrawable(Resources res) {
            return new FocusRingDrawable(this, res);
        }
    }
