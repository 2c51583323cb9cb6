/*
 * Pairs a trip stop with a route stop as a lookup key. Two keys are equal when their stop ids and
 * route stops match, and the hash comes from the stop id alone, so equal keys always hash alike.
 */
package app.trip.leg;

class StopRouteKey {

    final Stop3 stop;
    final Stop2 route;

    StopRouteKey(Stop3 stop, Stop2 route) {
        this.stop = stop;
        this.route = route;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof StopRouteKey) {
            StopRouteKey other = ((StopRouteKey) o);
            return other.stop.getId() == stop.getId() && other.route.equals(route);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return (int) (stop.getId()^(stop.getId()>>>32));
    }

    @Override
    public String toString() {
        return route.getRoute().getName() + " - " + stop.getLocalizedName("en");
    }
}
