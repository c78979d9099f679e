/*
 * A MultiAutoCompleteTextView that adds background tinting, compound-drawable tinting and
 * key-listener and input-connection wrapping through three helper objects. The constructor reads
 * the dropdown background and then loads each helper from the same attribute set and default style
 * attribute. Changes to drawable state, background, compound drawables and text appearance are
 * passed on to the matching helper so its tint is reapplied. Key listeners and input connections
 * go through emojiHelper before the framework receives them.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.MultiAutoCompleteTextView;

import com.dorsaza.dns.psbdx.R;

public final class AutoCompleteTintTextView extends MultiAutoCompleteTextView {
    /**
     * A single-attribute array read in the constructor, so index 0 of the obtained values is
     * popupBackground.
     */
    public static final int[] POPUP_ATTRS = {android.R.attr.popupBackground};
    /**
     * These helpers are assigned only after super() returns, so an override that runs from the
     * superclass constructor sees them as null.
     */
    public final BackgroundTintHelper backgroundHelper;
    public final CompoundDrawablesTintHelper compoundHelper;
    public final EditSet emojiHelper;

    public AutoCompleteTintTextView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet, R.attr.autoCompleteTextViewStyle);
        AppCompatInitializer.check(this, getContext());
        // Reads popupBackground from the XML attributes and falls back to the
        // autoCompleteTextViewStyle default style attribute.
        final AllowListStore dropDownStyle = AllowListStore.obtain(
                this.getContext(),
                attributeSet,
                AutoCompleteTintTextView.POPUP_ATTRS,
                R.attr.autoCompleteTextViewStyle
        );
        // The dropdown background is replaced only when the attribute is present; otherwise the
        // framework's own default stays.
        if (((TypedArray) dropDownStyle.typedArray).hasValue(0)) {
            this.setDropDownBackgroundDrawable(dropDownStyle.getDrawable(0));
        }
        // Recycled once the drawable has been read; the store must not be used after this point.
        dropDownStyle.recycle();
        (this.backgroundHelper = new BackgroundTintHelper(this)).loadFromAttributes(attributeSet, R.attr.autoCompleteTextViewStyle);
        (this.compoundHelper = new CompoundDrawablesTintHelper(this)).loadFromAttributes(attributeSet, R.attr.autoCompleteTextViewStyle);
        // Applies the loaded tints at once to any compound drawables already set from XML.
        this.compoundHelper.applyTints();
        (this.emojiHelper = new EditSet(this, 4)).loadFromAttributes(attributeSet, R.attr.autoCompleteTextViewStyle);
        final KeyListener keyListener = this.getKeyListener();
        // Number key listeners are left as they are; every other listener is offered to
        // emojiHelper.
        if (!(keyListener instanceof NumberKeyListener)) {
            // TextView.setKeyListener resets focusable, clickable and input type from the new
            // listener, so these values are saved here and restored below to keep what XML
            // configured.
            final boolean focusable = this.isFocusable();
            final boolean clickable = this.isClickable();
            final boolean longClickable = this.isLongClickable();
            final int inputType = this.getInputType();
            final KeyListener wrapped = this.emojiHelper.wrapKeyListener(keyListener);
            // If the helper returns the same listener, nothing changes and the saved flags need no
            // restoring.
            if (wrapped != keyListener) {
                // Calls super directly, because this class's setKeyListener would wrap the already
                // wrapped listener a second time.
                super.setKeyListener(wrapped);
                this.setRawInputType(inputType);
                this.setFocusable(focusable);
                this.setClickable(clickable);
                this.setLongClickable(longClickable);
            }
        }
    }

    /**
     * Reapplies both tints after the framework updates drawable state, so state-dependent tint
     * colors follow the view. The null checks cover calls made before the helpers exist.
     */
    @Override
    public final void drawableStateChanged() {
        super.drawableStateChanged();
        final BackgroundTintHelper backgroundHelper = this.backgroundHelper;
        if (backgroundHelper != null) {
            backgroundHelper.applyTint();
        }
        final CompoundDrawablesTintHelper compoundHelper = this.compoundHelper;
        if (compoundHelper != null) {
            compoundHelper.applyTints();
        }
    }


    /**
     * Returns null while the helper is not yet created; otherwise returns the tint list the helper
     * holds.
     */
    public ColorStateList getSupportBackgroundTintList() {
        final BackgroundTintHelper backgroundHelper = this.backgroundHelper;
        if (backgroundHelper != null) {
            return backgroundHelper.getTintList();
        }
        return null;
    }


    public PorterDuff.Mode getSupportBackgroundTintMode() {
        final BackgroundTintHelper backgroundHelper = this.backgroundHelper;
        if (backgroundHelper != null) {
            return backgroundHelper.getTintMode();
        }
        return null;
    }


    /**
     * Delegates straight to compoundHelper, which is assigned by the time construction completes.
     */
    public ColorStateList getSupportCompoundDrawablesTintList() {
        return this.compoundHelper.getTintList();
    }


    public PorterDuff.Mode getSupportCompoundDrawablesTintMode() {
        return this.compoundHelper.getTintMode();
    }


    /**
     * The framework builds the connection first. That connection, editorInfo and this view are
     * passed to AppUtils.setupEditorInfo, and the connection is returned as wrapped by
     * emojiHelper.
     */
    @Override
    public final InputConnection onCreateInputConnection(final EditorInfo editorInfo) {
        final InputConnection connection = super.onCreateInputConnection(editorInfo);
        AppUtils.setupEditorInfo(editorInfo, connection, this);
        return this.emojiHelper.wrapInputConnection(connection, editorInfo);
    }

    /**
     * Tells the helper that the background was replaced so it can re-tint it. This is skipped
     * while the helper is still null.
     */
    @Override
    public void setBackgroundDrawable(final Drawable backgroundDrawable) {
        super.setBackgroundDrawable(backgroundDrawable);
        final BackgroundTintHelper backgroundHelper = this.backgroundHelper;
        if (backgroundHelper != null) {
            backgroundHelper.onBackgroundDrawableSet();
        }
    }

    /**
     * Passes the resource id to the helper after the framework has loaded the drawable.
     */
    @Override
    public void setBackgroundResource(final int backgroundResource) {
        super.setBackgroundResource(backgroundResource);
        final BackgroundTintHelper backgroundHelper = this.backgroundHelper;
        if (backgroundHelper != null) {
            backgroundHelper.onBackgroundResourceSet(backgroundResource);
        }
    }

    /**
     * Newly set compound drawables are re-tinted at once.
     */
    @Override
    public final void setCompoundDrawables(final Drawable drawable, final Drawable drawable2, final Drawable drawable3, final Drawable drawable4) {
        super.setCompoundDrawables(drawable, drawable2, drawable3, drawable4);
        final CompoundDrawablesTintHelper compoundHelper = this.compoundHelper;
        if (compoundHelper != null) {
            compoundHelper.applyTints();
        }
    }

    @Override
    public final void setCompoundDrawablesRelative(final Drawable drawable, final Drawable drawable2, final Drawable drawable3, final Drawable drawable4) {
        super.setCompoundDrawablesRelative(drawable, drawable2, drawable3, drawable4);
        final CompoundDrawablesTintHelper compoundHelper = this.compoundHelper;
        if (compoundHelper != null) {
            compoundHelper.applyTints();
        }
    }

    /**
     * Resolves the id through NetworkUtils.getDrawable with this view's context and uses the
     * result as the dropdown background.
     */
    @Override
    public void setDropDownBackgroundResource(final int n) {
        this.setDropDownBackgroundDrawable(NetworkUtils.getDrawable(this.getContext(), n));
    }


    /**
     * Forwarded to emojiHelper; the view keeps no flag of its own.
     */
    public void setEmojiCompatEnabled(final boolean b) {
        this.emojiHelper.setEnabled(b);
    }


    /**
     * Every key listener set after construction passes through emojiHelper, including number key
     * listeners, which the constructor leaves unwrapped.
     */
    @Override
    public void setKeyListener(final KeyListener keyListener) {
        super.setKeyListener(this.emojiHelper.wrapKeyListener(keyListener));
    }

    /**
     * Ignored while the helper is not yet created.
     */
    public void setSupportBackgroundTintList(final ColorStateList supportBackgroundTintList) {
        final BackgroundTintHelper backgroundHelper = this.backgroundHelper;
        if (backgroundHelper != null) {
            backgroundHelper.setTintList(supportBackgroundTintList);
        }
    }

    public void setSupportBackgroundTintMode(final PorterDuff.Mode supportBackgroundTintMode) {
        final BackgroundTintHelper backgroundHelper = this.backgroundHelper;
        if (backgroundHelper != null) {
            backgroundHelper.setTintMode(supportBackgroundTintMode);
        }
    }

    /**
     * Stores the tint list and then reapplies it, so the current drawables change without waiting
     * for a state change.
     */
    public void setSupportCompoundDrawablesTintList(final ColorStateList supportCompoundDrawablesTintList) {
        final CompoundDrawablesTintHelper compoundHelper = this.compoundHelper;
        compoundHelper.setTintList(supportCompoundDrawablesTintList);
        compoundHelper.applyTints();
    }

    public void setSupportCompoundDrawablesTintMode(final PorterDuff.Mode supportCompoundDrawablesTintMode) {
        final CompoundDrawablesTintHelper compoundHelper = this.compoundHelper;
        compoundHelper.setTintMode(supportCompoundDrawablesTintMode);
        compoundHelper.applyTints();
    }

    /**
     * After the framework applies the appearance, the helper receives the same context and
     * resource id.
     */
    @Override
    public final void setTextAppearance(final Context context, final int n) {
        super.setTextAppearance(context, n);
        final CompoundDrawablesTintHelper compoundHelper = this.compoundHelper;
        if (compoundHelper != null) {
            compoundHelper.onTextAppearanceSet(context, n);
        }
    }
}
