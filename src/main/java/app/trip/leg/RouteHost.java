/*
 * Holds the routes and stations that the map screens and the journey planner work on, and which
 * routes are shown.
 */
package app.trip.leg;

import java.util.List;

public interface RouteHost {

    List<Stop3> getStations();

    boolean isRouteVisible(long routeId);

    void showRoute(long routeId);

    void hideRoute(long routeId);
}
