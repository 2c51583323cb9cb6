/*
 * A seat of a train coach as the seat screens offer it: its number, kind, position and size on
 * the coach picture (pixels), whether it is free, its price in major units and the number of the
 * coach it belongs to. An EMPTY seat stands for "no seat chosen"; a STANDING seat for a standing
 * place. standing is set on a real seat that is booked as a standing place. Two seats are equal
 * when kind, number and coach number match, so a seat copied through a parcel still matches.
 * Kept in Gson form too (TripResult's locked journey).
 */
package com.garratro.billet.commonlib.data.dtotrain;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class TSeat implements Parcelable {

    public enum Type {
        NORMAL,
        STANDING,
        EMPTY
    }

    public String id;
    public String number;
    public Type type = Type.NORMAL;
    public int x;
    public int y;
    public int width;
    public int height;
    public boolean free;
    public double price;
    public boolean standing;
    public String coachNumber;

    public TSeat() {
    }

    /**
     * An EMPTY seat, the "no seat chosen" choice, shown with the given text as its number.
     */
    public static TSeat createEmpty(String number) {
        TSeat seat = new TSeat();
        seat.type = Type.EMPTY;
        seat.number = number;
        return seat;
    }

    public static TSeat create(String number) {
        return createEmpty(number);
    }

    public static TSeat of(String number) {
        return createEmpty(number);
    }

    /**
     * The seat's area on the coach picture.
     */
    public Rect getRect() {
        return new Rect(x, y, x + width, y + height);
    }

    public boolean contains(int px, int py) {
        return getRect().contains(px, py);
    }

    protected TSeat(Parcel in) {
        id = in.readString();
        number = in.readString();
        type = Type.values()[in.readInt()];
        x = in.readInt();
        y = in.readInt();
        width = in.readInt();
        height = in.readInt();
        free = in.readInt() == 1;
        price = in.readDouble();
        standing = in.readInt() == 1;
        coachNumber = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(number);
        dest.writeInt(type.ordinal());
        dest.writeInt(x);
        dest.writeInt(y);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(free ? 1 : 0);
        dest.writeDouble(price);
        dest.writeInt(standing ? 1 : 0);
        dest.writeString(coachNumber);
    }

    public static final Creator<TSeat> CREATOR = new Creator<TSeat>() {
        @Override
        public TSeat createFromParcel(Parcel in) {
            return new TSeat(in);
        }

        @Override
        public TSeat[] newArray(int size) {
            return new TSeat[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TSeat)) {
            return false;
        }
        TSeat other = (TSeat) o;
        return type == other.type
                && Objects.equals(number, other.number)
                && Objects.equals(coachNumber, other.coachNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, number, coachNumber);
    }
}
