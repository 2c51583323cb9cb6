/*
 * One stop of one route (a point of the route's stop sequence): its route, its place, the next stop
 * of the route with the distance to it, and the station (Stop3) it belongs to.
 */
package app.trip.leg;

import com.garratro.billet.commonlib.utils.Pair;
import com.google.android.gms.maps.model.LatLng;

public interface Stop2 {

    GeoUtils getRoute();

    LatLng getPosition();

    default LatLng getLatLng() {
        return getPosition();
    }

    /** Order on the route. */
    int getSequence();

    /** The next stop of the route and the metres to it; null at the end of the route. */
    Pair<Stop2, Float> getNext();
}
