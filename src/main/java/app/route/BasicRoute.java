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

public class BasicRoute extends BaseRoute {
    /**
     * Index 0 holds the forward points and index 1 the back points; a point's getIndex() is its
     * position in its own list, which nextPoint uses to step forward.
     */
    private final List<List<TrackPoint>> segments;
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
     * the same point for the dwell from getStopDuration(null). Example: with getSpeed() of 10 and
     * a distanceToNext of 50, the step takes 5 s, so the next point is paired with 5000 ms.
     */
    @Override
    public List<Pair<TrackPoint, Long>> timedPointsAhead(Trip t, TrackPoint from, float seconds) {
        var result = new ArrayList<Pair<TrackPoint, Long>>();
        var segment = segments.get(from.getSegmentIndex());
        var p2 = nextPoint(from, segment);
        var p1 = from;
        while (seconds > 0) {
            if (p2 == null) {
                // At the segment's end the rest of the budget is spent at the last point; the cast
                // applies to seconds before the multiplication, so 2.7 s becomes 2000 ms.
                result.add(Pair.of(p1, (long) seconds * 1000));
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
     * Finds the point a trip has just moved onto by checking that it advanced along a segment
     * since its previous location. Of the two points nearest the current location the higher order
     * is kept, and of the two nearest the previous location the lower order. Example: current
     * nearest orders 11 and 10 and previous 8 and 7 give 11 against 7, so point 11 is returned if
     * it lies within 151 m of the trip. If no segment qualifies, the result is null.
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
     * Adds up distanceToNext from `from` until the next point that has a stop id. Example: `from`
     * lies 50 from a plain point, which lies 40 from a stop, so that stop comes back with 90.
     * Returns null for a point of another route, or when no stop lies ahead in its segment.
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
     * Returns only the points strictly between start and end. It returns an empty list when they
     * lie in different segments or start is not before end.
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
     * Lists each stop from the trip's current point to the end of its segment, with the whole
     * seconds until the trip reaches it; the current point counts as 0. A stop's dwell is added
     * after it is listed, so it delays only the stops after it. Example: a dwell of 30 s plus 4.7
     * s of travel gives 34 for the next stop, because the cast truncates after each step. Returns
     * null for a null, inactive or foreign trip, or one without a current point.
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
            // Points without a stop pass a null id here; only points for which the host returns a
            // stop are listed.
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
     * Trimming in splitSegments leaves a stop at the end of every non-empty segment, so this is
     * the segment's final stop id.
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
     * Puts the route on the map once; further calls do nothing while the lines are shown. Options
     * are built on first use, one line per segment, with a width of 5 dp converted to pixels.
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
     * Builds new lists holding only the stop points of each segment and drops segments that have
     * no stops.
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
     * For each trip on this route, takes the seconds until the trip reaches the stop from
     * stopOffsetsOnTrip, using the first match only. The pairs are sorted so the soonest trip
     * comes first. The list is empty when the stop is null or does not list this route.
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
                // getStopId() is a Long that is unboxed against the primitive here, so values are
                // compared; the null check before it prevents unboxing a null.
                if (point.getStopId() != null && point.getStopId() == lastStopId) {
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
     * Steps by the stored index rather than by searching, so it works only for points whose index
     * was set for this list.
     */
    private TrackPoint nextPoint(TrackPoint prev, List<TrackPoint> points) {
        return prev != null && prev.getIndex() < points.size() - 1 ? points.get(prev.getIndex() + 1) : null;
    }


    /**
     * Fills gaps so that no step is much over 50 m, numbering the result's orders from 0. Example:
     * a 120 m gap gets points at 50 m and 100 m and then stops, since the remaining 20 m is not
     * over 55. The list needs at least one point, because its last element is always read.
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

                // The new point lies stepValue / realOffset of the way toward p2, linear in
                // latitude and longitude, so each pass shrinks the gap by about 50 m.
                var lat = p1.getLocation().latitude + (float) stepValue / realOffset * (p2.getLocation().latitude - p1.getLocation().latitude);
                var lon = p1.getLocation().longitude + (float) stepValue / realOffset * (p2.getLocation().longitude - p1.getLocation().longitude);
                var loc = new LatLng(lat, lon);

                // Before moving on, the earlier point's distance is shortened to reach only the
                // inserted point.
                p1.setDistanceToNext(GeoUtils.distance(p1.getLocation(), loc));

                p1 = TrackPoint.create(this, 0, null, loc, index++);
                ret.add(p1);
                realOffset = GeoUtils.distance(p1.getLocation(), p2.getLocation());
                p1.setDistanceToNext(realOffset);
            }

            i++;
        }

        // The loop handles pairs only, so the final point is appended here with the next order.
        ret.add(points.get(points.size() - 1).withOrder(index++));

        return ret;
    }


    /**
     * List.sort is stable, so raw points with equal orders keep their input order.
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
     * Once a direction-0 point appears, that point and every one after it go to the back segment,
     * because forward never turns true again. The copies keep only the stop id and location, and
     * subdividePoints then gives them fresh orders.
     */
    private List<List<TrackPoint>> splitSegments(List<TrackPoint> points) {
        List<TrackPoint> forwardSegment = new ArrayList<>();
        List<TrackPoint> backSegment = new ArrayList<>();
        var forward = true;

        for (var point : points) {
            if (point.getDirection() != null && point.getDirection() == 0 && forward) {
                forward = false;
            }
            if (forward) {
                forwardSegment.add(TrackPoint.create(this, 0, point.getStopId(), point.getLocation(), 0));
            } else {
                backSegment.add(TrackPoint.create(this, 0, point.getStopId(), point.getLocation(), 0));
            }
        }

        forwardSegment = subdividePoints(forwardSegment);
        // Removing plain points from both ends makes each segment start and end at a stop.
        while (forwardSegment.size() > 0 && forwardSegment.get(0).getStopId() == null) {
            forwardSegment.remove(0);
        }

        while (forwardSegment.size() > 0 && forwardSegment.get(forwardSegment.size() - 1).getStopId() == null) {
            forwardSegment.remove(forwardSegment.size() - 1);
        }

        // Runs after trimming so that indices start at 0 and match list positions, as nextPoint
        // requires.
        for (var i = 0; i < forwardSegment.size(); i++) {
            forwardSegment.get(i).setSegmentIndex(0);
            forwardSegment.get(i).setIndex(i);
        }

        backSegment = subdividePoints(backSegment);
        while (backSegment.size() > 0 && backSegment.get(0).getStopId() == null) {
            backSegment.remove(0);
        }

        while (backSegment.size() > 0 && backSegment.get(backSegment.size() - 1).getStopId() == null) {
            backSegment.remove(backSegment.size() - 1);
        }

        for (var i = 0; i < backSegment.size(); i++) {
            backSegment.get(i).setSegmentIndex(1);
            backSegment.get(i).setIndex(i);
        }

        List<List<TrackPoint>> ret = new ArrayList<>();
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
