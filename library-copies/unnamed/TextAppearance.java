/*
 * Reads a text appearance style into fields and applies it to a TextPaint. A font comes from the
 * font resource if it can be loaded. Loading first tries a lookup without a callback, then the
 * family name in the font-family XML. Otherwise the family name or the family kind supplies a
 * fallback. fetchFontAsync applies the best typeface at once, then finishes loading through a
 * callback. typefaceLoaded and fontLoadRequested carry state across calls.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.util.TypedValue;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

/** Represents the attributes that can be defined in a text appearance style resource. */
public final class TextAppearance {

  /**
   * Once true, loadTypefaceResource returns at once and fetchFontAsync reuses the current
   * typeface.
   */
  public boolean typefaceLoaded = false;
  /**
   * Makes sure the font-family XML is parsed at most once per instance.
   */
  public boolean fontLoadRequested = false;
  public String fontVariationSettings;
  public final float textSize;
  public final ColorStateList textColor;
  public final ColorStateList textColorLink;
  public final int textStyle;
  public final int fontFamilyKind;
  public final String familyName;
  public final int fontResourceId;
  public Typeface typeface;
  public final float shadowDx;
  public final float shadowDy;
  public final float shadowRadius;
  public final float letterSpacing;
  public final boolean hasLetterSpacing;

  public TextAppearance(Context context, int resourceId) {
    TypedArray a = context.obtainStyledAttributes(resourceId, ResourceIds.spinnerAttrs);
    textSize = a.getDimension(0, 0);
    textColor =
        ResourceUtils.getColorStateList(
            context, a, 3);
    ResourceUtils.getColorStateList(
        context, a, 4);
    ResourceUtils.getColorStateList(
        context, a, 5);
    textStyle = a.getInt(2, 0);
    fontFamilyKind = a.getInt(1, 1);
    // Attribute 12 takes precedence over attribute 10 for both the font resource id and the family
    // name.
    int fontNameId = a.hasValue(12) ? 12 : 10;
    fontResourceId = a.getResourceId(fontNameId, 0);
    familyName = a.getString(fontNameId);
    a.getBoolean(14, false);
    textColorLink =
        ResourceUtils.getColorStateList(
            context, a, 6);
    shadowDx = a.getFloat(7, 0);
    shadowDy = a.getFloat(8, 0);
    shadowRadius = a.getFloat(9, 0);
    a.recycle();
    a =
        context.obtainStyledAttributes(
            resourceId, TextAppearanceStyleable.textAppearance);
    hasLetterSpacing = a.hasValue(0);
    letterSpacing = a.getFloat(0, 0);
    if (Build.VERSION.SDK_INT >= 26) {
      // Font variation settings are read only on API 26 and above; attribute 3 is preferred over
      // 1.
      fontVariationSettings = a.getString(a.hasValue(3) ? 3 : 1);
    }
    a.recycle();
  }

  public void resolveFallbackTypeface() {
    // Keeps a typeface that is already set, loaded or fallback.
    if (typeface != null) {
      return;
    }
    if (familyName != null) {
      typeface = Typeface.create(familyName, textStyle);
      if (typeface != null) {
        return;
      }
    }
    // Kind 1 gives sans serif, 2 serif, 3 monospace, and any other value the default typeface.
    switch (fontFamilyKind) {
      case 1:
        typeface = Typeface.SANS_SERIF;
        break;
      case 2:
        typeface = Typeface.SERIF;
        break;
      case 3:
        typeface = Typeface.MONOSPACE;
        break;
      default:
        typeface = Typeface.DEFAULT;
        break;
    }
    // The text style is applied to the chosen base typeface.
    typeface = Typeface.create(typeface, textStyle);
  }

  public boolean loadTypefaceResource(final Context context) {
    if (typefaceLoaded) {
      return true;
    }
    if (fontResourceId == 0) {
      return false;
    }
    // A restricted context skips the resource lookup.
    Typeface inCache = context.isRestricted()
        ? null
        : FontResources.loadFont(context, fontResourceId, new TypedValue(), 0, null, false, true);
    if (inCache != null) {
      typeface = inCache;
      typefaceLoaded = true;
      return true;
    }
    if (!this.fontLoadRequested) {
      this.fontLoadRequested = true;
      Resources res = context.getResources();
      Typeface loaded = null;
      String familyName = null;
      // Read the family name declared by a font-family resource.
      if (this.fontResourceId != 0 && res.getResourceTypeName(this.fontResourceId).equals("font")) {
        try {
          XmlPullParser parser = res.getXml(this.fontResourceId);
          // Event type 1 is END_DOCUMENT and 2 is START_TAG, so the loop advances until the first
          // font-family start tag or the end of the document.
          while (parser.getEventType() != 1) {
            if (parser.getEventType() != 2 || !parser.getName().equals("font-family")) {
              parser.next();
            } else {
              TypedArray attrs = res.obtainAttributes(Xml.asAttributeSet(parser), FontFamilyStyleable.fontFamily);
              familyName = attrs.getString(7);
              attrs.recycle();
              break;
            }
          }
        } catch (Throwable ignored) {
        }
      }
      if (familyName != null) {
        Typeface familyTypeface = Typeface.create(familyName, 0);
        // A name that only resolves to the default typeface counts as not found.
        if (familyTypeface != Typeface.DEFAULT) {
          loaded = Typeface.create(familyTypeface, this.textStyle);
        }
      }
      if (loaded != null) {
        this.typeface = loaded;
        this.typefaceLoaded = true;
        return true;
      }
    }
    return false;
  }

  public void fetchFontAsync(Context context, TextPaint textPaint, FontCallback fontCallback) {
    // An already loaded typeface is applied with no callback.
    if (loadTypefaceResource(context) && typefaceLoaded && typeface != null) {
      applyToPaint(context, textPaint, typeface);
      return;
    }
    resolveFallbackTypeface();
    // The fallback is applied now, so the paint is usable before any asynchronous result arrives.
    applyToPaint(context, textPaint, typeface);
    FontResultHandler fontResultHandler = new FontResultHandler(this, context, textPaint, fontCallback);
    if (!loadTypefaceResource(context)) {
      resolveFallbackTypeface();
    }
    int preloadId = this.fontResourceId;
    if (preloadId == 0) {
      // With no font resource there is nothing to fetch, and the current typeface is delivered at
      // once.
      typefaceLoaded = true;
    }
    if (typefaceLoaded) {
      fontResultHandler.onFontRetrieved(typeface, true);
      return;
    }
    try {
      FontLoaderCallback fontLoaderCallback = new FontLoaderCallback(this, fontResultHandler);
      if (context.isRestricted()) {
        // A restricted context reports failure code -4 through the loader callback.
        fontLoaderCallback.callbackFailAsync(-4);
        return;
      }
      FontResources.loadFont(context, preloadId, new TypedValue(), 0, fontLoaderCallback, false, false);
    } catch (Resources.NotFoundException ignored) {
      // Each failure marks the typeface as loaded, so later calls use the fallback without
      // retrying. A missing resource reports 1; any other exception reports -3.
      typefaceLoaded = true;
      fontResultHandler.onFontRetrievalFailed(1);
    } catch (Exception e) {
      typefaceLoaded = true;
      fontResultHandler.onFontRetrievalFailed(-3);
    }
  }

  public void applyToPaint(Context context, TextPaint tp, Typeface tf) {
    Configuration configuration = context.getResources().getConfiguration();
    Typeface adjustedTf = null;
    // On API 31 and above, the configuration's font weight adjustment is added unless it is
    // undefined (Integer.MAX_VALUE) or zero. For example, weight 400 with +300 becomes 700; the
    // result is clamped to 1..1000.
    if (Build.VERSION.SDK_INT >= 31
        && configuration.fontWeightAdjustment != Integer.MAX_VALUE
        && configuration.fontWeightAdjustment != 0
        && tf != null) {
      adjustedTf =
          Typeface.create(
              tf,
              AppUtils.clamp(
                  tf.getWeight() + configuration.fontWeightAdjustment, 1, 1000),
              tf.isItalic());
    }

    if (adjustedTf != null) {
      tf = adjustedTf;
    }

    tp.setTypeface(tf);
    // Fake the requested styles the typeface itself lacks.
    int fake = textStyle & ~tf.getStyle();
    tp.setFakeBoldText((fake & 1) != 0);
    tp.setTextSkewX((fake & 2) != 0 ? -0.25f : 0);
    tp.setTextSize(textSize);

    if (Build.VERSION.SDK_INT >= 26) {
      NotificationChannels.resetFontVariations(tp);
      NotificationChannels.setFontVariations(tp, fontVariationSettings);
    }

    if (hasLetterSpacing) {
      tp.setLetterSpacing(letterSpacing);
    }
  }
}
