/*
 * Rebuilds a ConnectRequest from a parcel written as a run of tagged fields, using the offset
 * returned by validateHeader as the end of the data. Each pass reads one field header, whose low
 * 16 bits pick which local to fill, and the helper reads that field's payload. Fields that never
 * appear keep their starting zero, null or false, and unknown ids are skipped. Once the loop
 * stops, ensureAtEnd checks the final position against end before the constructor receives the
 * values.
 */
package app.parcel2;

import android.accounts.Account;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Scope;

import feature.Feature;
import safeparcel.ParcelHelper;

public final class ServiceRequestCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelHelper.validateHeader(parcel);
        int firstInt = 0;
        int secondInt = 0;
        Bundle bundle = null;
        Feature[] featureArr = null;
        Feature[] featureArr2 = null;
        Account account = null;
        boolean flag = false;
        String str = null;
        IBinder iBinder = null;
        Scope[] scopeArr = null;
        int thirdInt = 0;
        // Every field begins with its own header int, so the loop always reads a header first and
        // passes it to the helper, which uses it to find the payload size.
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            // the lower 16 bits of the header hold the field id
            switch (65535 & readInt) {
                case 1:
                    firstInt = ParcelHelper.readInt(parcel, readInt);
                    break;
                case 2:
                    secondInt = ParcelHelper.readInt(parcel, readInt);
                    break;
                case 3:
                    thirdInt = ParcelHelper.readInt(parcel, readInt);
                    break;
                case 4:
                    str = ParcelHelper.createString(parcel, readInt);
                    break;
                case 5:
                    // A size of zero stands for a null binder; otherwise the position is moved to
                    // start plus size after reading, so the next header is read at the field
                    // boundary, e.g. start 100 and size 12 resume at 112.
                    int binderSize = ParcelHelper.readSize(parcel, readInt);
                    int dataPosition = parcel.dataPosition();
                    if (binderSize == 0) {
                        iBinder = null;
                        break;
                    } else {
                        iBinder = parcel.readStrongBinder();
                        parcel.setDataPosition(dataPosition + binderSize);
                        break;
                    }
                case 6:
                    scopeArr = ParcelHelper.createTypedArray(parcel, readInt, Scope.CREATOR);
                    break;
                case 7:
                    // Same size-then-jump pattern as the binder field, so a bundle of size 40 at
                    // position 200 leaves the parcel at 240 however much readBundle consumed.
                    int bundleSize = ParcelHelper.readSize(parcel, readInt);
                    int dataPosition2 = parcel.dataPosition();
                    if (bundleSize == 0) {
                        bundle = null;
                        break;
                    } else {
                        bundle = parcel.readBundle();
                        parcel.setDataPosition(dataPosition2 + bundleSize);
                        break;
                    }
                case 8:
                    account = ParcelHelper.createParcelable(parcel, readInt, Account.CREATOR);
                    break;
                case 10:
                    featureArr = ParcelHelper.createTypedArray(parcel, readInt, Feature.CREATOR);
                    break;
                case 11:
                    featureArr2 = ParcelHelper.createTypedArray(parcel, readInt, Feature.CREATOR);
                    break;
                case 12:
                    // The flag must occupy exactly 4 bytes, and any nonzero int counts as true.
                    ParcelHelper.checkSize(parcel, readInt, 4);
                    flag = parcel.readInt() != 0;
                    break;
                default:
                    // Ids with no case, 9 among them, are passed over so newer fields do not break
                    // parsing.
                    ParcelHelper.skipField(parcel, readInt);
                    break;
            }
        }
        ParcelHelper.ensureAtEnd(parcel, end);
        // Arguments follow field id order 1 to 12, without 9, which is why thirdInt comes before
        // str.
        return new ConnectRequest(firstInt, secondInt, thirdInt, str, iBinder, scopeArr, bundle, account, featureArr, featureArr2, flag);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ConnectRequest[size];
    }
}
