/*
 * Builds and queries a state list that maps Android view state sets to rx values, read from an XML
 * resource whose root is a selector tag with item children. inflate resolves the resource id from
 * a TypedArray, fills a DnsCacheManager with parallel arrays of state specs and values through
 * parseItems, and hands that builder to the constructor. Lookups then scan the specs in parse
 * order, falling back to a wildcard match and then to the default value.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.Xml;
import android.view.ContextThemeWrapper;

import com.dorsaza.dns.psbdx.R;

import java.io.IOException;
import java.util.Objects;

import org.xmlpull.v1.XmlPullParserException;

public final class ColorStateListCompat implements ColorStateProvider {
    /**
     * Number of filled slots; stateSpecs and colors may be longer because they grow in steps of
     * 10, so only indices below this count hold entries.
     */
    public final int stateCount;
    public final int[][] stateSpecs;
    public final rx defaultColor;
    public final rx[] colors;

    /**
     * Takes the builder's arrays by reference without copying them, so later changes to those
     * arrays would show through this instance.
     */
    public ColorStateListCompat(DnsCacheManager builder) {
        this.stateCount = builder.count;
        this.defaultColor = (rx) builder.defaultItem;
        this.stateSpecs = (int[][]) builder.stateSpecs;
        this.colors = (rx[]) builder.items;
    }

    public static void parseItems(DnsCacheManager builder, Context context, XmlResourceParser parser,
                                  AttributeSet attrs, Resources.Theme theme)
            throws IOException, XmlPullParserException {
        rx shapeAppearanceModelBuild;
        // Items are only taken one level below the selector tag; deeper start tags are passed
        // over.
        int depth = parser.getDepth() + 1;
        while (true) {
            int type = parser.next();
            // In XmlPullParser, event type 1 is END_DOCUMENT, 2 is START_TAG and 3 is END_TAG; an
            // end tag shallower than the items closes the selector and ends the parse.
            if (type == 1) {
                return;
            }
            int currentDepth = parser.getDepth();
            if (currentDepth < depth && type == 3) {
                return;
            }
            if (type == 2 && currentDepth <= depth && parser.getName().equals("item")) {
                Resources res = context.getResources();
                int[] attrsArray = StyleableAttrs.stateItem;
                // With no theme the attributes are read unthemed; otherwise theme attribute
                // references in the item resolve against the given theme.
                TypedArray a = theme == null ? res.obtainAttributes(attrs, attrsArray) : theme.obtainStyledAttributes(attrs, attrsArray, 0, 0);
                int shapeAppearanceResId = a.getResourceId(0, 0);
                int overlayResId = a.getResourceId(1, 0);
                g defaultCornerSize = new g(0.0f);
                // The item's value comes from a context themed with its first attribute's style;
                // the second, if nonzero, is applied on top with force true so its values
                // override.
                Context wrappedContext = new ContextThemeWrapper(context, shapeAppearanceResId);
                if (overlayResId != 0) {
                    wrappedContext.getTheme().applyStyle(overlayResId, true);
                }
                shapeAppearanceModelBuild = rx.g(wrappedContext.obtainStyledAttributes(StyleableAttrs.shapeAppearance), defaultCornerSize).a();
                a.recycle();
                // Sized for every attribute, but only specCount entries are filled, since the two
                // style attributes are skipped and do not count as states.
                int[] stateSpec = new int[attrs.getAttributeCount()];
                int specCount = 0;
                for (int i = 0; i < stateSpec.length; i++) {
                    int attr = attrs.getAttributeNameResource(i);
                    if (attr != R.attr.shapeAppearance && attr != R.attr.shapeAppearanceOverlay) {
                        int nextCount = specCount + 1;
                        // Unset state attributes are stored negated
                        if (!attrs.getAttributeBooleanValue(i, false)) {
                            attr = -attr;
                        }
                        // For example state_pressed="false" is stored as minus its attribute id,
                        // which StateSet matching treats as a state that must not be set.
                        stateSpec[specCount] = attr;
                        specCount = nextCount;
                    }
                }
                int[] trimmedSpec = StateSet.trimStateSet(stateSpec, specCount);
                int[][] currentSpecs = (int[][]) builder.stateSpecs;
                // The first item and any item without state attributes become the default, so a
                // later catch-all item replaces the first one as default.
                if (builder.count == 0 || trimmedSpec.length == 0) {
                    builder.defaultItem = shapeAppearanceModelBuild;
                }
                int size = builder.count;
                // Grows both arrays together by 10 slots so they stay the same length; at count 10
                // with capacity 10 they become 20 long.
                if (size >= currentSpecs.length) {
                    int newSize = size + 10;
                    int[][] grownSpecs = new int[newSize][];
                    System.arraycopy(currentSpecs, 0, grownSpecs, 0, size);
                    builder.stateSpecs = grownSpecs;
                    rx[] grownItems = new rx[newSize];
                    System.arraycopy((rx[]) builder.items, 0, grownItems, 0, builder.count);
                    builder.items = grownItems;
                }
                int index = builder.count;
                ((int[][]) builder.stateSpecs)[index] = trimmedSpec;
                ((rx[]) builder.items)[index] = shapeAppearanceModelBuild;
                builder.count = index + 1;
            }
        }
    }

    /**
     * Returns null when the attribute holds no resource id, when the resource is not of type xml,
     * when the root tag is not selector, when reading or parsing fails, or when the selector has
     * no items.
     */
    public static ColorStateListCompat inflate(Context context, TypedArray a, int id) {
        int resId = a.getResourceId(id, 0);
        if (resId == 0) {
            return null;
        }
        if (!Objects.equals(context.getResources().getResourceTypeName(resId), "xml")) {
            return null;
        }
        // Starts with capacity 10 for both arrays and a fresh empty rx as the default.
        DnsCacheManager helper = new DnsCacheManager(2);
        rx emptyModel = new rx();
        helper.defaultItem = emptyModel;
        int[][] specs = new int[10][];
        helper.stateSpecs = specs;
        helper.items = new rx[10];
        try {
            XmlResourceParser parser = context.getResources().getXml(resId);
            try {
                AttributeSet attrs = Xml.asAttributeSet(parser);
                while (true) {
                    int type = parser.next();
                    // Skips events until the first start tag; reaching END_DOCUMENT first is
                    // thrown as a parse error, which the outer catch turns into a null result.
                    if (type != 2 && type != 1) {
                    } else if (type == 2) {
                        String name = parser.getName();
                        if (name.equals("selector")) {
                            parseItems(helper, context, parser, attrs, context.getTheme());
                        }
                        // Only the root tag is examined; the loop ends after it whether or not it
                        // was a selector.
                        break;
                    } else {
                        throw new XmlPullParserException("No start tag found");
                    }
                }
                if (parser != null) {
                    parser.close();
                }
            } catch (Throwable th) {
                if (parser != null) {
                    try {
                        parser.close();
                    } catch (Throwable closeError) {
                        th.addSuppressed(closeError);
                    }
                }
                throw th;
            }
        } catch (IOException | Resources.NotFoundException | XmlPullParserException e) {
            // The arrays are replaced with fresh empty ones of capacity 10 after a read or parse
            // failure, and the count starts over.
            rx emptyModel2 = new rx();
            helper.defaultItem = emptyModel2;
            int[][] specs2 = new int[10][];
            helper.stateSpecs = specs2;
            helper.items = new rx[10];
            helper.count = 0;
        }
        // The count stays 0 after a failure or a selector without items.
        if (helper.count == 0) {
            return null;
        }
        return new ColorStateListCompat(helper);
    }

    @Override
    public final rx getColorForAlpha(float alpha) {
        // Uses only the default value, whatever the current state.
        return this.defaultColor.a(alpha);
    }

    @Override
    public final rx getColorForState(int[] stateSet) {
        // The first spec in parse order that matches wins, so more specific items must come before
        // broader ones. Without a match, the first spec that matches the wildcard state set is
        // used, and without that the default.
        int bestMatch = -1;
        int matchCount = this.stateCount;
        int i = 0;
        while (true) {
            if (i >= matchCount) {
                break;
            }
            if (StateSet.stateSetMatches(this.stateSpecs[i], stateSet)) {
                bestMatch = i;
                break;
            }
            i++;
        }
        if (bestMatch < 0) {
            // WILD_CARD is the empty state set, so only specs that require no state to be set
            // match here.
            int[] defaultState = StateSet.WILD_CARD;
            for (int i2 = 0; i2 < matchCount; i2++) {
                if (StateSet.stateSetMatches(this.stateSpecs[i2], defaultState)) {
                    bestMatch = i2;
                    break;
                }
            }
        }
        return bestMatch < 0 ? this.defaultColor : this.colors[bestMatch];
    }

    @Override
    public final rx[] getColors() {
        return this.colors;
    }

    @Override
    public final rx getDefaultColor() {
        return this.defaultColor;
    }

    @Override
    public final boolean isStateful() {
        // A single entry gives the same value in every state, so more than one is needed to count
        // as stateful.
        return this.stateCount > 1;
    }
}
