/*
 * Parcelable base for saved state that carries a parent state, written and read as one nested
 * parcelable. The shared emptyState object means "no parent state": it is stored as null when
 * passed in, and a null read back from a parcel becomes emptyState again.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Saved instance state that wraps the state of a parent.
 */
public abstract class SavedStateBase implements Parcelable {
  public final Parcelable superState;

  public SavedStateBase(Parcelable superState) {
    // A null parent is rejected: Check.notNull gets the message, then throwing null raises a
    // NullPointerException.
    if (superState == null) {
      Check.notNull("superState must not be null");
      throw null;
    }
    this.superState = superState == emptyState ? null : superState;
  }

  public SavedStateBase() {
    this.superState = null;
  }

  public SavedStateBase(Parcel parcel, ClassLoader loader) {
    Parcelable superState = parcel.readParcelable(loader);
    this.superState = superState != null ? superState : emptyState;
  }

  @Override
  public final int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(superState, flags);
  }

  public static final Parcelable.Creator<SavedStateBase> CREATOR = new SavedStateCreator(0);

  public static final EmptyState emptyState = new EmptyState();
}
