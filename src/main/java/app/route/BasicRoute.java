/*
 * Turns a raw route into a forward and a back segment of evenly spaced track points, then answers
 * trip and stop questions by walking those segments. The constructor sorts the raw points by order
 * and splits them at the first point with direction 0. It then subdivides each part into steps of
 * about 50 m and trims both ends to stops. Every query relies on each point's segment index and
 * index matching its position in segments. Travel times come from scaleByRate, which divides
 * distance by the base speed. Map polylines are built lazily and their options are cached across
 * addPolylines and clearPolylines.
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

public class BasicRoute extends BaseRoute {
    /**
     * Index 0 holds the forward points and index 1 the back points; a point's getIndex() is its
     * position in its own list, which nextPoint uses to step forward.
     */
    private final List<List<Stop2>> segments;
    /**
     * Built on the first addPolylines call and kept afterwards, so showing the route again after
     * clearPolylines reuses the same options.
     */
    private List<PolylineOptions> polylineOptions;
    /**
     * Non-null only while the lines are on the map; addPolylines checks it to avoid adding them
     * twice.
     */
    private List<Polyline> polylines;


    public BasicRoute(RouteHost host, RouteRaw route) {
        super(host, route);

        // Sorting must come first, because the split sends every point after the first direction-0
        // point to the back segment in list order.
        segments = splitSegments(toRoutePoints(route.getValidPoints()));
    }

    /**
     * Lists the points a trip reaches within the given seconds, each paired with the milliseconds
     * spent getting there from the previous entry. A point with a stop id gets a second entry at
     * the same point for the dwell from getDwellTime(null). Example: with getSpeed() of 10 and
     * a distanceToNext of 50, the step takes 5 s, so the next point is paired with 5000 ms.
     */
    @Override
    public List<Pair<Stop2, Long>> getMovementSteps(Trip t, Stop2 from, float seconds) {
        var result = new ArrayList<Pair<Stop2, Long>>();
        var segment = segments.get(from.getEdge());
        var p2 = nextPoint(from, segment);
        var p1 = from;
        while (seconds > 0) {
            if (p2 == null) {
                // At the segment's end the rest of the budget is spent at the last point, so 2.7 s
                // becomes 2700 ms.
                result.add(Pair.of(p1, (long) (seconds * 1000)));
                return result;
            }

            long delta = Math.round(scaleByRate(p1.getDistanceToNext()) * 1000);
            // A very short step can round to 0 ms; forcing 1 ms keeps every travel entry at least
            // one millisecond long.
            if (delta == 0) {
                delta = 1;
            }

            result.add(Pair.of(p2, delta));
            // The budget can drop below zero on the last step or dwell, so the entries may add up
            // to more than the requested seconds.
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
     * Finds the point a trip has just moved onto by checking that it advanced along a segment
     * since its previous location. Of the two points nearest the current location the higher order
     * is kept, and of the two nearest the previous location the lower order. Example: current
     * nearest orders 11 and 10 and previous 8 and 7 give 11 against 7, so point 11 is returned if
     * it lies within 151 m of the trip. If no segment qualifies, the result is null.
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
     * Adds up distanceToNext from `from` until the next point that has a stop id. Example: `from`
     * lies 50 from a plain point, which lies 40 from a stop, so that stop comes back with 90.
     * Returns null for a point of another route, or when no stop lies ahead in its segment.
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
     * Returns only the points strictly between start and end. It returns an empty list when they
     * lie in different segments or start is not before end.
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
     * Lists each stop from the trip's current point to the end of its segment, with the whole
     * seconds until the trip reaches it; the current point counts as 0. A stop's dwell is added
     * after it is listed, so it delays only the stops after it. Example: a dwell of 30 s plus 4.7
     * s of travel gives 34 for the next stop, because the cast truncates after each step. Returns
     * null for a null, inactive or foreign trip, or one without a current point.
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
            // Points without a stop pass a null id here; only points for which the host returns a
            // stop are listed.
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
     * Trimming in splitSegments leaves a stop at the end of every non-empty segment, so this is
     * the segment's final stop id.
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
     * Puts the route on the map once; further calls do nothing while the lines are shown. Options
     * are built on first use, one line per segment, with a width of 5 dp converted to pixels.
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
     * Builds new lists holding only the stop points of each segment and drops segments that have
     * no stops.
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
     * For each trip on this route, takes the seconds until the trip reaches the stop from
     * stopOffsetsOnTrip, using the first match only. The pairs are sorted so the soonest trip
     * comes first. The list is empty when the stop is null or does not list this route.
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
                // getHubId() is a Long that is unboxed against the primitive here, so values are
                // compared; the null check before it prevents unboxing a null.
                if (point.getHubId() != null && point.getHubId() == lastStopId) {
                    ret.add(point);
                }
            }
        }
        return ret;

    }


    /**
     * Key extractor for sorting pairs by their integer second value.
     */
    private static Integer pairSecondAsInteger(Pair<?, Integer> pair) {
        return pair.second;
    }

    /**
     * Scans the segment for the point closest to loc, skipping the point equal to skip; on a tie
     * the earlier point wins. Returns null when the segment is empty or holds only the skipped
     * point.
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
     * Steps by the stored index rather than by searching, so it works only for points whose index
     * was set for this list.
     */
    private Stop2 nextPoint(Stop2 prev, List<Stop2> points) {
        return prev != null && prev.getIndex() < points.size() - 1 ? points.get(prev.getIndex() + 1) : null;
    }


    /**
     * Fills gaps so that no step is much over 50 m, numbering the result's orders from 0. Example:
     * a 120 m gap gets points at 50 m and 100 m and then stops, since the remaining 20 m is not
     * over 55. An empty list gives an empty result.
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

                // The new point lies stepValue / realOffset of the way toward p2, linear in
                // latitude and longitude, so each pass shrinks the gap by about 50 m.
                var lat = p1.getPosition().latitude + (float) stepValue / realOffset * (p2.getPosition().latitude - p1.getPosition().latitude);
                var lon = p1.getPosition().longitude + (float) stepValue / realOffset * (p2.getPosition().longitude - p1.getPosition().longitude);
                var loc = new LatLng(lat, lon);

                // Before moving on, the earlier point's distance is shortened to reach only the
                // inserted point.
                p1.setDistanceToNext(GeoUtils.distance(p1.getPosition(), loc));

                p1 = Stop2.create(this, 0, null, loc, index++);
                ret.add(p1);
                realOffset = GeoUtils.distance(p1.getPosition(), p2.getPosition());
                p1.setDistanceToNext(realOffset);
            }

            i++;
        }

        // The loop handles pairs only, so the final point is appended here with the next order.
        if (!points.isEmpty()) {
            ret.add(points.get(points.size() - 1).withSequence(index++));
        }

        return ret;
    }


    /**
     * List.sort is stable, so raw points with equal orders keep their input order.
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
     * Once a direction-0 point appears, that point and every one after it go to the back segment,
     * because forward never turns true again. The copies keep only the stop id and location, and
     * subdividePoints then gives them fresh orders.
     */
    private List<List<Stop2>> splitSegments(List<Stop2> points) {
        List<Stop2> forwardSegment = new ArrayList<>();
        List<Stop2> backSegment = new ArrayList<>();
        var forward = true;

        for (var point : points) {
            if (point.getDirection() != null && point.getDirection() == 0 && forward) {
                forward = false;
            }
            if (forward) {
                forwardSegment.add(Stop2.create(this, 0, point.getHubId(), point.getPosition(), 0));
            } else {
                backSegment.add(Stop2.create(this, 0, point.getHubId(), point.getPosition(), 0));
            }
        }

        forwardSegment = subdividePoints(forwardSegment);
        // Removing plain points from both ends makes each segment start and end at a stop.
        while (forwardSegment.size() > 0 && forwardSegment.get(0).getHubId() == null) {
            forwardSegment.remove(0);
        }

        while (forwardSegment.size() > 0 && forwardSegment.get(forwardSegment.size() - 1).getHubId() == null) {
            forwardSegment.remove(forwardSegment.size() - 1);
        }

        // Runs after trimming so that indices start at 0 and match list positions, as nextPoint
        // requires.
        for (var i = 0; i < forwardSegment.size(); i++) {
            forwardSegment.get(i).setEdge(0);
            forwardSegment.get(i).setIndex(i);
        }

        backSegment = subdividePoints(backSegment);
        while (backSegment.size() > 0 && backSegment.get(0).getHubId() == null) {
            backSegment.remove(0);
        }

        while (backSegment.size() > 0 && backSegment.get(backSegment.size() - 1).getHubId() == null) {
            backSegment.remove(backSegment.size() - 1);
        }

        for (var i = 0; i < backSegment.size(); i++) {
            backSegment.get(i).setEdge(1);
            backSegment.get(i).setIndex(i);
        }

        List<List<Stop2>> ret = new ArrayList<>();
        ret.add(forwardSegment);
        ret.add(backSegment);

        return ret;
    }


    /**
     * Callers treat the result of distance divided by the base speed as seconds.
     */
    private float scaleByRate(float d) {
        return d / getSpeed();
    }

}
