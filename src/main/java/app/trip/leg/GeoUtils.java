/*
 * A transit route as the map and the journey planner see it (BaseRoute and its subclasses implement
 * it), with the distance helpers the legs use: great-circle metres between two points, and a walking
 * time in seconds at one metre a second.
 */
package app.trip.leg;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;

public interface GeoUtils {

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

    /** Route stops after a, up to and including b, in travel order. */
    List<Stop2> getStopsBetween(Stop2 a, Stop2 b);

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
