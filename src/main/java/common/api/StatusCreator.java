/*
 * Rebuilds a Status from a Parcel by reading tagged fields, in any order, up to an end position
 * and passing them to the Status constructor.
 */
package common.api;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

public final class StatusCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        int end = u2.b_2.h(parcel);
        int version = 0;
        int code = 0;
        String message = null;
        PendingIntent pendingIntent = null;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // Only the low 16 bits of the header select the field, so a header of 0x00100001 is
            // field 1, the code; 2 is the message, 3 the PendingIntent read with its CREATOR, and
            // 1000 the version.
            switch (65535 & header) {
                case 1:
                    code = u2.b_2.e(parcel, header);
                    break;
                case 2:
                    message = u2.b_2.b(parcel, header);
                    break;
                case 3:
                    pendingIntent = u2.b_2.a(parcel, header, PendingIntent.CREATOR);
                    break;
                case 1000:
                    version = u2.b_2.e(parcel, header);
                    break;
                default:
                    u2.b_2.g(parcel, header);
                    break;
            }
        }
        u2.b_2.d(parcel, end);
        // Absent fields stay 0 or null.
        return new Status(version, code, pendingIntent, message);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        return new Status[size];
    }
}
