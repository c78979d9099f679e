/*
 * Saved view state that adds one checked flag after the parent's state. The flag is written as int
 * 1 or 0, and on reading only 1 counts as true.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class SavedState2 extends SavedStateBase {
    public static final Parcelable.Creator<SavedState2> CREATOR =
            new SavedStateCreator(1);
    public boolean checked;

    public SavedState2(Parcel parcel, ClassLoader classLoader) {
        super(parcel, classLoader);
        if (classLoader == null) {
            classLoader = SavedState2.class.getClassLoader();
        }
        this.checked = parcel.readInt() == 1;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeInt(this.checked ? 1 : 0);
    }

    public SavedState2(Parcelable superState) {
        super(superState);
    }
}
