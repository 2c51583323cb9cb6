/*
 * What a vehicle has ahead (BusMarker.getStopInfo, from its route's getTripSchedule): the stops it
 * still reaches, each with the seconds until it gets there. The bus schedule list
 * (ScheduleAdapter) reads the stops and a (stop name, minutes) text pair for each row.
 */
package app.trip.leg;

import android.content.Context;

import com.garratro.billet.commonlib.utils.Pair;
import com.garratro.billet.commonlib.utils.StringPair;
import com.saptco.android.afct.R;

import java.util.ArrayList;
import java.util.List;

public class StopInfo {

    private final Trip trip;
    private final List<Pair<Stop3, Integer>> stops;

    public StopInfo(Trip trip, List<Pair<Stop3, Integer>> stops) {
        this.trip = trip;
        this.stops = stops;
    }

    /** The route the vehicle runs on. */
    public GeoUtils getRoute() {
        return trip.getRoute();
    }

    public List<Stop3> getStops() {
        List<Stop3> result = new ArrayList<>();
        for (Pair<Stop3, Integer> stop : stops) {
            result.add(stop.first);
        }
        return result;
    }

    public Stop3 getStop(int position) {
        return stops.get(position).first;
    }

    /** The seconds until the vehicle gets to the stop at the position. */
    public int getSecondsAt(int position) {
        return stops.get(position).second;
    }

    /** The stop's name in the language and the whole minutes until the vehicle gets there. */
    public StringPair getStopLabel(Context context, int position, String lang) {
        Pair<Stop3, Integer> stop = stops.get(position);
        return new StringPair(stop.first.getLocalizedName(lang),
                context.getString(R.string.munites_number_template, stop.second / 60));
    }
}
