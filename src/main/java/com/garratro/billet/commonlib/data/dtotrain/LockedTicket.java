/*
 * A ticket locked for a passenger (tickets/lock_ticket reply): train, coach, seat, stations,
 * times (ISO 8601), amounts in minor units and the lock's end. created is the time the lock
 * request was sent.
 * Parcelled as its JSON form.
 */
package com.garratro.billet.commonlib.data.dtotrain;

import android.os.Parcel;
import android.os.Parcelable;

import com.garratro.billet.commonlib.utils.DateFormatter;
import com.google.gson.Gson;

import java.text.ParseException;
import java.util.Date;

public class LockedTicket implements Parcelable {
    public String id;
    public Train train;
    public Coach coach;
    public Place seat;
    public Station from;
    public Station to;
    public String timeStart;
    public String timeFinish;
    public TrainPerson person;
    public double price;
    public double commission;
    public long created;
    /**
     * When the lock ends, ISO 8601 text as the server sends it.
     */
    public String expireDate;

    public LockedTicket() {
    }

    public void initCreated(long time) {
        this.created = time;
    }

    /**
     * The lock's end, or null when the server gave none or it does not parse.
     */
    public Date getExpireDate() {
        if (expireDate == null) {
            return null;
        }
        try {
            return DateFormatter.parseIsoDateTime(expireDate);
        } catch (ParseException e) {
            return null;
        }
    }

    public double getTicketPrice() {
        return price;
    }

    public double getCommissionAmount() {
        return commission;
    }

    /**
     * The coach of a locked ticket, with its service point and class names by language.
     */
    public static class Coach {
        public String id;
        public String name;
        public ServicePoint servicePoint;
        public String coachClass;
        public java.util.Map<String, String> coachClassNames;

        public String getCoachClassName(String lang) {
            String result = coachClassNames != null ? coachClassNames.get(lang) : null;
            return result == null ? coachClass : result;
        }
    }

    public static final Creator<LockedTicket> CREATOR = new Creator<LockedTicket>() {
        @Override
        public LockedTicket createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), LockedTicket.class);
        }

        @Override
        public LockedTicket[] newArray(int size) {
            return new LockedTicket[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }
}
