/*
 * The transit network of the map screens and the journey planner, one per app: the city's routes
 * (PolylineRoute, from the server's services), the stops they share (StopMarker, one per server
 * stop, holding every route point at it) and the vehicles on them (BusMarker, from the server's
 * devices). loadRoutes replaces the network; loadBuses refreshes the vehicles, matches each to the
 * route the server names for it and sets it moving for the next poll period. It also keeps which
 * routes are shown and the zoom factor the markers are drawn at.
 */
package app.trip.leg;

import android.content.Context;

import com.garratro.billet.commonlib.data.common.RouteRaw;
import com.garratro.billet.commonlib.data.common.TransportItem;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.route.BusMarker;
import app.route.PolylineRoute;
import app.route.StopMarker;

public class RouteHost {

    /** Seconds between two bus polls; a bus is moved along its route for this long. */
    public static final int BUS_PERIOD = 5;

    public interface BusLoadListener {
        Context getHostContext();

        void onRoutesLoaded(RouteHost host, String error);
    }

    public interface BusDataListener {
        Context getHostContext();

        void onBusesLoaded(RouteHost host, Set<Trip> trips, String error);
    }

    private static RouteHost instance;

    private final List<GeoUtils> routes = new ArrayList<>();
    private final Map<Long, Stop3> stops = new LinkedHashMap<>();
    private final Map<Long, Trip> trips = new LinkedHashMap<>();
    private final Set<Long> visibleRoutes = new HashSet<>();

    public static synchronized RouteHost getInstance() {
        if (instance == null) {
            instance = new RouteHost();
        }
        return instance;
    }

    public void loadRoutes(Long cityId, BusLoadListener listener) {
        RetrofitClient.getInstance().getRoutes(cityId, (result, error) -> {
            if (error != null || result == null) {
                listener.onRoutesLoaded(this, error != null ? error.getMessage() : "");
                return;
            }
            setRoutes(result.content);
            listener.onRoutesLoaded(this, null);
        });
    }

    public void loadBuses(Long cityId, BusDataListener listener) {
        RetrofitClient.getInstance().getTransportItems(cityId, (result, error) -> {
            if (error != null || result == null) {
                listener.onBusesLoaded(this, null, error != null ? error.getMessage() : "");
                return;
            }
            listener.onBusesLoaded(this, updateTrips(result.content), null);
        });
    }

    /** Builds the routes, then one stop per server stop that some route point lies at. */
    public void setRoutes(List<RouteRaw> raws) {
        for (Stop3 stop : stops.values()) {
            stop.removeMarkers();
        }
        for (Trip trip : trips.values()) {
            trip.removeMarkers();
        }
        for (GeoUtils route : routes) {
            route.removeFromMap();
        }
        routes.clear();
        stops.clear();
        trips.clear();

        Map<Long, RouteRaw.RouteStop> rawStops = new LinkedHashMap<>();
        if (raws != null) {
            for (RouteRaw raw : raws) {
                if (raw.getValidPoints().isEmpty()) continue;
                routes.add(new PolylineRoute(this, raw));
                if (raw.stops != null) {
                    for (RouteRaw.RouteStop s : raw.stops) {
                        if (s.latlon != null && s.latlon.isValid()) rawStops.put(s.id, s);
                    }
                }
            }
        }
        for (RouteRaw.RouteStop raw : rawStops.values()) {
            Set<Stop2> points = new LinkedHashSet<>();
            for (GeoUtils route : routes) {
                points.addAll(route.getStopsByHubId(raw.id));
            }
            if (!points.isEmpty()) {
                stops.put(raw.id, new StopMarker(points, raw));
            }
        }
    }

    /**
     * Known vehicles get their new segment, new ones are matched to the route (service) the server
     * names for them; each is then moved along its route (or straight on when it is off its line).
     */
    private Set<Trip> updateTrips(List<TransportItem> items) {
        Set<Trip> updated = new LinkedHashSet<>();
        if (items == null) return updated;
        for (TransportItem item : items) {
            if (item.latlon1 == null || item.latlon2 == null || !item.latlon1.isValid() || !item.latlon2.isValid()) continue;
            Trip trip = trips.get(item.id);
            if (trip != null) {
                trip.setSegment(item.latlon1.getLatLng(), item.latlon2.getLatLng());
            } else {
                for (GeoUtils route : routes) {
                    if (route.getId() == item.serviceId) {
                        trip = new BusMarker(route, item);
                        break;
                    }
                }
                if (trip == null) continue;
                trips.put(item.id, trip);
            }
            Stop2 stop = trip.getRoute().findTripStop(trip);
            if (stop != null) {
                trip.moveAlongStops(stop, trip.getRoute().getMovementSteps(trip, stop, BUS_PERIOD));
            } else {
                trip.startMoving(Math.round(trip.getRoute().getSpeed()), BUS_PERIOD);
            }
            updated.add(trip);
        }
        return updated;
    }

    public List<GeoUtils> getRoutes() {
        return new ArrayList<>(routes);
    }

    public List<Stop3> getStops() {
        return new ArrayList<>(stops.values());
    }

    public List<Trip> getTrips() {
        return new ArrayList<>(trips.values());
    }

    /** The stops a route calls at. */
    public Set<Stop3> getRouteStops(GeoUtils route) {
        Set<Stop3> result = new LinkedHashSet<>();
        for (Stop3 stop : stops.values()) {
            if (stop.getLines().contains(route)) result.add(stop);
        }
        return result;
    }

    public Stop3 findHub(Long hubId) {
        return hubId == null ? null : stops.get(hubId);
    }

    public boolean isRouteVisible(long routeId) {
        return visibleRoutes.contains(routeId);
    }

    public void showRoute(long routeId) {
        visibleRoutes.add(routeId);
    }

    public void hideRoute(long routeId) {
        visibleRoutes.remove(routeId);
    }

    public void setZoomFactor(float factor) {
        for (Stop3 stop : stops.values()) {
            stop.setScale(factor);
        }
        for (Trip trip : trips.values()) {
            trip.setScale(factor);
        }
    }

    /** Puts the markers of the given stops on the map. */
    public void drawMarkers(List<Stop3> list, GoogleMap map) {
        for (Stop3 stop : list) {
            stop.addToMap(map);
        }
    }

    /** Takes the markers of the given stops off the map. */
    public void clearMarkers(List<Stop3> list, GoogleMap map) {
        for (Stop3 stop : list) {
            stop.removeMarkers();
        }
    }
}
