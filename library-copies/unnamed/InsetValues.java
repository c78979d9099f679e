/*
 * Holds four immutable int insets and converts to and from android.graphics.Insets. The factory
 * methods hand back the shared EMPTY instance for all-zero input. equals compares fields, so a
 * zero value built with the constructor still equals EMPTY.
 */
package unnamed;

import android.graphics.Insets;

public final class InsetValues {
    public static final InsetValues EMPTY = new InsetValues(0, 0, 0, 0);
    public final int bottom;
    public final int left;
    public final int right;
    public final int top;

    public static InsetValues of(int left, int top, int right, int bottom) {
        // Reusing EMPTY saves an allocation in the zero case; any other input always gets a new
        // object.
        if (left == 0 && top == 0 && right == 0 && bottom == 0) {
            return EMPTY;
        }
        return new InsetValues(left, top, right, bottom);
    }

    public static InsetValues fromInsets(Insets insets) {
        return of(insets.left, insets.top, insets.right, insets.bottom);
    }

    public InsetValues(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public Insets toInsets() {
        return PlatformInsets.create(this.left, this.top, this.right, this.bottom);
    }

    @Override // java.lang.Object
    public String toString() {
        return "Insets{left=" + this.left + ", top=" + this.top + ", right=" + this.right + ", bottom=" + this.bottom + '}';
    }

    @Override // java.lang.Object
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        InsetValues InsetValues = (InsetValues) obj;
        return this.bottom == InsetValues.bottom && this.left == InsetValues.left && this.right == InsetValues.right && this.top == InsetValues.top;
    }

    @Override // java.lang.Object
    public int hashCode() {
        // Standard 31-multiplier hash: (1, 2, 3, 4) gives ((1*31+2)*31+3)*31+4 = 31810.
        return (((((this.left * 31) + this.top) * 31) + this.right) * 31) + this.bottom;
    }
}
