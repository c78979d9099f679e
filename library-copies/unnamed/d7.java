/*
 * Flattens a c7 record and its list of yh operations into int arrays and lists that can be written
 * to a Parcel, and rebuilds the same field values from a Parcel on the receiving side. The
 * c7-taking constructor builds the snapshot, writeToParcel serializes it, and the Parcel-taking
 * constructor reads it back, so those two must keep exactly one field order. CREATOR is the static
 * field the platform looks up to rebuild instances.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

/** Parcelable snapshot of a back stack entry: its operations and metadata. */
public final class d7 implements Parcelable {

    public static final Creator<d7> CREATOR = new ParcelableCreator(2);
    public final int f;
    public final String g;
    public final int h;
    public final int i;
    public final CharSequence j;
    public final int k;
    public final CharSequence l;
    public final ArrayList<String> m;
    public final ArrayList<String> n;
    public final boolean o;
    /**
     * Six ints per operation, in operation order: a, b as 1 or 0, c, d, e and f; for example three
     * operations fill 18 slots, with operation 1 at indexes 6 to 11.
     */
    public final int[] b;
    /**
     * One entry per operation, each added as null by the snapshot constructor.
     */
    public final ArrayList<String> c;
    /**
     * Per-operation enum ordinals of the op's g (kept in d) and h (kept in e), stored as ints so
     * they travel as plain int arrays.
     */
    public final int[] d;
    public final int[] e;

    /**
     * Requires the record's g flag to be set, and keeps the record's own m and n list references
     * rather than copying them.
     */
    public d7(c7 backStackRecord) {
        final int count = backStackRecord.a.size();
        b = new int[count * 6];

        if (!backStackRecord.g) {
            Check.fail("Not on back stack");
            throw null;
        }

        c = new ArrayList<>(count);
        d = new int[count];
        e = new int[count];

        int pos = 0;
        for (int i = 0; i < count; i++) {
            yh op = (yh) backStackRecord.a.get(i);
            b[pos++] = op.a;
            c.add(null);

            b[pos++] = op.b ? 1 : 0;
            b[pos++] = op.c;
            b[pos++] = op.d;
            b[pos++] = op.e;
            b[pos++] = op.f;

            d[i] = op.g.ordinal();
            e[i] = op.h.ordinal();
        }

        f = backStackRecord.f;
        g = backStackRecord.h;
        h = backStackRecord.q;
        i = backStackRecord.i;
        j = backStackRecord.j;
        k = backStackRecord.k;
        l = backStackRecord.l;
        m = backStackRecord.m;
        n = backStackRecord.n;
        o = backStackRecord.o;
    }

    /**
     * Required API to support parcelables.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel data carries no field names, so this write order must match the read order in the
        // Parcel constructor field for field.
        dest.writeIntArray(b);
        dest.writeStringList(c);
        dest.writeIntArray(d);
        dest.writeIntArray(e);
        dest.writeInt(f);
        dest.writeString(g);
        dest.writeInt(h);
        dest.writeInt(i);
        // TextUtils writing keeps any styling spans of the CharSequence, which writeString would
        // drop; the matching read uses CHAR_SEQUENCE_CREATOR.
        TextUtils.writeToParcel(j, dest, 0);
        dest.writeInt(k);
        TextUtils.writeToParcel(l, dest, 0);
        dest.writeStringList(m);
        dest.writeStringList(n);
        dest.writeInt(o ? 1 : 0);
    }

    public d7(Parcel in) {
        b = in.createIntArray();
        c = in.createStringArrayList();
        d = in.createIntArray();
        e = in.createIntArray();
        f = in.readInt();
        g = in.readString();
        h = in.readInt();
        i = in.readInt();
        j = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        k = in.readInt();
        l = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        m = in.createStringArrayList();
        n = in.createStringArrayList();
        o = in.readInt() != 0;
    }
}
