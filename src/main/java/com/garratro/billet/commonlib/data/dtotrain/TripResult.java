/*
 * Builds one journey option from a TrainResult: start and end times, duration, currency and
 * starting price, plus one Trip per leg sorted by sequence number. parseTrips converts a batch of
 * results and silently drops those that fail to parse or that a caller predicate rejects. filter
 * then checks coach names and departure hours. After passengers are chosen, assignPersons attaches
 * tickets to the leg at selectedStepIndex. The class also keeps one locked journey and its tickets
 * in private SharedPreferences, with save, load and clear; load honours a stored expiry date.
 */
package com.garratro.billet.commonlib.data.dtotrain;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.core.util.Predicate;

import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.DateFormatter;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import currency.CurrencyFormat;

public class TripResult implements Parcelable {
    public final Date departureTime;
    public final Date arrivalTime;
    public final int durationMinutes;
    public final List<Trip> steps;

    public final double startingPrice;
    public final String currency;
    /**
     * Index into steps used by assignPersons. It is not parcelled, so a restored instance starts
     * at 0.
     */
    public int selectedStepIndex = 0;

    /**
     * One try block covers all header fields, so any failure, including building the currency
     * format, becomes a TripException carrying timeStart. The same currencyFormat is then passed
     * to every leg.
     */
    private TripResult(TrainResult r, String tz, boolean canReserve) throws TripException {

        CurrencyFormat currencyFormat;
        try {
            this.durationMinutes = r.duration;
            // A null or empty currency falls back to the currency code from the settings.
            this.currency = TextUtils.isEmpty(r.currency) ? SettingsManager.getInstance().getCurrencyCode() : r.currency;
            currencyFormat = CurrencyFormat.forCode(this.currency);
            this.startingPrice = currencyFormat.fromMinorUnits(r.startingPrice);
            this.departureTime = DateFormatter.parseIsoDateTime(r.timeStart);
            this.arrivalTime = DateFormatter.parseIsoDateTime(r.timeFinish);
        } catch (Exception e) {
            throw new TripException("Error trip parse  " + r.timeStart, e);
        }
        this.steps = new ArrayList<>();
        // A single failing leg aborts the whole result rather than being skipped.
        for (Step step : r.steps) {
            Trip trip;
            try {
                trip = Trip.create(step, tz, currencyFormat, canReserve);
            } catch (Trip.StepException e) {
                throw new TripException("Error creating trip.", e);
            }
            if (trip.coaches.size() == 0) {
                throw new TripException("Got no coaches in step", null);
            }
            this.steps.add(trip);
        }
        // Legs need not arrive in order. getFromStation and getToStation rely on this sort placing
        // the first leg at index 0.
        Collections.sort(this.steps, (a, b) -> compareSteps(a, b));
    }

    public static class TripException extends Exception {
        private TripException(String msg, Exception e) {
            super(msg, e);
        }
    }

    /**
     * Returns only results that built successfully, had at least one leg and passed the predicate.
     * It never throws TripException; it skips the failing result and continues with the next.
     */
    public static List<TripResult> parseTrips(List<TrainResult> rawTrips, Predicate<TripResult> beforeResult, String tz, boolean canReserve) {
        List<TripResult> trips = new ArrayList<>();
        for (TrainResult result : rawTrips) {
            TripResult trip;
            try {
                trip = new TripResult(result, tz, canReserve);
                // An empty r.steps list leaves no legs, and such a result is dropped just like a
                // parse error.
                if (trip.steps.size() == 0) {
                    throw new TripException("No steps parsed.", null);
                }
            } catch (TripException e) {
                continue;
            }
            // A null predicate accepts every result. The predicate always sees a fully built
            // result.
            if (beforeResult != null && !beforeResult.test(trip)) {
                continue;
            }
            trips.add(trip);
        }
        return trips;
    }

    /**
     * When immediate is false, only single-leg results can match. A null name set matches
     * everything. Otherwise every leg needs at least one coach whose name is in the set. Example:
     * two legs and the set {"A"}, where only the first leg has an "A" coach, gives cnt = 1 against
     * 2 legs, so false.
     */
    private boolean matchesCoachNames(Set<String> coachNames, boolean immediate) {
        if (!immediate && steps.size() > 1) {
            return false;
        }
        if (coachNames == null) {
            return true;
        }

        int cnt = 0;
        for (Trip step : steps) {
            for (TCoach coach : step.coaches) {
                if (coachNames.contains(coach.name)) {
                    cnt++;
                    break;
                }
            }
        }
        return cnt == steps.size();
    }

    /**
     * Uses the hour of day in the device's default time zone, because Calendar.getInstance uses
     * it. Both range ends are inclusive. Example: the pair (6, 12) matches a 12:45 departure
     * because h = 12. An empty set never matches.
     */
    private boolean matchesHours(Set<com.garratro.billet.commonlib.utils.Pair<Integer, Integer>> hours) {

        Calendar c = Calendar.getInstance();
        c.setTime(departureTime);


        for (com.garratro.billet.commonlib.utils.Pair<Integer, Integer> hour : hours) {
            int h = c.get(Calendar.HOUR_OF_DAY);
            if (h >= hour.first && h <= hour.second) {
                return true;
            }
        }
        return false;
    }

    private static int compareSteps(Trip a, Trip b) {
        return Integer.compare(a.sequenceNumber, b.sequenceNumber);
    }


    /**
     * Reads in writeToParcel order. selectedStepIndex is not read, so it keeps its default of 0.
     */
    protected TripResult(Parcel in) {
        long tmpDepartureTime = in.readLong();
        this.departureTime = tmpDepartureTime == 0 ? null : new Date(tmpDepartureTime);
        long tmpArrivalTime = in.readLong();
        this.arrivalTime = tmpArrivalTime == 0 ? null : new Date(tmpArrivalTime);
        this.durationMinutes = in.readInt();
        this.startingPrice = in.readDouble();
        this.currency = in.readString();
        this.steps = in.createTypedArrayList(Trip.CREATOR);
    }

    public static final Creator<TripResult> CREATOR = new Creator<TripResult>() {
        @Override
        public TripResult createFromParcel(Parcel in) {
            return new TripResult(in);
        }

        @Override
        public TripResult[] newArray(int size) {
            return new TripResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.departureTime != null ? this.departureTime.getTime() : 0L);
        dest.writeLong(this.arrivalTime != null ? this.arrivalTime.getTime() : 0L);
        dest.writeInt(this.durationMinutes);
        dest.writeDouble(this.startingPrice);
        dest.writeString(this.currency);
        dest.writeTypedList(this.steps);
    }

    /**
     * One private preferences file holds a single locked journey under these three keys. Each save
     * overwrites the previous one.
     */
    private static final String LOCKED_TICKET_PREFERENCE_NAME = "locked_tickets";
    private static final String LOCKED_TICKET_DATE_KEY = "DATE";
    private static final String LOCKED_TICKET_IDS_KEY = "TICKETS";
    private static final String LOCKED_TICKET_TRIP_KEY = "TRIP";

    /**
     * Returns null when no date is stored, when the date does not parse, or when the lock has
     * expired. Otherwise it rebuilds the stored journey and ticket list.
     */
    public static com.garratro.billet.commonlib.utils.Pair<TripResult, ArrayList<LockedTicket>> loadLockedTickets(Context applicationContext) {
        SharedPreferences sp = applicationContext.getSharedPreferences(LOCKED_TICKET_PREFERENCE_NAME, Context.MODE_PRIVATE);
        String dateStr = sp.getString(LOCKED_TICKET_DATE_KEY, "");
        if (TextUtils.isEmpty(dateStr)) {
            return null;
        }
        try {
            // The lock is treated as expired one minute before its expiry date
            long d = DateFormatter.parseIsoDateTime(dateStr).getTime() - 60 * 1000;
            // Example: with an expiry of 10:05:00, d is 10:04:00, so at 10:04:30 d < now and the
            // result is null.
            long now = new Date().getTime();
            if (d < now) {
                return null;
            }
        } catch (ParseException e) {
            return null;
        }

        final Gson mapper = new Gson();

        // The trip and tickets are read only after the date check passes.
        final TripResult trip = mapper.fromJson(sp.getString(LOCKED_TICKET_TRIP_KEY, ""), TripResult.class);

        // The anonymous subclass captures the generic List<LockedTicket> type, so the mapper can
        // build a typed list.
        final Type type = new TypeToken<List<LockedTicket>>() {
        }.getType();


        final List<LockedTicket> tickets = mapper.fromJson(sp.getString(LOCKED_TICKET_IDS_KEY, ""), type);


        return com.garratro.billet.commonlib.utils.Pair.of(trip, new ArrayList<>(tickets));
    }

    /**
     * Takes the expiry from the first ticket, so tickets must not be empty. A null expiry stores
     * the current time, which loadLockedTickets then already treats as expired. Each key goes
     * through its own apply, so the three writes are separate asynchronous commits.
     */
    public static void saveLockedTickets(Context applicationContext, TripResult trip, List<LockedTicket> tickets) {

        final SharedPreferences sp = applicationContext.getSharedPreferences(LOCKED_TICKET_PREFERENCE_NAME, Context.MODE_PRIVATE);
        Date date = tickets.get(0).getExpireDate();
        String dateStr = DateFormatter.formatIsoDateTimeWithZone(date == null ? new Date() : date);
        final Gson mapper = new Gson();

        sp.edit().putString(LOCKED_TICKET_DATE_KEY, dateStr).apply();
        sp.edit().putString(LOCKED_TICKET_IDS_KEY, mapper.toJson(tickets)).apply();
        sp.edit().putString(LOCKED_TICKET_TRIP_KEY, mapper.toJson(trip)).apply();
    }

    /**
     * Blanks only the date. The trip and tickets stay stored, but loadLockedTickets returns null
     * because the date is empty.
     */
    public static void clearLockedDate(Context context) {
        final SharedPreferences sp = context.getSharedPreferences(LOCKED_TICKET_PREFERENCE_NAME, Context.MODE_PRIVATE);
        sp.edit().putString(LOCKED_TICKET_DATE_KEY, "").apply();
    }

    /**
     * Continues numbering after this result's last leg. Example: if the last leg is 2, two
     * appended legs become 3 and 4. The appended Trip objects are shared with the source result,
     * so their new numbers show there too. this.steps must not be empty.
     */
    public void appendSteps(TripResult trip) {
        int seq = this.steps.get(this.steps.size() - 1).sequenceNumber;
        for (Trip step : trip.getStepsCopy()) {
            step.sequenceNumber = ++seq;
            this.steps.add(step);
        }
    }

    /**
     * A new list holding the same Trip objects, not copies of them.
     */
    public List<Trip> getStepsCopy() {
        return new ArrayList<>(steps);
    }

    /**
     * Replaces any earlier ticket list on the selected leg. Each ticket takes its coach from the
     * person and its trainId from that leg.
     */
    public void assignPersons(List<TrainPerson> persons, boolean isBooked) {
        Trip trip = steps.get(selectedStepIndex);
        trip.tickets = new ArrayList<>();
        for (TrainPerson person : persons) {
            final PersonTicket ticket = new PersonTicket();
            ticket.isBooked = isBooked;
            ticket.person = person;
            ticket.coach = person.coach;
            ticket.trainId = trip.trainId;
            if (person.seat.type == TSeat.Type.STANDING) {
                // Standing passengers get the coach's first seat marked as standing
                ticket.seat = ticket.coach.seats.get(0);
                // The standing flag is set on the coach's own seat object, so it shows wherever
                // that seat is referenced. The coach needs at least one seat.
                ticket.seat.standing = true;
            } else {
                ticket.seat = person.seat;
            }
            trip.tickets.add(ticket);
        }
    }

    /**
     * The first leg's departure station. Like getToStation, it requires at least one leg.
     */
    public StationRef getFromStation() {
        return steps.get(0).fromStation;
    }

    public StationRef getToStation() {
        return steps.get(steps.size() - 1).toStation;
    }

    /**
     * Formats each time in the zone of its end station, looked up by station code.
     */
    public String getDepartureTimeText() {
        return DateFormatter.formatDateInZone(departureTime, Station.getStationZone(getFromStation().getCode()));
    }

    public String getArrivalTimeText() {
        return DateFormatter.formatDateInZone(arrivalTime, Station.getStationZone(getToStation().getCode()));
    }

    /**
     * Returns a list with either no entries or just this result. The coach check runs before the
     * hour check.
     */
    public List<TripResult> filter(Set<String> coachNames, Set<com.garratro.billet.commonlib.utils.Pair<Integer, Integer>> hours, boolean immediate) {
        List<TripResult> res = new ArrayList<>();
        if (!this.matchesCoachNames(coachNames, immediate)) {
            return res;
        }

        if (!this.matchesHours(hours)) {
            return res;
        }

        res.add(this);
        return res;
    }

    /**
     * Only legs whose coaches are all NORMAL take part, and null means no such leg. Example: legs
     * with 5 (all normal), 3 (has an unseated coach) and 7 (all normal) give 5.
     */
    public Integer getMinAvailableSeats() {
        Integer min = null;
        for (Trip trip : steps) {
            if (trip.isAllNormal()) {
                if (min == null || min > trip.availableSeats) {
                    min = trip.availableSeats;
                }
            }
        }
        return min;
    }
}
