/*
 * Rebuilds a Scope from a Parcel by reading tagged fields up to an end position and passing the
 * collected values to the Scope constructor.
 */
package common.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Scope;

public final class ScopeCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        int end = u2.b_2.h(parcel);
        int version = 0;
        String name = null;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // The low 16 bits of each header pick the field: 1 is the version and 2 the name, and
            // any other id goes to u2.b_2.g. Fields never seen keep 0 and null.
            switch (65535 & header) {
                case 1:
                    version = u2.b_2.e(parcel, header);
                    break;
                case 2:
                    name = u2.b_2.b(parcel, header);
                    break;
                default:
                    u2.b_2.g(parcel, header);
                    break;
            }
        }
        u2.b_2.d(parcel, end);
        return new Scope(name, version);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        return new Scope[size];
    }
}
