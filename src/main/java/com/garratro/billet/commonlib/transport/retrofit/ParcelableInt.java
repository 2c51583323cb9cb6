/*
 * Parcelable holding a single int that the no-argument constructor always sets to 0. writeToParcel
 * and the Parcel constructor write and read that one int, and CREATOR lets Android rebuild
 * instances from a Parcel.
 */
package com.garratro.billet.commonlib.transport.retrofit;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableInt implements Parcelable {
    private final int value;

    public ParcelableInt() {
        this.value = 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(value);
    }

    public ParcelableInt(Parcel in) {
        value = in.readInt();
    }

    public static final Creator<ParcelableInt> CREATOR = new Creator<ParcelableInt>() {
        @Override
        public ParcelableInt createFromParcel(Parcel source) {
            return new ParcelableInt(source);
        }

        @Override
        public ParcelableInt[] newArray(int size) {
            return new ParcelableInt[size];
        }
    };

}
