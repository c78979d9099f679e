/*
 * Wraps a platform LocaleList and delegates equality, hashing and text form to it.
 */
package unnamed;

import android.os.LocaleList;

public final class LocaleListCompat {
    public final LocaleList localeList;

    public LocaleListCompat(LocaleList localeList) {
        this.localeList = localeList;
    }

    /**
     * Only compare with another LocaleListCompat, since the argument is cast without a type check.
     */
    public final boolean equals(Object obj) {
        return this.localeList.equals(((LocaleListCompat) obj).localeList);
    }

    public final int hashCode() {
        return this.localeList.hashCode();
    }

    public final String toString() {
        String localeList = this.localeList.toString();
        return localeList;
    }
}
