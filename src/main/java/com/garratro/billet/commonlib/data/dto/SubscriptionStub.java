/*
 * Holds a flattened, display-ready view of a ticket subscription that can be stored as an
 * ObjectBox entity and passed between Android components as a Parcelable. fromTickets turns raw
 * tickets into stubs through fromTicket, dropping any that fail to convert and any rejected by an
 * optional Predicate such as notExpired or current. Dates are kept twice: as formatted text for
 * display and as epoch milliseconds for the time checks. The parcel constructor must read fields
 * in exactly the order writeToParcel writes them.
 */
package com.garratro.billet.commonlib.data.dto;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.util.Predicate;

import com.garratro.billet.commonlib.data.common.TicketRaw;
import com.garratro.billet.commonlib.utils.DateFormatter;

import io.objectbox.annotation.Entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Entity
public class SubscriptionStub implements Parcelable {

    /**
     * Store key, set by the cursor after a put. It is not written to the parcel, so an unparcelled
     * copy has 0 here.
     */
    long id;

    public long ticketId;

    public long fareId;

    public long tagId;

    public String name;

    public String tagName;

    public String tagType;

    /**
     * startDate is formatted text for display, and startDateLong is the same instant in epoch
     * milliseconds, used by the current predicate.
     */
    public String startDate;
    public long startDateLong;

    public String expiryDate;
    public long expiryDateLong;

    public String createdDate;

    public String percentDisplay;

    /**
     * Nullable, which is why the parcel carries a presence byte before it.
     */
    public Integer percentValue;

    public int fareUnits;

    public int units;

    /**
     * Keeps stubs whose expiry lies strictly after the moment of the test.
     */
    public static Predicate<SubscriptionStub> notExpired = u -> isNotExpired(u);

    /**
     * Keeps stubs whose start has already passed and whose expiry is still ahead at the moment of
     * the test.
     */
    public static Predicate<SubscriptionStub> current = u -> isCurrent(u);

    public SubscriptionStub() {
    }

    protected SubscriptionStub(Parcel in) {
        ticketId = in.readLong();
        fareId = in.readLong();
        tagId = in.readLong();
        name = in.readString();
        tagName = in.readString();
        tagType = in.readString();
        startDate = in.readString();
        startDateLong = in.readLong();
        expiryDate = in.readString();
        expiryDateLong = in.readLong();
        createdDate = in.readString();
        percentDisplay = in.readString();
        // A byte of 0 means writeToParcel saw a null percentValue and wrote no int after it.
        if (in.readByte() == 0) {
            percentValue = null;
        } else {
            percentValue = in.readInt();
        }
        fareUnits = in.readInt();
        units = in.readInt();
    }

    public static final Creator<SubscriptionStub> CREATOR = new Creator<SubscriptionStub>() {
        @Override
        public SubscriptionStub createFromParcel(Parcel in) {
            return new SubscriptionStub(in);
        }

        @Override
        public SubscriptionStub[] newArray(int size) {
            return new SubscriptionStub[size];
        }
    };

    /**
     * A null filter keeps every stub that converted. The result is always a new list, which is
     * empty for an empty input.
     */
    public static List<SubscriptionStub> fromTickets(List<TicketRaw> tickets,
                                                     Predicate<SubscriptionStub> filter) {
        ArrayList<SubscriptionStub> stubs = new ArrayList<>();
        for (TicketRaw ticket : tickets) {
            SubscriptionStub stub = fromTicket(ticket);
            if (stub != null &&
                (filter == null || filter.test(stub))) {
                stubs.add(stub);
            }
        }
        return stubs;
    }

    /**
     * Any exception, from a missing fare or idtag, a non-numeric fare or tag id, or date parsing,
     * makes the whole conversion return null instead of a partial stub.
     */
    public static SubscriptionStub fromTicket(TicketRaw ticket) {
        SubscriptionStub stub = new SubscriptionStub();
        try {
            stub.ticketId = ticket.id;
            stub.fareId = Long.parseLong(ticket.fare.id);
            stub.tagId = Long.parseLong(ticket.idtag.id);
            stub.name = ticket.fare.name;
            stub.tagName = ticket.idtag.name;
            stub.tagType = ticket.idtag.type;
            // Each date string is parsed twice, once to format it for display and once to take its
            // millisecond value.
            stub.startDate = DateFormatter.formatLocalDate(DateFormatter.parseIsoDateTime(ticket.startDate));
            stub.startDateLong = DateFormatter.parseIsoDateTime(ticket.startDate).getTime();
            stub.expiryDate = DateFormatter.formatLocalDate(DateFormatter.parseIsoDateTime(ticket.expiryDate));
            stub.expiryDateLong = DateFormatter.parseIsoDateTime(ticket.expiryDate).getTime();
            stub.createdDate = DateFormatter.formatLocalDate(DateFormatter.parseIsoDateTime(ticket.createdDate));
            // The raw percentage is read first because getPercentDisplay builds its text from that
            // same value.
            stub.percentValue = ticket.getRemainingPercent();
            stub.percentDisplay = ticket.getPercentDisplay(stub.percentValue);
            stub.fareUnits = ticket.getFareUnits();
            stub.units = ticket.units;
            return stub;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(ticketId);
        dest.writeLong(fareId);
        dest.writeLong(tagId);
        dest.writeString(name);
        dest.writeString(tagName);
        dest.writeString(tagType);
        dest.writeString(startDate);
        dest.writeLong(startDateLong);
        dest.writeString(expiryDate);
        dest.writeLong(expiryDateLong);
        dest.writeString(createdDate);
        dest.writeString(percentDisplay);
        // Example: a percentValue of 42 writes byte 1 then int 42, while null writes only byte 0.
        if (percentValue == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(percentValue);
        }
        dest.writeInt(fareUnits);
        dest.writeInt(units);
    }

    private static boolean isNotExpired(SubscriptionStub u) {
        // A fresh Date is taken on each test, so the same stub can pass now and fail later.
        return u.expiryDateLong > new Date().getTime();
    }

    private static boolean isCurrent(SubscriptionStub u) {
        // Both bounds are strict, so a stub starting or expiring at exactly the current
        // millisecond is not current.
        return u.expiryDateLong > new Date().getTime() && u.startDateLong < new Date().getTime();
    }
}
