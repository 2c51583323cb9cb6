/*
 * Rebuilds an s_2 from a SafeParcelable-encoded Parcel. After validating the object header, it
 * reads field headers up to the recorded end, keeping ids 1 to 5 as three ints and two booleans
 * and skipping any other id. Fields absent from the parcel keep 0 or false. ensureAtEnd then
 * checks that reading stopped exactly at end.
 */
package e5;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class b1_2 implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int firstInt = 0;
        int thirdInt = 0;
        boolean firstFlag = false;
        boolean secondFlag = false;
        int secondInt =  0;

        int end = SafeParcelReader.validateObjectHeader(parcel);
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1: {
                    firstInt = SafeParcelReader.readInt(parcel, header);
                    break;
                }
                case 2: {
                    firstFlag = SafeParcelReader.readBoolean(parcel, header);
                    break;
                }
                case 3: {
                    secondFlag = SafeParcelReader.readBoolean(parcel, header);
                    break;
                }
                case 4: {
                    secondInt = SafeParcelReader.readInt(parcel, header);
                    break;
                }
                case 5: {
                    thirdInt = SafeParcelReader.readInt(parcel, header);
                    break;
                }
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Arguments follow field-id order: 1, 2, 3, 4, 5.
        return new s_2(firstInt, firstFlag, secondFlag, secondInt, thirdInt);
    }

    @Override
    public final Object[] newArray(int size) {
        // Typed s_2 array of the requested size, as Parcelable.Creator needs for arrays.
        return new s_2[size];
    }
}
