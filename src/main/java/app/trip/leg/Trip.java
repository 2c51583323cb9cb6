/*
 * A vehicle running on a route (BusMarker is the map's one): where it is, the segment its last two
 * reported positions span, the stop it stands at, how it moves along its route's points, its
 * markers and info window.
 */
package app.trip.leg;

import android.content.Context;

import com.garratro.billet.commonlib.utils.Pair;
import com.garratro.billet.commonlib.utils.StringPair;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public interface Trip {

    long getId();

    String getName();

    GeoUtils getRoute();

    /**
     * The direction (0 or 1) of the route point the trip is at or has just passed; a point the route
     * inserted between the server's has none, so the next stop's is taken. Null when unknown.
     */
    default Integer getDirection() {
        Stop2 stop = getStop() != null ? getStop() : getRoute().findTripStop(this);
        if (stop != null && stop.getDirection() == null && stop.getNext() != null) {
            stop = stop.getNext().first;
        }
        return stop == null ? null : stop.getDirection();
    }

    LatLng getPosition();

    /** Previous and current reported positions. */
    LatLng getOrigin();

    LatLng getDestination();

    void setSegment(LatLng origin, LatLng destination);

    /** A new segment came and the vehicle has not been set moving along it yet. */
    boolean isDirty();

    /** Glides to the origin, then on for timeLapsed seconds at speed metres a second. */
    void startMoving(int speed, int timeLapsed);

    /** Moves from stop along the route points, each reached after its milliseconds. */
    void moveAlongStops(Stop2 stop, List<Pair<Stop2, Long>> sequence);

    /** Seconds the vehicle stands at a stop. */
    int getDwellTime(Stop3 stop);

    /** The route point reached last; null while it moves off its route. */
    Stop2 getStop();

    boolean isAtStop();

    int getStopIndex();

    StopInfo getStopInfo();

    boolean hasMarkers();

    void addMarkers(GoogleMap map);

    void showInfo(Context ctx, GoogleMap map, String name, String info, List<StringPair> streets);

    void hideInfo();

    void setScale(float scale);

    void removeMarkers();
}
