/*
 * Holds one passenger's booking on one leg (coach, seat, person, booked flag and train id) and
 * moves it across a Parcel in a fixed field order.
 */
package com.garratro.billet.commonlib.data.dtotrain;

import android.os.Parcel;
import android.os.Parcelable;

public class PersonTicket implements Parcelable {
    public TCoach coach = null;
    public TSeat seat = null;
    public TrainPerson person = null;
    public boolean isBooked = false;
    public String trainId = null;

    public PersonTicket() {
    }

    protected PersonTicket(Parcel in) {
        coach = in.readParcelable(TCoach.class.getClassLoader());
        seat = in.readParcelable(TSeat.class.getClassLoader());
        person = in.readParcelable(TrainPerson.class.getClassLoader());
        // The flag is stored as an int, and any value other than 1 reads as false.
        isBooked = in.readInt() == 1;
        trainId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must write in the same order the Parcel constructor reads. Null objects and null strings are
     * written as null and read back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(coach, flags);
        dest.writeParcelable(seat, flags);
        dest.writeParcelable(person, flags);
        dest.writeInt(isBooked ? 1 : 0);
        dest.writeString(trainId);
    }

    public static final Creator<PersonTicket> CREATOR = new Creator<PersonTicket>() {
        @Override
        public PersonTicket createFromParcel(Parcel in) {
            return new PersonTicket(in);
        }

        @Override
        public PersonTicket[] newArray(int size) {
            return new PersonTicket[size];
        }
    };
}
