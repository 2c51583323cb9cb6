/*
 * Builds a route whose track is cut into segments at service-trip stops that name this route among
 * their final routes. Queries then walk those segments for trip timing, stop lookup and map
 * drawing. The constructor collects those stop ids, then sorts and subdivides the whole route in
 * one pass before splitting it. A tail after the last split stop is joined to the head before the
 * first one, as on a loop. Every query steps through points by their segment index and index,
 * which are assigned at the end of the split.
 */
package app.route;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.common.RouteRaw;
import com.garratro.billet.commonlib.utils.Pair;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.google.android.gms.maps.model.LatLng;

import app.trip.leg.GeoUtils;
import app.trip.leg.RouteHost;
import app.trip.leg.Stop3;
import app.trip.leg.Stop2;
import app.trip.leg.Trip;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ServiceTripRoute extends BaseRoute {
    /**
     * Each list ends at a split stop; a boundary stop is the first point of the next list as well.
     */
    private final List<List<Stop2>> segments;
    /**
     * Built on the first addPolylines call and reused after clearPolylines, since the segments
     * never change.
     */
    private List<PolylineOptions> polylineOptions;
    /**
     * Non-null only while the lines are on the map.
     */
    private List<Polyline> polylines;


    public ServiceTripRoute(RouteHost host, RouteRaw route) {
        super(host, route);
        // Holds service-trip point ids, which are later matched against the stop ids of track
        // points.
        final var serviceTripStops = new HashSet<Long>();
        // finalRouteIds holds strings, so this route's id is compared in its string form.
        final var ourId = "" + this.id;
        for (final RouteRaw.RoutePoint stop : route.getValidPoints()) {
            if (stop.serviceTripPoint != null &&
                    stop.serviceTripPoint.params != null &&
                    stop.serviceTripPoint.params.finalRouteIds != null &&
                    stop.serviceTripPoint.params.finalRouteIds.contains(ourId)) {
                serviceTripStops.add(stop.serviceTripPoint.id);
            }
        }

        // Subdividing before the split numbers the orders across the whole route, so an order is a
        // position in the full track, not in a segment.
        segments = splitSegmentsByServiceTrip(subdividePoints(toRoutePoints(route.getValidPoints())), serviceTripStops);
    }

    /**
     * Walks forward from `from`, pairing each next point with the milliseconds of travel to it,
     * plus a dwell entry at points with a stop id. It ends when the seconds budget runs out.
     * Example: a 50 step at speed 10 gives 5000 ms.
     */
    @Override
    public List<Pair<Stop2, Long>> getMovementSteps(Trip t, Stop2 from, float seconds) {
        var result = new ArrayList<Pair<Stop2, Long>>();
        var segment = segments.get(from.getEdge());
        var p2 = nextPoint(from, segment);
        var p1 = from;
        while (seconds > 0) {
            if (p2 == null) {
                // The seconds are scaled before the cast, so 1.9 s of budget left at the
                // segment's end becomes 1900 ms at the last point.
                result.add(Pair.of(p1, (long) (seconds * 1000)));
                return result;
            }

            long delta = Math.round(scaleByRate(p1.getDistanceToNext()) * 1000);
            // Rounding can give 0 ms for a tiny step; the minimum of 1 ms keeps every travel entry
            // positive.
            if (delta == 0) {
                delta = 1;
            }

            result.add(Pair.of(p2, delta));
            seconds -= delta / 1000f;
            if (p2.getHubId() != null) {
                var stopSeconds = t.getDwellTime(null);
                result.add(Pair.of(p2, stopSeconds * 1000L));
                seconds -= stopSeconds;
            }

            p1 = p2;
            p2 = nextPoint(p2, segment);
        }

        return result;
    }

    /**
     * Returns a point when the trip has moved forward since its previous location. For that, the
     * higher order of the two points nearest the current location must exceed the lower order of
     * the two nearest the previous location, and that point must lie within 151 m. Because orders
     * count along the whole route, they come from subdividePoints and not from segment positions.
     */
    @Override
    public Stop2 findTripStop(Trip t) {
        for (var segment : segments) {
            var p1 = nearestPoint(t.getOrigin(), segment, null);
            var p2 = nearestPoint(t.getOrigin(), segment, p1);

            if (p1 == null || (p2 != null && p1.getSequence() < p2.getSequence())) {
                p1 = p2;
            }

            var p3 = nearestPoint(t.getDestination(), segment, null);
            var p4 = nearestPoint(t.getDestination(), segment, p3);

            if (p3 == null || (p4 != null && p3.getSequence() >= p4.getSequence())) {
                p3 = p4;
            }

            if (p1 != null && p3 != null && p1.getSequence() > p3.getSequence() && GeoUtils.distance(p1.getPosition(), t.getOrigin()) < 151f) {
                return p1;
            }
        }

        return null;
    }

    /**
     * Sums distanceToNext from `from` up to the next point with a stop id in the same segment.
     * Example: 30 to a plain point plus 70 from it to a stop gives 100. Returns null for a foreign
     * point or when no stop follows.
     */
    @Override
    public Pair<Stop2, Float> nextTransferStop(Stop2 from) {
        if (from.getRoute().getId() != id) {
            return null;
        }
        var segment = segments.get(from.getEdge());
        var p2 = nextPoint(from, segment);
        var dx = from.getDistanceToNext();
        while (p2 != null && p2.getHubId() == null) {
            dx += p2.getDistanceToNext();
            p2 = nextPoint(p2, segment);
        }
        return p2 != null && p2.getHubId() != null ? Pair.of(p2, dx) : null;

    }

    /**
     * Returns the points strictly between start and end. The list is empty if they lie in
     * different segments or start does not come before end.
     */
    @Override
    public List<Stop2> getStopsBetween(Stop2 start, Stop2 end) {
        var ee = new ArrayList<Stop2>();
        if (start.getEdge() != end.getEdge()) {
            return ee;
        }
        if (start.getIndex() >= end.getIndex()) {
            return ee;
        }
        var segment = segments.get(start.getEdge());
        var stop = start;
        while ((stop = nextPoint(stop, segment)) != null) {
            if (end.equals(stop)) {
                break;
            }
            ee.add(stop);
        }

        return ee;
    }

    /**
     * Gives each stop from the trip's current point to the segment's end the whole seconds until
     * arrival. Dwell is added after a stop is listed, and the sum is truncated after each step.
     * Example: 0 at the current stop, then 20 s of dwell plus 6.5 s of travel gives 26. Returns
     * null for a null, foreign or inactive trip, or one without a current point.
     */
    @Override
    public List<Pair<Stop3, Integer>> getTripSchedule(Trip t) {
        if (t == null || t.getRoute().getId() != id) {
            return null;
        }
        if (!t.isAtStop()) {
            return null;
        }

        var point = t.getStop();
        if (point == null) {
            return null;
        }

        var result = new ArrayList<Pair<Stop3, Integer>>();
        var segment = segments.get(point.getEdge());

        int offset = 0;
        var p1 = point;
        var p2 = nextPoint(point, segment);

        while (p1 != null) {
            // Plain points carry no stop id; only points the host resolves to a stop enter the
            // result.
            var s = owner.findHub(p1.getHubId());
            if (s != null) {
                result.add(Pair.of(s, offset));
                offset += t.getDwellTime(s);
            }
            offset = (int) (offset + scaleByRate(p1.getDistanceToNext()));

            p1 = p2;
            p2 = nextPoint(p2, segment);
        }
        return result;
    }

    /**
     * Every segment ends on a split stop, because loop segments close at one and the wrap ends at
     * the first, so this returns a split stop's id.
     */
    @Override
    public Long getStopTime(Stop2 point) {
        if (point == null || point.getRoute().getId() != id) {
            return null;
        }
        var segment = segments.get(point.getEdge());
        return segment.get(segment.size() - 1).getHubId();
    }

    /**
     * Adds one line per segment to the map, only when none are shown, building the options once
     * with a width of 5 dp in pixels.
     */
    @Override
    public void drawOnMap(GoogleMap mMap) {
        if (polylines == null) {
            if (polylineOptions == null) {
                polylineOptions = new ArrayList<>();
                for (List<Stop2> points : segments) {
                    PolylineOptions lo = new PolylineOptions();
                    for (Stop2 point : points) {
                        lo.add(point.getPosition());
                    }
                    lo
                            .clickable(false)
                            .color(color)
                            .jointType(2)
                            .visible(true)
                            .width(ViewUtils.dpToPx(App.getContext(), 5))
                            .zIndex(1f);

                    polylineOptions.add(lo);
                }
            }
            polylines = new ArrayList<>();

            for (PolylineOptions o : polylineOptions) {
                polylines.add(mMap.addPolyline(o));

            }
        }
    }

    /**
     * Removes each line and drops the list, so a later addPolylines adds them again from the
     * cached options.
     */
    @Override
    public void removeFromMap() {
        if (polylines != null) {
            for (Polyline p : polylines) {
                p.remove();
            }

            polylines.clear();
            polylines = null;
        }
    }

    /**
     * Copies only the stop points of each segment into new lists and leaves out segments that have
     * none.
     */
    @Override
    public List<List<Stop2>> getTransferStopGroups() {
        var filtered = new ArrayList<List<Stop2>>();
        for (var segment : segments) {
            var ll = new ArrayList<Stop2>();
            for (var point : segment) {
                if (point.getHubId() != null) {
                    ll.add(point);
                }
            }
            if (ll.size() > 0) {
                filtered.add(ll);
            }
        }

        return filtered;
    }

    /**
     * Collects, for each trip on this route, the seconds until it first reaches the stop, sorted
     * soonest first. The list is empty if the stop is null or does not list this route.
     */
    @Override
    public List<Pair<Trip, Integer>> getTripsForStop(Stop3 stop) {
        var ret = new ArrayList<Pair<Trip, Integer>>();

        if (stop == null || !stop.getLines().contains(this)) {
            return ret;
        }

        var trips = owner.getTrips();
        for (Trip t : trips) {
            if (t.getRoute().getId() != id) {
                continue;
            }

            var po = getTripSchedule(t);
            if (po != null) {
                for (var p : po) {
                    if (p.first.equals(stop)) {
                        ret.add(Pair.of(t, p.second));
                        break;
                    }
                }
            }
        }

        ret.sort(Comparator.comparing(a -> pairSecondAsInteger(a)));

        return ret;
    }

    @Override
    public Set<Stop2> getStopsByHubId(long lastStopId) {
        var ret = new HashSet<Stop2>();
        for (var segment : segments) {
            for (var point : segment) {
                // The null check must come first, since the Long stop id is unboxed to compare
                // with the primitive.
                if (point.getHubId() != null && point.getHubId() == lastStopId) {
                    ret.add(point);
                }
            }
        }
        return ret;

    }


    /**
     * Supplies the sort key for tripsThroughStop.
     */
    private static Integer pairSecondAsInteger(Pair<?, Integer> pair) {
        return pair.second;
    }

    /**
     * Returns the point nearest loc, ignoring the point equal to skip; ties keep the earlier
     * point. Returns null if nothing else is in the segment.
     */
    private Stop2 nearestPoint(LatLng loc, List<Stop2> segment, Stop2 skip) {
        Stop2 min = null;
        float distance = 0f;

        for (var point : segment) {
            if (skip != null && skip.equals(point)) {
                continue;
            }

            float d = GeoUtils.distance(loc, point.getPosition());

            if (min == null || d < distance) {
                distance = d;
                min = point;
            }
        }

        return min;
    }


    /**
     * Relies on the index assigned in splitSegmentsByServiceTrip equalling the point's position in
     * this list.
     */
    private Stop2 nextPoint(Stop2 prev, List<Stop2> points) {
        return prev != null && prev.getIndex() < points.size() - 1 ? points.get(prev.getIndex() + 1) : null;
    }


    /**
     * Inserts points about every 50 m between neighbours and renumbers orders from 0. Example: a
     * 100 m gap gets one point at 50 m, since the remaining 50 m is not over 55. At least one
     * point is required, because the last element is always read.
     */
    private List<Stop2> subdividePoints(List<Stop2> points) {
        List<Stop2> ret = new ArrayList<>();

        var index = 0;
        var i = 0;
        while (i < points.size() - 1) {
            var p1 = points.get(i);
            ret.add(p1.withSequence(index++));

            var p2 = points.get(i + 1);
            float realOffset = GeoUtils.distance(p1.getPosition(), p2.getPosition());
            p1.setDistanceToNext(realOffset);

            var stepValue = 50;

            // Insert intermediate points every stepValue metres while the gap is more than 10% longer than a step
            while (realOffset > stepValue * 1.1f) {

                // Linear interpolation, placing the new point stepValue / realOffset of the way
                // from the current point toward p2.
                var lat = p1.getPosition().latitude + (float) stepValue / realOffset * (p2.getPosition().latitude - p1.getPosition().latitude);
                var lon = p1.getPosition().longitude + (float) stepValue / realOffset * (p2.getPosition().longitude - p1.getPosition().longitude);
                var loc = new LatLng(lat, lon);

                p1.setDistanceToNext(GeoUtils.distance(p1.getPosition(), loc));

                p1 = Stop2.create(this, 0, null, loc, index++);
                ret.add(p1);
                realOffset = GeoUtils.distance(p1.getPosition(), p2.getPosition());
                p1.setDistanceToNext(realOffset);
            }

            i++;
        }

        // Adds the final point, which the pair loop never reaches.
        ret.add(points.get(points.size() - 1).withSequence(index++));

        return ret;
    }


    /**
     * Converts the raw points and sorts them stably by their order.
     */
    private List<Stop2> toRoutePoints(List<RouteRaw.RoutePoint> points) {
        var temp = new ArrayList<Stop2>();
        for (var p : points) {
            temp.add(Stop2.fromRoutePoint(this, p));
        }

        temp.sort(Comparator.comparingInt(Stop2::getSequence));

        return temp;
    }


    /**
     * Cuts the route into segments that each end at a split stop. state becomes 1 once a regular
     * stop follows the last split stop. A split stop then closes the segment and opens the next
     * one with itself; at state 0 it restarts the segment instead. Example with stops A, S1, B,
     * S2, C, where the S stops are split stops: A..S1 and S1..S2 come from the loop, then the wrap
     * S2..C followed by A..S1.
     */
    private List<List<Stop2>> splitSegmentsByServiceTrip(List<Stop2> points, Set<Long> splitPoints) {
        List<List<Stop2>> ret = new ArrayList<>();

        var forwardSegment = new ArrayList<Stop2>();
        var state = 0;

        Long firstStopId = null;
        Long lastStopId = null;
        Long fPLId = null;
        Long lPLId = null;

        for (var point : points) {
            var lid = point.getHubId();
            var lm = lid != null && splitPoints.contains(lid);
            if (lm && state == 0) {
                // No regular stop since the previous split stop: start the segment again from here
                forwardSegment.clear();

                forwardSegment.add(point);
            } else {
                forwardSegment.add(point);
                // Reached only after a regular stop since the last split, so the closed segment
                // always holds a regular stop.
                if (lm) {
                    ret.add(forwardSegment);
                    forwardSegment = new ArrayList<>();
                    forwardSegment.add(point);
                    state = 0;
                } else if (lid != null) {
                    state = 1;
                }
            }

            // The first and last stop ids of the whole route decide below whether a wrap segment
            // is needed.
            if (lid != null) {
                lastStopId = lid;
                if (firstStopId == null) {
                    firstStopId = lastStopId;
                }
            }
            // fPLId and lPLId record the first and last split stops met, where the wrap segment
            // ends and starts.
            if (lm) {
                lPLId = lid;
                if (fPLId == null) {
                    fPLId = lPLId;
                }
            }
        }

        List<Stop2> wrapSegment = null;
        // A wrap is built only when at least one split stop exists and the route does not both
        // start and end on one; otherwise the tail after the last split is dropped.
        if (lastStopId != null && lPLId != null && (!splitPoints.contains(firstStopId) ||
                !splitPoints.contains(lastStopId))) {

            // Join the tail after the last split stop with the head up to the first split stop
            for (var p : points) {
                // Restarting at every point with that stop id makes the wrap begin at its final
                // occurrence.
                if (lPLId.equals(p.getHubId())) {
                    wrapSegment = new ArrayList<>();
                }
                if (wrapSegment != null) {
                    wrapSegment.add(p);
                }
            }

            if (wrapSegment == null) {
                wrapSegment = new ArrayList<>();
            }

            // Appends the head of the route through the first point with the first split stop's
            // id, included.
            for (var p : points) {
                wrapSegment.add(p);
                if (fPLId.equals(p.getHubId())) {
                    break;
                }
            }
            ret.add(wrapSegment);
        }

        // Переделать последние точки
        for (int j = 0; j < ret.size(); j++) {
            // A boundary point is the same object at the end of one segment and at the start of
            // the next. Replacing the last one with a fresh copy gives each segment its own point,
            // so setting the next segment's index and segment index does not overwrite these.
            var last = ret.get(j).get(ret.get(j).size() - 1);
            var lastReSet = Stop2.create(last.getRoute(), last.getId(), last.getHubId(), last.getPosition(), last.getSequence());
            ret.get(j).remove(ret.get(j).size() - 1);
            ret.get(j).add(lastReSet);

            // Index and segment index must equal the list position and list number, because
            // nextPoint and the segment lookups depend on them.
            for (var i = 0; i < ret.get(j).size(); i++) {
                ret.get(j).get(i).setEdge(j);
                ret.get(j).get(i).setIndex(i);
            }
        }

        return ret;
    }


    /**
     * Converts a distance to travel time at the base speed; the timing methods use the result as
     * seconds.
     */
    private float scaleByRate(float d) {
        return d / getSpeed();
    }

}
