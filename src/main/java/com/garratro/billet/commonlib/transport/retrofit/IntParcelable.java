/*
 * Wraps one int for transport through an Android Parcel: writeToParcel writes it and CREATOR reads
 * it back through the Parcel constructor, so both sides must keep the same one-int layout.
 */
package com.garratro.billet.commonlib.transport.retrofit;

import android.os.Parcel;
import android.os.Parcelable;

public class IntParcelable implements Parcelable {
    private final int value;

    public static final Parcelable.Creator<IntParcelable> CREATOR
            = new Parcelable.Creator<IntParcelable>() {
        public IntParcelable createFromParcel(Parcel in) {
            return new IntParcelable(in);
        }

        public IntParcelable[] newArray(int size) {
            return new IntParcelable[size];
        }
    };

    /**
     * The default instance carries zero, which is also the value it parcels.
     */
    public IntParcelable() {
        value = 0;
    }

    public IntParcelable(Parcel in) {
        this.value = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(value);
    }
}
