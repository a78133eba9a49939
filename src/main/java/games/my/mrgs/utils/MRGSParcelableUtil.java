/*
 * Turns a Parcelable into raw Parcel bytes and back, using a pooled Parcel that the finally block
 * recycles even when writing or reading throws. unmarshall rewinds to position 0 because
 * Parcel.unmarshall leaves the position at the end. The bytes must match the layout that the given
 * creator reads.
 */
package games.my.mrgs.utils;

import android.os.Parcel;
import android.os.Parcelable;

public final class MRGSParcelableUtil {
    private MRGSParcelableUtil() {
    }

    public static byte[] marshall(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        try {
            parcelable.writeToParcel(parcel, 0);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }

    public static <T> T unmarshall(byte[] bytes, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
