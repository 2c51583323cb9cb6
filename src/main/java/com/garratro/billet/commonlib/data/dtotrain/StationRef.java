/*
 * A station of a leg by its code (the station id), with the time zone the search ran in.
 */
package com.garratro.billet.commonlib.data.dtotrain;

import android.os.Parcel;
import android.os.Parcelable;

public class StationRef implements Parcelable {
    public final String timeZone;
    public final String code;

    public StationRef(String timeZone, String code) {
        this.timeZone = timeZone;
        this.code = code;
    }

    protected StationRef(Parcel in) {
        timeZone = in.readString();
        code = in.readString();
    }

    public static final Creator<StationRef> CREATOR = new Creator<StationRef>() {
        @Override
        public StationRef createFromParcel(Parcel in) {
            return new StationRef(in);
        }

        @Override
        public StationRef[] newArray(int size) {
            return new StationRef[size];
        }
    };

    public String getCode() {
        return code;
    }

    /**
     * The stored name of the station, or its code when the station list does not know it.
     */
    public String getName() {
        String name = Station.getStationName(code);
        return name == null ? code : name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(timeZone);
        dest.writeString(code);
    }
}
