/*
 * Turns one leg of a train search result (a Step) into a Parcelable object. The object holds the
 * leg's filtered and sorted coaches, together with its dates, stations and train identifiers.
 * Callers build it through create, which runs the private constructor and then rejects a leg left
 * with no coaches. Parse failures surface as StepException. After construction only two fields
 * change: TripResult renumbers sequenceNumber when joining legs, and TripResult.assignPersons
 * fills tickets. writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.garratro.billet.commonlib.data.dtotrain;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.data.dto.ExternalParameter;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import currency.CurrencyFormat;

public class Trip implements Parcelable {
    /**
     * Null only after unparcelling a stored 0. A constructed Trip always has both dates, or
     * construction throws.
     */
    public final Date departureDate;
    public final Date arrivalDate;
    /**
     * Position of this leg within a journey. TripResult sorts its legs by it, and appendSteps
     * overwrites it.
     */
    public int sequenceNumber;
    public final List<TCoach> coaches;
    public final String zoneId;
    public final StationRef fromStation;
    public final StationRef toStation;
    public final String trainName;
    public final String trainId;
    public final String workOrderId;
    public final List<String> stationNames;
    public final int availableSeats;

    /**
     * Stays null until TripResult.assignPersons fills it. It can also come back null from a
     * parcel.
     */
    public List<PersonTicket> tickets = null;

    /**
     * Builds the coach list first, then parses the dates. The coach list can end up empty here;
     * create is what rejects that case.
     */
    private Trip(Step step, String tz, CurrencyFormat fmt, boolean canReserve) throws StepException {
        this.coaches = new ArrayList<>();
        for (final ServicePoint servicePoint : step.train.servicePoints) {
            // The extReserve flag overrides the seated flag for every coach of the step. A coach
            // is UNSEATED only when the step is not extReserve and the service point is not
            // seated.
            TCoach.CoachType coachType = step.extReserve ? TCoach.CoachType.EXT_RESERVE : servicePoint.isSeated() ? TCoach.CoachType.NORMAL : TCoach.CoachType.UNSEATED;
            // Unseated coaches are dropped entirely unless canReserve is set. NORMAL and
            // EXT_RESERVE coaches always go on to conversion.
            if (coachType != TCoach.CoachType.UNSEATED || canReserve) {
                try {

                    final TCoach coach = TCoach.fromServicePoint(servicePoint, tz, fmt, coachType);
                    // Coaches without free seats are skipped, except unseated ones
                    if (coach.getFreeSeats() > 0 || coach.type == TCoach.CoachType.UNSEATED) {
                        this.coaches.add(coach);
                    }
                } catch (TCoach.CoachException e) {
                    // A coach that fails to convert is logged and dropped, so one bad service
                    // point does not fail the whole leg.
                    AuditEvent.log("log", e.getMessage());
                }
            }
        }

        Collections.sort(this.coaches, (a, b) -> compareCoaches(a, b));
        this.sequenceNumber = step.sequenceNumber;
        try {
            this.departureDate = DateFormatter.parseIsoDateTime(step.fromDate);
        } catch (ParseException e) {
            throw new StepException("Error parsing fromDate in train id: " + step.train.id, e);
        }
        try {
            this.arrivalDate = DateFormatter.parseIsoDateTime(step.finishDate);
        } catch (ParseException e) {
            throw new StepException("Error parsing finishDate in train id: " + step.train.id, e);
        }

        // zoneId comes from fmt.getCurrencyCode(), not from tz. The tz argument only reaches the two StationRef
        // objects.
        this.zoneId = fmt.getCurrencyCode();
        this.fromStation = new StationRef(tz, step.from);
        this.toStation = new StationRef(tz, step.to);
        this.trainName = step.train.name;
        this.trainId = step.train.id;
        this.workOrderId = step.workOrderId;
        this.stationNames = step.getStepStations();
        this.availableSeats = step.availableSeats;
    }

    // Orders coaches by the digits of their number, falling back to plain string order
    private static int compareCoaches(TCoach a, TCoach b) {
        // Example: "2" and "10" compare as 2 and 10, so "2" sorts first, whereas string order
        // would put "10" first. Any exception while extracting or parsing either number falls back
        // to plain string comparison.
        try {
            int a1 = Integer.parseInt(ViewUtils.extractDigits(a.number));
            int a2 = Integer.parseInt(ViewUtils.extractDigits(b.number));
            return Integer.compare(a1, a2);
        } catch (Exception ignore) {
        }
        return a.number.compareTo(b.number);
    }

    /**
     * The only public way to build a Trip from a Step. Example: a leg whose coaches are all full
     * NORMAL coaches keeps none of them, and create throws StepException.
     */
    public static Trip create(Step step, String tz, CurrencyFormat fmt, boolean canReserve) throws StepException {
        Trip trip = new Trip(step, tz, fmt, canReserve);
        if (trip.coaches.size() == 0) {
            throw new StepException("No coaches in step train id:" + step.train.id, null);
        }
        return trip;
    }

    /**
     * The constructor is private, so only Trip throws this exception. The cause is null when the
     * error is an empty coach list.
     */
    public static class StepException extends Exception {
        private StepException(String msg, Exception e) {
            super(msg, e);
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A stored timestamp of 0 becomes
     * a null date.
     */
    protected Trip(Parcel in) {
        long tmpDepartureDate = in.readLong();
        this.departureDate = tmpDepartureDate == 0 ? null : new Date(tmpDepartureDate);
        long tmpArrivalDate = in.readLong();
        this.arrivalDate = tmpArrivalDate == 0 ? null : new Date(tmpArrivalDate);
        this.sequenceNumber = in.readInt();
        this.coaches = in.createTypedArrayList(TCoach.CREATOR);
        this.zoneId = in.readString();
        this.fromStation = in.readParcelable(StationRef.class.getClassLoader());
        this.toStation = in.readParcelable(StationRef.class.getClassLoader());
        this.trainName = in.readString();
        this.trainId = in.readString();
        this.workOrderId = in.readString();
        this.stationNames = new ArrayList<>();
        in.readStringList(this.stationNames);
        // A list written as null comes back as null here, so tickets may stay unset after
        // restoring.
        this.tickets = in.createTypedArrayList(PersonTicket.CREATOR);
        availableSeats = in.readInt();
    }

    public static final Creator<Trip> CREATOR = new Creator<Trip>() {
        @Override
        public Trip createFromParcel(Parcel in) {
            return new Trip(in);
        }

        @Override
        public Trip[] newArray(int size) {
            return new Trip[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes null dates as 0, which the Parcel constructor turns back into null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.departureDate != null ? this.departureDate.getTime() : 0L);
        dest.writeLong(this.arrivalDate != null ? this.arrivalDate.getTime() : 0L);
        dest.writeInt(this.sequenceNumber);
        dest.writeTypedList(this.coaches);
        dest.writeString(this.zoneId);
        dest.writeParcelable(this.fromStation, flags);
        dest.writeParcelable(this.toStation, flags);
        dest.writeString(this.trainName);
        dest.writeString(this.trainId);
        dest.writeString(this.workOrderId);
        dest.writeStringList(this.stationNames);
        dest.writeTypedList(tickets);
        dest.writeInt(this.availableSeats);
    }

    public String getZoneId() {
        return zoneId;
    }

    /**
     * Keyed by coach name. When two coaches share a name, the later one in sorted order overwrites
     * the earlier price.
     */
    public Map<String, Double> getCoachPrices() {
        Map<String, Double> prices = new HashMap<>();
        for (final TCoach coach : coaches) {
            prices.put(coach.name, coach.price);
        }
        return prices;
    }

    /**
     * Null or empty names are skipped, and duplicate names collapse into one entry.
     */
    public Set<String> getCoachNames() {
        Set<String> names = new HashSet<>();
        for (final TCoach coach : coaches) {
            if (!TextUtils.isEmpty(coach.name)) {
                names.add(coach.name);
            }
        }
        return names;
    }

    public List<TCoach> getNormalCoaches() {
        List<TCoach> list = new ArrayList<>();
        for (TCoach coach : coaches) {
            if (TCoach.CoachType.NORMAL == coach.type) {
                list.add(coach);
            }
        }
        return list;
    }

    /**
     * True only when every coach is NORMAL and ExternalParameter.isOnlyAutoSeats() is false. With
     * no coaches both counts are 0, so only the parameter decides.
     */
    public boolean isNormalOnly() {
        return coaches.size() == getNormalCoaches().size() && !ExternalParameter.isOnlyAutoSeats();
    }

    /**
     * Returns true for an empty coach list. Unlike isNormalOnly, it ignores the external
     * parameter.
     */
    public boolean isAllNormal() {
        for (TCoach coach : coaches) {
            if (TCoach.CoachType.NORMAL != coach.type) {
                return false;
            }
        }
        return true;
    }

    /**
     * Formats in the zone looked up from the departure station's code, not in zoneId.
     */
    public String getDepartureTimeText() {
        return DateFormatter.formatDateInZone(departureDate, Station.getStationZone(fromStation.getCode()));
    }

    public String getArrivalTimeText() {
        return DateFormatter.formatDateInZone(arrivalDate, Station.getStationZone(toStation.getCode()));
    }

    /**
     * Sums free seats over coaches whose count is known, and flags any coach whose count is
     * unknown. Example: coaches with 3 free, unknown and 5 free give (true, 8).
     */
    public com.garratro.billet.commonlib.utils.Pair<Boolean, Integer> getSeatCounts() {
        boolean hasUnknown = false;
        int free = 0;
        for (final TCoach coach : coaches) {
            if (coach.isSeatCountKnown()) {
                free += coach.getFreeSeats();
            } else {
                hasUnknown = true;
            }
        }
        return com.garratro.billet.commonlib.utils.Pair.of(hasUnknown, free);
    }
}
