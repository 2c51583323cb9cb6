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
import app.trip.leg.Stop;
import app.trip.leg.TrackPoint;
import app.trip.leg.Trip;

import com.google.android.gms.maps.GoogleMap;
import app.map.overlay.Polyline;
import app.map.overlay.PolylineOptions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ServiceTripRoute extends BaseRoute {
    /**
     * Each list ends at a split stop; a boundary stop is the first point of the next list as well.
     */
    private final List<List<TrackPoint>> segments;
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
    public List<Pair<TrackPoint, Long>> timedPointsAhead(Trip t, TrackPoint from, float seconds) {
        var result = new ArrayList<Pair<TrackPoint, Long>>();
        var segment = segments.get(from.getSegmentIndex());
        var p2 = nextPoint(from, segment);
        var p1 = from;
        while (seconds > 0) {
            if (p2 == null) {
                // The cast truncates seconds before multiplying, so 1.9 s of budget left at the
                // segment's end becomes 1000 ms at the last point.
                result.add(Pair.of(p1, (long) seconds * 1000));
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
            if (p2.getStopId() != null) {
                var stopSeconds = t.getStopDuration(null);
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
    public TrackPoint findStopNearTrip(Trip t) {
        for (var segment : segments) {
            var p1 = nearestPoint(t.getLocation(), segment, null);
            var p2 = nearestPoint(t.getLocation(), segment, p1);

            if (p1 == null || (p2 != null && p1.getOrder() < p2.getOrder())) {
                p1 = p2;
            }

            var p3 = nearestPoint(t.getPreviousLocation(), segment, null);
            var p4 = nearestPoint(t.getPreviousLocation(), segment, p3);

            if (p3 == null || (p4 != null && p3.getOrder() >= p4.getOrder())) {
                p3 = p4;
            }

            if (p1 != null && p3 != null && p1.getOrder() > p3.getOrder() && GeoUtils.distance(p1.getLocation(), t.getLocation()) < 151f) {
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
    public Pair<TrackPoint, Float> nextStopWithDistance(TrackPoint from) {
        if (from.getRoute().getId() != id) {
            return null;
        }
        var segment = segments.get(from.getSegmentIndex());
        var p2 = nextPoint(from, segment);
        var dx = from.getDistanceToNext();
        while (p2 != null && p2.getStopId() == null) {
            dx += p2.getDistanceToNext();
            p2 = nextPoint(p2, segment);
        }
        return p2 != null && p2.getStopId() != null ? Pair.of(p2, dx) : null;

    }

    /**
     * Returns the points strictly between start and end. The list is empty if they lie in
     * different segments or start does not come before end.
     */
    @Override
    public List<TrackPoint> pointsBetween(TrackPoint start, TrackPoint end) {
        var ee = new ArrayList<TrackPoint>();
        if (start.getSegmentIndex() != end.getSegmentIndex()) {
            return ee;
        }
        if (start.getIndex() >= end.getIndex()) {
            return ee;
        }
        var segment = segments.get(start.getSegmentIndex());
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
    public List<Pair<Stop, Integer>> stopOffsetsOnTrip(Trip t) {
        if (t == null || t.getRoute().getId() != id) {
            return null;
        }
        if (!t.isActive()) {
            return null;
        }

        var point = t.getCurrentPoint();
        if (point == null) {
            return null;
        }

        var result = new ArrayList<Pair<Stop, Integer>>();
        var segment = segments.get(point.getSegmentIndex());

        int offset = 0;
        var p1 = point;
        var p2 = nextPoint(point, segment);

        while (p1 != null) {
            // Plain points carry no stop id; only points the host resolves to a stop enter the
            // result.
            var s = host.getStop(p1.getStopId());
            if (s != null) {
                result.add(Pair.of(s, offset));
                offset += t.getStopDuration(s);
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
    public Long getLastStopId(TrackPoint point) {
        if (point == null || point.getRoute().getId() != id) {
            return null;
        }
        var segment = segments.get(point.getSegmentIndex());
        return segment.get(segment.size() - 1).getStopId();
    }

    /**
     * Adds one line per segment to the map, only when none are shown, building the options once
     * with a width of 5 dp in pixels.
     */
    @Override
    public void addPolylines(GoogleMap mMap) {
        if (polylines == null) {
            if (polylineOptions == null) {
                polylineOptions = new ArrayList<>();
                for (List<TrackPoint> points : segments) {
                    PolylineOptions lo = new PolylineOptions();
                    for (TrackPoint point : points) {
                        lo.add(point.getLocation());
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
    public void clearPolylines() {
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
    public List<List<TrackPoint>> getSegments() {
        var filtered = new ArrayList<List<TrackPoint>>();
        for (var segment : segments) {
            var ll = new ArrayList<TrackPoint>();
            for (var point : segment) {
                if (point.getStopId() != null) {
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
    public List<Pair<Trip, Integer>> tripsThroughStop(Stop stop) {
        var ret = new ArrayList<Pair<Trip, Integer>>();

        if (stop == null || !stop.getRoutes().contains(this)) {
            return ret;
        }

        var trips = host.getTrips();
        for (Trip t : trips) {
            if (t.getRoute().getId() != id) {
                continue;
            }

            var po = stopOffsetsOnTrip(t);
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
    public Set<TrackPoint> pointsForStop(long lastStopId) {
        var ret = new HashSet<TrackPoint>();
        for (var segment : segments) {
            for (var point : segment) {
                // The null check must come first, since the Long stop id is unboxed to compare
                // with the primitive.
                if (point.getStopId() != null && point.getStopId() == lastStopId) {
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
    private TrackPoint nearestPoint(LatLng loc, List<TrackPoint> segment, TrackPoint skip) {
        TrackPoint min = null;
        float distance = 0f;

        for (var point : segment) {
            if (skip != null && skip.equals(point)) {
                continue;
            }

            float d = GeoUtils.distance(loc, point.getLocation());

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
    private TrackPoint nextPoint(TrackPoint prev, List<TrackPoint> points) {
        return prev != null && prev.getIndex() < points.size() - 1 ? points.get(prev.getIndex() + 1) : null;
    }


    /**
     * Inserts points about every 50 m between neighbours and renumbers orders from 0. Example: a
     * 100 m gap gets one point at 50 m, since the remaining 50 m is not over 55. At least one
     * point is required, because the last element is always read.
     */
    private List<TrackPoint> subdividePoints(List<TrackPoint> points) {
        List<TrackPoint> ret = new ArrayList<>();

        var index = 0;
        var i = 0;
        while (i < points.size() - 1) {
            var p1 = points.get(i);
            ret.add(p1.withOrder(index++));

            var p2 = points.get(i + 1);
            float realOffset = GeoUtils.distance(p1.getLocation(), p2.getLocation());
            p1.setDistanceToNext(realOffset);

            var stepValue = 50;

            // Insert intermediate points every stepValue metres while the gap is more than 10% longer than a step
            while (realOffset > stepValue * 1.1f) {

                // Linear interpolation, placing the new point stepValue / realOffset of the way
                // from the current point toward p2.
                var lat = p1.getLocation().latitude + (float) stepValue / realOffset * (p2.getLocation().latitude - p1.getLocation().latitude);
                var lon = p1.getLocation().longitude + (float) stepValue / realOffset * (p2.getLocation().longitude - p1.getLocation().longitude);
                var loc = new LatLng(lat, lon);

                p1.setDistanceToNext(GeoUtils.distance(p1.getLocation(), loc));

                p1 = TrackPoint.create(this, 0, null, loc, index++);
                ret.add(p1);
                realOffset = GeoUtils.distance(p1.getLocation(), p2.getLocation());
                p1.setDistanceToNext(realOffset);
            }

            i++;
        }

        // Adds the final point, which the pair loop never reaches.
        ret.add(points.get(points.size() - 1).withOrder(index++));

        return ret;
    }


    /**
     * Converts the raw points and sorts them stably by their order.
     */
    private List<TrackPoint> toRoutePoints(List<RouteRaw.RoutePoint> points) {
        var temp = new ArrayList<TrackPoint>();
        for (var p : points) {
            temp.add(TrackPoint.fromRoutePoint(this, p));
        }

        temp.sort(Comparator.comparingInt(TrackPoint::getOrder));

        return temp;
    }


    /**
     * Cuts the route into segments that each end at a split stop. state becomes 1 once a regular
     * stop follows the last split stop. A split stop then closes the segment and opens the next
     * one with itself; at state 0 it restarts the segment instead. Example with stops A, S1, B,
     * S2, C, where the S stops are split stops: A..S1 and S1..S2 come from the loop, then the wrap
     * S2..C followed by A..S1.
     */
    private List<List<TrackPoint>> splitSegmentsByServiceTrip(List<TrackPoint> points, Set<Long> splitPoints) {
        List<List<TrackPoint>> ret = new ArrayList<>();

        var forwardSegment = new ArrayList<TrackPoint>();
        var state = 0;

        Long firstStopId = null;
        Long lastStopId = null;
        Long fPLId = null;
        Long lPLId = null;

        for (var point : points) {
            var lid = point.getStopId();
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

        List<TrackPoint> wrapSegment = null;
        // A wrap is built only when at least one split stop exists and the route does not both
        // start and end on one; otherwise the tail after the last split is dropped.
        if (lastStopId != null && lPLId != null && (!splitPoints.contains(firstStopId) ||
                !splitPoints.contains(lastStopId))) {

            // Join the tail after the last split stop with the head up to the first split stop
            for (var p : points) {
                // Restarting at every point with that stop id makes the wrap begin at its final
                // occurrence.
                if (lPLId.equals(p.getStopId())) {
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
                if (fPLId.equals(p.getStopId())) {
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
            var lastReSet = TrackPoint.create(last.getRoute(), last.getId(), last.getStopId(), last.getLocation(), last.getOrder());
            ret.get(j).remove(ret.get(j).size() - 1);
            ret.get(j).add(lastReSet);

            // Index and segment index must equal the list position and list number, because
            // nextPoint and the segment lookups depend on them.
            for (var i = 0; i < ret.get(j).size(); i++) {
                ret.get(j).get(i).setSegmentIndex(j);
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
