/*
 * One trip of the Moja ticket search: id, route, times, amount and currency. Parcelled as its
 * JSON form.
 */
package com.garratro.billet.commonlib.data.dtotrain;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

public class SearchResultMoja implements Parcelable {
    /**
     * This id is what LockTicketRequestMoja sends as tripId when the trip's tickets are locked.
     */
    public String id;
    public String from;
    public String to;
    public String departureDate;
    public String arrivalDate;
    public double amount;
    public String currency;

    public SearchResultMoja() {
    }

    public double getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * Because writeToParcel sends the whole object as one JSON string, a field added to this class
     * crosses a Parcel with no change here.
     */
    public static final Creator<SearchResultMoja> CREATOR = new Creator<SearchResultMoja>() {
        @Override
        public SearchResultMoja createFromParcel(Parcel in) {
            // Gson returns null for a null string, so a parcel written without that string yields
            // a null trip rather than an empty one.
            return new Gson().fromJson(in.readString(), SearchResultMoja.class);
        }

        @Override
        public SearchResultMoja[] newArray(int size) {
            return new SearchResultMoja[size];
        }
    };

    @Override
    public int describeContents() {
        // The parcel holds one string and no file descriptors, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }
}
