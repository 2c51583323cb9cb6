/*
 * A coach of one train leg as the seat screens use it, built from the search reply's ServicePoint:
 * number, names and class, kind (CoachType), price per place in major units with its currency
 * code, the free-place count (null when unknown) and the seats laid out on the coach picture.
 * A NORMAL coach lists its seat places; the other kinds book "any place" and hold a single seat
 * with no number, which the screens take as the coach's first seat. The picture puts each place at
 * its plan cell, one cell being a 64 dp seat tile, below a title band of two cells.
 * Kept in Gson form too (TripResult's locked journey).
 */
package com.garratro.billet.commonlib.data.dtotrain;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import currency.CurrencyFormat;

public class TCoach implements Parcelable {

    public enum CoachType {
        NORMAL,
        UNSEATED,
        EXT_RESERVE
    }

    private static final int TILE_DP = 64;
    private static final int TITLE_CELLS = 2;
    private static final int MIN_WIDTH_CELLS = 4;

    public String id;
    public String number;
    public String name;
    public String coachClass;
    public String className;
    public CoachType type;
    public double price;
    public String currency;
    public Integer freeSeatCount;
    public int width;
    public int height;
    public List<TSeat> seats = new ArrayList<>();

    public TCoach() {
    }

    public static class CoachException extends Exception {
        public CoachException(String msg) {
            super(msg);
        }
    }

    /**
     * tz is the zone the search ran in; coach data does not depend on it. Fails when the service
     * point has no number, or when a NORMAL coach comes without seat places.
     */
    public static TCoach fromServicePoint(ServicePoint sp, String tz, CurrencyFormat fmt, CoachType type) throws CoachException {
        if (sp == null || sp.number == null) {
            throw new CoachException("Coach without number");
        }
        TCoach coach = new TCoach();
        coach.id = sp.id;
        coach.number = sp.number;
        coach.name = sp.name;
        coach.coachClass = sp.coachClass;
        coach.className = sp.className;
        coach.type = type;
        coach.currency = fmt.getCurrencyCode();
        coach.price = fmt.fromMinorUnits(sp.price);

        int cell = Math.round(TILE_DP * Resources.getSystem().getDisplayMetrics().density);
        int maxX = MIN_WIDTH_CELLS - 1;
        int maxY = -1;
        int free = 0;
        if (type == CoachType.NORMAL) {
            if (sp.places == null || sp.places.isEmpty()) {
                throw new CoachException("No places in coach " + sp.number);
            }
            for (ServicePoint.PlaceInfo place : sp.places) {
                TSeat seat = new TSeat();
                seat.id = place.id;
                seat.number = place.number;
                seat.type = TSeat.Type.NORMAL;
                seat.x = place.x * cell;
                seat.y = (place.y + TITLE_CELLS) * cell;
                seat.width = cell;
                seat.height = cell;
                seat.free = place.free;
                seat.price = coach.price;
                seat.coachNumber = coach.number;
                coach.seats.add(seat);
                maxX = Math.max(maxX, place.x);
                maxY = Math.max(maxY, place.y);
                if (place.free) {
                    free++;
                }
            }
        } else {
            TSeat seat = new TSeat();
            seat.number = "";
            seat.type = TSeat.Type.NORMAL;
            seat.y = TITLE_CELLS * cell;
            seat.width = cell;
            seat.height = cell;
            seat.free = true;
            seat.price = coach.price;
            seat.coachNumber = coach.number;
            coach.seats.add(seat);
            maxY = 0;
        }
        coach.width = (maxX + 1) * cell;
        coach.height = (maxY + 1 + TITLE_CELLS) * cell;
        if (sp.freePlaces != null) {
            coach.freeSeatCount = sp.freePlaces;
        } else if (type == CoachType.NORMAL) {
            coach.freeSeatCount = free;
        }
        return coach;
    }

    public static TCoach create(ServicePoint sp, String tz, CurrencyFormat fmt, CoachType type) throws CoachException {
        return fromServicePoint(sp, tz, fmt, type);
    }

    public boolean isSeatCountKnown() {
        return freeSeatCount != null;
    }

    /**
     * Free places, 0 when unknown.
     */
    public int getFreeSeats() {
        return freeSeatCount == null ? 0 : freeSeatCount;
    }

    public int getSeatCount() {
        return getFreeSeats();
    }

    /**
     * Places of the seat plan that are taken.
     */
    public int getOccupiedSeats() {
        int n = 0;
        for (TSeat seat : seats) {
            if (seat.type == TSeat.Type.NORMAL && !seat.free) {
                n++;
            }
        }
        return n;
    }

    /**
     * Only NORMAL coaches let a passenger pick a seat.
     */
    public boolean isSeatSelectable() {
        return type == CoachType.NORMAL;
    }

    /**
     * A new list of the free seats, which callers may extend with their own choices.
     */
    public List<TSeat> getSeatList() {
        List<TSeat> list = new ArrayList<>();
        for (TSeat seat : seats) {
            if (seat.free) {
                list.add(seat);
            }
        }
        return list;
    }

    public List<TSeat> getSeats() {
        return getSeatList();
    }

    /**
     * The free seats person may take: those no other person of persons holds. The person's own
     * seat stays in, so choosing it again can release it.
     */
    public List<TSeat> getSeatsFor(List<TrainPerson> persons, TrainPerson person) {
        List<TSeat> list = getSeatList();
        for (TrainPerson other : persons) {
            if (other != person && other.seat != null) {
                list.remove(other.seat);
            }
        }
        return list;
    }

    /**
     * A standing place in this coach, at the coach's price.
     */
    public TSeat createStandingSeat(String number) {
        TSeat seat = new TSeat();
        seat.type = TSeat.Type.STANDING;
        seat.number = number;
        seat.free = true;
        seat.price = price;
        seat.coachNumber = this.number;
        return seat;
    }

    protected TCoach(Parcel in) {
        id = in.readString();
        number = in.readString();
        name = in.readString();
        coachClass = in.readString();
        className = in.readString();
        int t = in.readInt();
        type = t < 0 ? null : CoachType.values()[t];
        price = in.readDouble();
        currency = in.readString();
        freeSeatCount = in.readInt() == 1 ? in.readInt() : null;
        width = in.readInt();
        height = in.readInt();
        seats = in.createTypedArrayList(TSeat.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(number);
        dest.writeString(name);
        dest.writeString(coachClass);
        dest.writeString(className);
        dest.writeInt(type == null ? -1 : type.ordinal());
        dest.writeDouble(price);
        dest.writeString(currency);
        dest.writeInt(freeSeatCount == null ? 0 : 1);
        if (freeSeatCount != null) {
            dest.writeInt(freeSeatCount);
        }
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeTypedList(seats);
    }

    public static final Creator<TCoach> CREATOR = new Creator<TCoach>() {
        @Override
        public TCoach createFromParcel(Parcel in) {
            return new TCoach(in);
        }

        @Override
        public TCoach[] newArray(int size) {
            return new TCoach[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
