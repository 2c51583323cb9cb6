/*
 * A transit route as the map and the journey planner see it (BaseRoute and its subclasses implement
 * it), with the distance helpers the legs use: great-circle metres between two points, and a walking
 * time in seconds at one metre a second.
 */
package app.trip.leg;

import android.graphics.PointF;

import com.garratro.billet.commonlib.utils.Pair;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;
import java.util.Set;

public interface GeoUtils {

    /** Stop markers are centred on the stop; the info bubble stands on it. */
    PointF MARKER_ANCHOR = new PointF(0.5f, 0.5f);
    PointF BUBBLE_ANCHOR = new PointF(0.5f, 1.0f);

    String getName();

    long getId();

    int getColor();

    void setColor(int color);

    LatLngBounds getBounds();

    RouteHost getHost();

    /** Seconds between two buses of the route. */
    int getDefaultInterval();

    /** Metres a second. */
    float getSpeed();

    boolean isVisible();

    void setVisible(boolean value);

    /** Route points after a and before b, in travel order. */
    List<Stop2> getStopsBetween(Stop2 a, Stop2 b);

    void drawOnMap(GoogleMap map);

    void removeFromMap();

    /** The stops (points with a hub) of the route, grouped. */
    List<List<Stop2>> getTransferStopGroups();

    Long getStopTime(Stop2 stop);

    /** The next stop after this point and the metres to it; null when none follows. */
    Pair<Stop2, Float> nextTransferStop(Stop2 stop);

    Set<Stop2> getStopsByHubId(long stopId);

    /** The stops a trip still reaches, with the seconds until each. */
    List<Pair<Stop3, Integer>> getTripSchedule(Trip trip);

    /** Where a trip moves within the next seconds: points with the milliseconds to reach them. */
    List<Pair<Stop2, Long>> getMovementSteps(Trip trip, Stop2 curStop, float duration);

    /** The trips bound for a stop, with the seconds until they reach it, soonest first. */
    List<Pair<Trip, Integer>> getTripsForStop(Stop3 stop);

    /** The point of this route a trip has just passed, or null when it is not on the route. */
    Stop2 findTripStop(Trip trip);

    /** The hub of the next transfer stop after the given stop, or null when none follows. */
    default Long getTransferGroupId(Stop2 stop) {
        Pair<Stop2, Float> next = nextTransferStop(stop);
        return next == null || next.first == null ? null : next.first.getHubId();
    }

    static float distance(LatLng a, LatLng b) {
        double lat1 = Math.toRadians(a.latitude), lat2 = Math.toRadians(b.latitude);
        double dLat = lat2 - lat1, dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return (float) (2 * 6371000.0 * Math.asin(Math.min(1.0, Math.sqrt(h))));
    }

    static Float distanceBetween(LatLng a, LatLng b) {
        return distance(a, b);
    }

    static int walkingDuration(LatLng a, LatLng b) {
        return Math.round(distance(a, b));
    }
}
