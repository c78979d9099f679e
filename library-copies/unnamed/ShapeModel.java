/*
 * Describes a rounded shape as four corner treatments, four corner sizes and four edge treatments,
 * built either from defaults or from theme attributes. createFromAttributes resolves a base style
 * plus an optional overlay into a themed context, then createFromTypedArray reads a shared corner
 * family and size that each corner may override. The model is one non-stateful shape, so the
 * state-related overrides return itself. withCornerSize never mutates this instance: it copies all
 * twelve fields into a builder, applies the new size and builds a fresh model.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public final class ShapeModel implements ShapeSource {

    public DialogFactory topLeftCorner;

    public DialogFactory topRightCorner;

    public DialogFactory bottomRightCorner;

    public DialogFactory bottomLeftCorner;

    public CornerSize topLeftSize;

    public CornerSize topRightSize;

    public CornerSize bottomRightSize;

    public CornerSize bottomLeftSize;

    public EdgeStyle topEdge;

    public EdgeStyle rightEdge;

    public EdgeStyle bottomEdge;

    public EdgeStyle leftEdge;

    /**
     * Default shape: default corner and edge objects on every side and zero-sized corners, a
     * combination isRoundRect accepts.
     */
    public ShapeModel() {
        this.topLeftCorner = new DefaultOrFactory();
        this.topRightCorner = new DefaultOrFactory();
        this.bottomRightCorner = new DefaultOrFactory();
        this.bottomLeftCorner = new DefaultOrFactory();
        this.topLeftSize = new FixedSize(0.0f);
        this.topRightSize = new FixedSize(0.0f);
        this.bottomRightSize = new FixedSize(0.0f);
        this.bottomLeftSize = new FixedSize(0.0f);
        this.topEdge = new EdgeStyle(0);
        this.rightEdge = new EdgeStyle(0);
        this.bottomEdge = new EdgeStyle(0);
        this.leftEdge = new EdgeStyle(0);
    }

    public static ShapeModelBuilder createFromAttributes(Context context, AttributeSet attributeSet, int attrRes, int styleRes) {
        // Zero fallback, used when the style sets neither a shared size nor a per-corner size.
        FixedSize defaultSize = new FixedSize(0.0f);
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, TextAppearanceStyleable.shapeAppearanceAttrs, attrRes, styleRes);
        // The first id becomes the theme of a wrapper context; the second, when nonzero, is
        // applied on top with force true, so its values override the first.
        int resourceId = obtainStyledAttributes.getResourceId(0, 0);
        int resourceId2 = obtainStyledAttributes.getResourceId(1, 0);
        // Recycled as soon as both ids are read; the later reads use a new TypedArray obtained
        // from the wrapper context.
        obtainStyledAttributes.recycle();
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, resourceId);
        if (resourceId2 != 0) {
            contextThemeWrapper.getTheme().applyStyle(resourceId2, true);
        }
        return createFromTypedArray(contextThemeWrapper.obtainStyledAttributes(TextAppearanceStyleable.shapeAttrs), defaultSize);
    }

    public static ShapeModelBuilder createFromTypedArray(TypedArray typedArray, FixedSize defaultSize) {
        ShapeModelBuilder builder;
        try {
            // Corner families cascade: each corner reads its own index and falls back to the
            // shared family at index 0, which itself defaults to 0.
            int family = typedArray.getInt(0, 0);
            int topLeftFamily = typedArray.getInt(3, family);
            int topRightFamily = typedArray.getInt(4, family);
            int bottomRightFamily = typedArray.getInt(2, family);
            int bottomLeftFamily = typedArray.getInt(1, family);
            // Sizes cascade the same way: the shared size at index 5 falls back to defaultSize,
            // and each corner falls back to that shared size.
            CornerSize size = readCornerSize(typedArray, 5, defaultSize);
            CornerSize topLeft = readCornerSize(typedArray, 8, size);
            CornerSize topRight = readCornerSize(typedArray, 9, size);
            CornerSize bottomRight = readCornerSize(typedArray, 7, size);
            CornerSize bottomLeft = readCornerSize(typedArray, 6, size);
            builder = new ShapeModelBuilder();
            builder.topLeftCorner = Prefs.createOrFactory(topLeftFamily);
            builder.topLeftSize = topLeft;
            builder.topRightCorner = Prefs.createOrFactory(topRightFamily);
            builder.topRightSize = topRight;
            builder.bottomRightCorner = Prefs.createOrFactory(bottomRightFamily);
            builder.bottomRightSize = bottomRight;
            builder.bottomLeftCorner = Prefs.createOrFactory(bottomLeftFamily);
            builder.bottomLeftSize = bottomLeft;
        } finally {
            typedArray.recycle();
        }
        return builder;
    }

    /**
     * Returns a pixel FixedSize for a dimension, a RelativeSize for a fraction, and the fallback
     * for a missing value or any other type, such as an integer or color.
     */
    public static CornerSize readCornerSize(TypedArray typedArray, int index, CornerSize fallback) {
        TypedValue peekValue = typedArray.peekValue(index);
        if (peekValue != null) {
            int type = peekValue.type;
            // 5 = dimension, 6 = fraction
            if (type == 5) {
                return new FixedSize(TypedValue.complexToDimensionPixelSize(peekValue.data, typedArray.getResources().getDisplayMetrics()));
            }
            if (type == 6) {
                // getFraction with base and parent 1 gives the raw fraction, so 50% becomes 0.5.
                return new RelativeSize(peekValue.getFraction(1.0f, 1.0f));
            }
        }
        return fallback;
    }

    @Override
    public final ShapeModel withCornerSize(float size) {
        ShapeModelBuilder builder = copyBuilder();
        builder.setCornerSize(size);
        return builder.build();
    }

    @Override
    public final ShapeModel forState(int[] stateSet) {
        return this;
    }

    @Override
    public final ShapeModel[] getShapes() {
        return new ShapeModel[]{this};
    }

    @Override
    public final ShapeModel getDefaultShape() {
        return this;
    }

    @Override
    public final boolean isStateful() {
        return false;
    }

    public final boolean isRoundRect(RectF bounds) {
        // Exact-class comparison: a subclass of EdgeStyle counts as a custom edge and makes the
        // result false.
        boolean defaultEdges = leftEdge.getClass().equals(EdgeStyle.class) && rightEdge.getClass().equals(EdgeStyle.class)
                && topEdge.getClass().equals(EdgeStyle.class) && bottomEdge.getClass().equals(EdgeStyle.class);
        // Sizes are compared after resolving against these bounds, so a relative and a fixed size
        // count as equal when they resolve to the same float; the comparison is exact.
        float size = topLeftSize.getSize(bounds);
        boolean sameSizes = topRightSize.getSize(bounds) == size && bottomLeftSize.getSize(bounds) == size
                && bottomRightSize.getSize(bounds) == size;
        return defaultEdges && sameSizes && topRightCorner instanceof DefaultOrFactory && topLeftCorner instanceof DefaultOrFactory
                && bottomRightCorner instanceof DefaultOrFactory && bottomLeftCorner instanceof DefaultOrFactory;
    }

    /**
     * Copies references, not objects, so the builder shares every corner, size and edge instance
     * with this model.
     */
    public final ShapeModelBuilder copyBuilder() {
        ShapeModelBuilder builder = new ShapeModelBuilder(0);
        builder.topLeftCorner = topLeftCorner;
        builder.topRightCorner = topRightCorner;
        builder.bottomRightCorner = bottomRightCorner;
        builder.bottomLeftCorner = bottomLeftCorner;
        builder.topLeftSize = topLeftSize;
        builder.topRightSize = topRightSize;
        builder.bottomRightSize = bottomRightSize;
        builder.bottomLeftSize = bottomLeftSize;
        builder.topEdge = topEdge;
        builder.rightEdge = rightEdge;
        builder.bottomEdge = bottomEdge;
        builder.leftEdge = leftEdge;
        return builder;
    }

    @Override
    public final String toString() {
        // Only the four corner sizes are printed, clockwise from top left.
        return "[" + topLeftSize + ", " + topRightSize + ", " + bottomRightSize + ", " + bottomLeftSize + "]";
    }

    /**
     * Leaves every field null; all twelve must be assigned before the model is used.
     */
    public ShapeModel(int i) {}
}
