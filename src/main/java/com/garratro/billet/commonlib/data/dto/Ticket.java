/*
 * Represents a purchased ticket that is built from a TicketRaw, stored as an ObjectBox entity and
 * passed between components as a Parcelable. fromRaw copies the identifiers and units directly and
 * parses the three dates, turning any parse failure into a null date. Fields are private, so
 * TicketCursor reads them through the getters and writes the assigned key back through setId. The
 * parcel carries the ids, the units and the three dates as epoch milliseconds, with 0 standing for
 * a missing date.
 */
package com.garratro.billet.commonlib.data.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.garratro.billet.commonlib.data.common.TicketRaw;
import com.garratro.billet.commonlib.utils.DateFormatter;

import io.objectbox.annotation.Entity;

import java.util.Date;

@Entity
public final class Ticket implements Parcelable {

    private long id;
    private long fareId;
    private long tagId;
    private int units;
    private Date startDate;
    private Date expiryDate;

    private String nameLocal;
    private String tagName;
    private int status;

    private final static String FIELD_PURCHASE_DATE = "createDate";
    private Date purchaseDate;

    /**
     * Long.parseLong on the fare and tag ids sits outside any try. A non-numeric id, or a missing
     * fare or idtag, therefore throws to the caller, unlike a bad date.
     */
    public static Ticket fromRaw(TicketRaw ticketRaw) {
        Ticket ticket = new Ticket();
        ticket.id = ticketRaw.id;
        ticket.fareId = Long.parseLong(ticketRaw.fare.id);
        ticket.tagId = Long.parseLong(ticketRaw.idtag.id);
        ticket.units = ticketRaw.units;
        try {
            ticket.startDate = DateFormatter.parseIsoDateTime(ticketRaw.startDate);
        } catch (Exception e) {
            ticket.startDate = null;
        }
        try {
            ticket.expiryDate = DateFormatter.parseIsoDateTime(ticketRaw.expiryDate);
        } catch (Exception e) {
            ticket.expiryDate = null;
        }
        ticket.nameLocal = ticketRaw.fare.shortName;
        ticket.tagName = ticketRaw.idtag.name;
        ticket.status = ticketRaw.status;
        // Поле не должно быть обязательным
        try {
            ticket.purchaseDate = DateFormatter.parseIsoDateTime(ticketRaw.createdDate);
        }catch (Exception e){
            ticket.purchaseDate = null;
        }
        return ticket;
    }

    /**
     * TicketCursor does not write this field and the parcel does not carry it, so it lives only on
     * the in-memory object.
     */
    public boolean isDivider = false;

    public Ticket() {
    }

    protected Ticket(Parcel in) {
        // Reads must follow writeToParcel's order. nameLocal, tagName, status and isDivider are
        // not in the parcel, so a copy has null, null, 0 and false for them.
        id = in.readLong();
        fareId = in.readLong();
        tagId = in.readLong();
        units = in.readInt();
        // Any non-positive value reads as no date, so a date at or before the epoch comes back
        // null.
        long ts = in.readLong();
        startDate = ts > 0 ? new Date(ts) : null;
        ts = in.readLong();
        expiryDate = ts > 0 ? new Date(ts) : null;
        // Дата покупки. Может быть null
        ts = in.readLong();
        purchaseDate = ts > 0 ? new Date(ts) : null;
    }

    public static final Creator<Ticket> CREATOR = new Creator<Ticket>() {
        @Override
        public Ticket createFromParcel(Parcel in) {
            return new Ticket(in);
        }

        @Override
        public Ticket[] newArray(int size) {
            return new Ticket[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(fareId);
        dest.writeLong(tagId);
        dest.writeInt(units);
        // A null date is written as 0, the value the parcel constructor treats as absent.
        dest.writeLong(startDate == null ? 0 : startDate.getTime());
        dest.writeLong(expiryDate == null ? 0 : expiryDate.getTime());
        dest.writeLong(purchaseDate == null ? 0 : purchaseDate.getTime());
    }

    public long getId() {
        return id;
    }

    public long getFareId() {
        return fareId;
    }

    public long getTagId() {
        return tagId;
    }

    public int getUnits() {
        return units;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public Date getPurchaseDate() { return purchaseDate; }

    public boolean isValid() {
        // A ticket with no expiry date counts as valid. Otherwise the expiry must be strictly
        // after the current time.
        return expiryDate == null || expiryDate.getTime() > new Date().getTime();
    }

    public String getNameLocal() {
        return nameLocal;
    }

    public String getTagName() {
        return tagName;
    }

    public int getStatus() {
        return status;
    }

    // Установка id после помещения в Box.put
    public void setId(long id) {
        this.id = id;
    }

    /**
     * Установка даты покупки.
     */
    public void setPurchaseDate(Date purchaseDate) {
        this.purchaseDate = purchaseDate;
    }
}
