/*
 * Holds a set of display settings and writes them into an Android Parcel. Most fields are boxed
 * Integer or Boolean, so an unset value stays null through writeSerializable instead of becoming 0
 * or false. The no-argument constructor gives the primitive fields and enabled their starting
 * values, and CREATOR is the Parcelable entry point the platform uses to build instances back from
 * a parcel.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public final class SavedState implements Parcelable {
    public static final Parcelable.Creator<SavedState> CREATOR = new ParcelCreatorFactory(4);
    public Integer textAppearanceResId;
    public int maxAlpha;
    public String label;
    public int minimumWidth;
    public int minimumHeight;
    public int maxWidth;
    public CharSequence contentDescription;
    public CharSequence hint;
    public int padding;
    // Not written to the parcel
    public int unparceledValue;
    public Integer startMargin;
    public Integer endMargin;
    public Integer horizontalOffset;
    public Integer verticalOffset;
    public Integer leftMargin;
    public Integer topMargin;
    public Integer rightMargin;
    public Integer bottomMargin;
    public Integer backgroundColor;
    public Integer badgeGravity;
    public Integer styleResId;
    public Integer colorResId;
    public Integer dimensionResId;
    public Integer textColorAlpha;
    public Integer layoutResId;
    public Integer iconResId;
    public Integer backgroundResId;
    public int state;
    public Boolean visible;
    public Locale locale;
    public Boolean enabled;

    /**
     * Starts maxAlpha at 255, the three size fields at -2 and enabled at TRUE; every other field
     * keeps its Java default of 0 or null.
     */
    public SavedState() {
        maxAlpha = 255;
        minimumWidth = -2;
        minimumHeight = -2;
        maxWidth = -2;
        enabled = Boolean.TRUE;
    }

    @Override
    public final int describeContents() {
        // Returns 0 because no field is a file descriptor, so the parcel needs no special content
        // flags.
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // A parcel stores values without names, so whatever reads this object back must read the
        // same types in this exact order; moving or adding a write here shifts every later field.
        parcel.writeInt(this.state);
        // writeSerializable accepts null, so an unset Integer is written and read back as null
        // rather than 0.
        parcel.writeSerializable(this.colorResId);
        parcel.writeSerializable(this.backgroundResId);
        parcel.writeSerializable(this.iconResId);
        parcel.writeSerializable(this.textAppearanceResId);
        parcel.writeSerializable(this.dimensionResId);
        parcel.writeSerializable(this.layoutResId);
        parcel.writeSerializable(this.styleResId);
        parcel.writeInt(this.maxAlpha);
        parcel.writeString(this.label);
        parcel.writeInt(this.minimumWidth);
        parcel.writeInt(this.minimumHeight);
        parcel.writeInt(this.maxWidth);
        CharSequence charSequence = this.contentDescription;
        // Both CharSequences are flattened with toString, so any styling spans are dropped and
        // only plain text is kept; null is written as a null string.
        parcel.writeString(charSequence != null ? charSequence.toString() : null);
        CharSequence charSequence2 = this.hint;
        parcel.writeString(charSequence2 != null ? charSequence2.toString() : null);
        parcel.writeInt(this.padding);
        parcel.writeSerializable(this.leftMargin);
        parcel.writeSerializable(this.topMargin);
        parcel.writeSerializable(this.rightMargin);
        parcel.writeSerializable(this.bottomMargin);
        parcel.writeSerializable(this.startMargin);
        parcel.writeSerializable(this.endMargin);
        parcel.writeSerializable(this.textColorAlpha);
        parcel.writeSerializable(this.horizontalOffset);
        parcel.writeSerializable(this.backgroundColor);
        parcel.writeSerializable(this.badgeGravity);
        parcel.writeSerializable(this.enabled);
        parcel.writeSerializable(this.locale);
        parcel.writeSerializable(this.visible);
        parcel.writeSerializable(this.verticalOffset);
    }

    /**
     * Leaves every field at its Java default, so maxAlpha is 0 and enabled is null here, unlike
     * the no-argument constructor.
     */
    public SavedState(int i) {}
}
