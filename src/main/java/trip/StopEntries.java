/*
 * A stop's schedule, as StopMarker.getSortedEntries gathers it from its lines: pairs of (trip,
 * seconds until it reaches the stop), soonest first. The schedule lists (StopScheduleAdapter,
 * BusStopAdapter) read the trips and a (bus name, minutes) text pair for each row.
 */
package trip;

import android.content.Context;

import com.garratro.billet.commonlib.utils.Pair;
import com.garratro.billet.commonlib.utils.StringPair;
import com.saptco.android.afct.R;

import java.util.ArrayList;
import java.util.List;

import app.trip.leg.Stop3;
import app.trip.leg.Trip;

public class StopEntries {

    private final Stop3 stop;
    private final List<Pair> entries;

    public StopEntries(Stop3 stop, List<Pair> entries) {
        this.stop = stop;
        this.entries = entries;
    }

    public List<Trip> getTrips() {
        List<Trip> trips = new ArrayList<>();
        for (Pair entry : entries) {
            trips.add((Trip) entry.first);
        }
        return trips;
    }

    public Trip getTripAt(int position) {
        return (Trip) entries.get(position).first;
    }

    /** The seconds until the trip at the position reaches the stop. */
    public int getSecondsAt(int position) {
        return (Integer) entries.get(position).second;
    }

    /** The bus name and the whole minutes until it reaches the stop. */
    public StringPair formatTrip(Context context, int position, String lang) {
        int seconds = (Integer) entries.get(position).second;
        return new StringPair(getTripAt(position).getName(),
                context.getString(R.string.munites_number_template, seconds / 60));
    }
}
