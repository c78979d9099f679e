/*
 * Carries one nested Parcelable alongside the superclass's saved state; writeToParcel writes the
 * superclass data first and the nested state after it, and the parcel constructor reads them back
 * in that same order.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelableSavedState extends SavedStateBase {
    public static final Parcelable.Creator<ParcelableSavedState> CREATOR = new StateCreator(2);

    public Parcelable state;

    public ParcelableSavedState(Parcel parcel, ClassLoader classLoader) {
        super(parcel, classLoader);
        // Without a caller-supplied loader, the nested state is read with the loader that loaded
        // SavedStateView.
        if (classLoader == null) {
            classLoader = SavedStateView.class.getClassLoader();
        }
        this.state = parcel.readParcelable(classLoader);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeParcelable(this.state, 0);
    }

    /**
     * Wraps an existing superstate; the nested state field stays null until assigned.
     */
    public ParcelableSavedState(Parcelable parcelable) {
        super(parcelable);
    }
}
