/*
 * A station: a place where one or more routes stop (StopMarker implements it). Its route stops
 * (Stop2) are the graph's vertices in RouteFinder. fromLocation makes a bare place with a name and no
 * routes, where a walk starts.
 */
package app.trip.leg;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;
import java.util.Collections;

public interface Stop3 {

    long getId();

    LatLng getPosition();

    default LatLng getLatLng() {
        return getPosition();
    }

    String getName(String lang);

    Collection<Stop2> getRouteStops();

    /** Puts the station's marker on the map. */
    void showOnMap(GoogleMap map);

    /** Takes off what showOnMap put on the map. */
    void reset();

    static Stop3 fromLocation(LatLng position, String name) {
        return new Stop3() {
            @Override
            public long getId() {
                return 0L;
            }

            @Override
            public LatLng getPosition() {
                return position;
            }

            @Override
            public String getName(String lang) {
                return name;
            }

            @Override
            public Collection<Stop2> getRouteStops() {
                return Collections.emptyList();
            }

            @Override
            public void showOnMap(GoogleMap map) {
            }

            @Override
            public void reset() {
            }
        };
    }
}
