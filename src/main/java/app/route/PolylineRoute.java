/*
 * Models a route as a ring of stops along a polyline. The constructor sorts the raw points by
 * sequence, fills long gaps with generated stops and numbers every stop by its list position.
 * nextStop walks that ring, wrapping from the last stop to the first, and the transfer, schedule
 * and movement methods all step through it while summing distanceToNext values. Distances become
 * times by dividing by getSpeed. The map polyline is built once from the stop positions and
 * reused.
 */
package app.route;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.common.RouteRaw;
import com.garratro.billet.commonlib.utils.Pair;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.google.android.gms.maps.model.LatLng;

import app.trip.leg.GeoUtils;
import app.trip.leg.RouteHost;
import app.trip.leg.Stop2;
import app.trip.leg.Stop3;
import app.trip.leg.Trip;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PolylineRoute extends BaseRoute {

    private final List<Stop2> stops; // the final list, of all intermediate stops

    private PolylineOptions polylineOptions;
    private Polyline polyline;

    public PolylineRoute(RouteHost manager, RouteRaw route) {
        super(manager, route);

        List<Stop2> rawStops = buildStops(route.getValidPoints());
        this.stops = insertIntermediateStops(rawStops);

        // Each index equals the stop's list position; nextStop and getStopsBetween rely on this to
        // step between and compare stops.
        for (int i = 0; i < stops.size(); i++)
            stops.get(i).setIndex(i);
    }

    /**
     * Sort key for getTripsForStop: the time offset held in the pair.
     */
    private static Integer toPairIndex(Pair<Trip,Integer> pair) {
        return pair.second;
    }

    /**
     * Linear scan for the stop closest to origin that skips any stop equal to the excluded one.
     * Returns null when no candidate remains.
     */
    private Stop2 findNearestStop(LatLng origin, List<Stop2> stops, Stop2 stop) {
        Stop2 closest = null;
        float minDistance = 0;

        for (Stop2 cur : stops) {
            if (stop != null && stop.equals(cur)) {
                continue;
            }

            float distance = GeoUtils.distanceBetween(origin, cur.getPosition());
            if (closest == null || distance < minDistance) {
                minDistance = distance;
                closest = cur;
            }
        }
        return closest;
    }

    /**
     * Returns null for a null stop or a stop of another route. After the last index it wraps to
     * index 0, so a walk along nextStop never ends by itself.
     */
    private Stop2 nextStop(Stop2 stop) {
        if (stop == null || stop.getRoute().getId() != id)
            return null;

        int currentIndex = stop.getIndex();
        if (currentIndex >= stops.size() - 1) {
            return stops.get(0);
        } else {
            return stops.get(currentIndex + 1);
        }
    }

    private List<Stop2> buildStops(List<RouteRaw.RoutePoint> stops) {
        List<Stop2> builtStops = new ArrayList<>();
        for (RouteRaw.RoutePoint stop : stops) {
            builtStops.add(Stop2.fromRoutePoint(this, stop));
        }

        builtStops.sort(Comparator.comparingInt(Stop2::getSequence));
        return builtStops;
    }

    /**
     * Turns a distance into a time by dividing by getSpeed; for example, 30 / 15 = 2.
     */
    private float scaleDistance(float distance) {
        return distance / getSpeed();
    }

    /**
     * Needs at least one raw stop, since the last one is read unconditionally. Each gap longer
     * than 70 is split by stops placed 50 further along a straight lat/lng interpolation: a gap of
     * 160 gets stops at 50 and 100, leaving 60 to the next raw stop. Sequences are renumbered from
     * 0 in the final order.
     */
    private List<Stop2> insertIntermediateStops(List<Stop2> rawStops) {
        List<Stop2> finalStopList = new ArrayList<>();

        int step = 0;
        for (int i = 0; i < rawStops.size()-1; i++) {
            Stop2 curStop = rawStops.get(i);
            finalStopList.add(curStop.withSequence(step));
            Stop2 nextStop = rawStops.get(i+1);
            float distance = GeoUtils.distanceBetween(curStop.getPosition(), nextStop.getPosition());
            curStop.setDistanceToNext(distance);
            step++;
            while (distance > 70.0f) {
                double latitude = curStop.getPosition().latitude +
                        (nextStop.getPosition().latitude - curStop.getPosition().latitude) * (50.0f / distance);
                double longitude = curStop.getPosition().longitude +
                        (nextStop.getPosition().longitude - curStop.getPosition().longitude) * (50.0f / distance);
                LatLng generatedLocation = new LatLng(latitude, longitude);

                // Distances are measured again after each split so that every stop's
                // distanceToNext matches the stop that now follows it.
                distance = GeoUtils.distanceBetween(curStop.getPosition(), generatedLocation);
                curStop.setDistanceToNext(distance);

                curStop = Stop2.create(this, 0, null, generatedLocation, step);

                finalStopList.add(curStop);

                distance = GeoUtils.distanceBetween(curStop.getPosition(), nextStop.getPosition());
                curStop.setDistanceToNext(distance);
                step++;
            }
        }

        finalStopList.add(rawStops.get(rawStops.size()-1).withSequence(step));
        return finalStopList;
    }

    /**
     * Removes only the polyline; the cached options stay, so the next drawOnMap redraws without
     * rebuilding them.
     */
    @Override
    public void removeFromMap() {
        if (polyline != null) {
            polyline.remove();
            polyline = null;
        }
    }

    /**
     * Does nothing while a polyline is already on the map. The options are built on the first draw
     * from the stop positions in ring order.
     */
    @Override
    public void drawOnMap(GoogleMap map) {
        if (polyline == null) {
            if (polylineOptions == null) {
                polylineOptions = new PolylineOptions();

                for (Stop2 stop : stops) {
                    polylineOptions.add(stop.getPosition());
                }

                polylineOptions.clickable(false)
                        .color(color)
                        .jointType(2)
                        .visible(true)
                        .width(ViewUtils.dpToPx(App.getContext(), 5))
                        .zIndex(1);
            }

            polyline = map.addPolyline(polylineOptions);
        }
    }


    /**
     * Returns at most one group: all stops with a hub id, in route order. The result is empty when
     * the route has no such stop.
     */
    @Override
    public List<List<Stop2>> getTransferStopGroups() {
        List<List<Stop2>> result = new ArrayList<>();
        List<Stop2> transferStops = new ArrayList<>();

        for (Stop2 stop : stops) {
            if (stop.getHubId() != null) {
                transferStops.add(stop);
            }
        }

        if (transferStops.size() > 0) {
            result.add(transferStops);
        }

        return result;
    }

    @Override
    public Long getStopTime(Stop2 stop) {
        return null;
    }

    /**
     * Sums distanceToNext from stop onward until it reaches a stop with a hub id. For example, a
     * stop 50 from B, with B 60 from hub stop C, gives (C, 110).
     */
    @Override
    public Pair<Stop2, Float> nextTransferStop(Stop2 stop) {
        if (stop.getRoute().getId() != id)
            return null;

        Stop2 cur = stop;
        Stop2 nextStop = nextStop(cur);
        float distance = stop.getDistanceToNext();
        while (nextStop != null && nextStop.getHubId() == null && !stop.equals(nextStop)) {
            distance += nextStop.getDistanceToNext();
            nextStop = nextStop(nextStop);
        }

        return nextStop != null && nextStop.getHubId() != null ?
                Pair.of(nextStop, distance) : null;
    }

    /**
     * Returns an empty list unless both stops share an edge and a has the lower index; otherwise
     * it returns the stops strictly between them.
     */
    @Override
    public List<Stop2> getStopsBetween(Stop2 a, Stop2 b) {
        List<Stop2> intermediateStops = new ArrayList<>();

        if (a.getEdge() != b.getEdge())
            return intermediateStops; // Not in edge range
        if (a.getIndex() >= b.getIndex()) {
            return intermediateStops; // Not ascending stops
        }

        Stop2 cur = a; // exclude a
        while (true) {
            cur = nextStop(cur);

            if (cur == null || b.equals(cur)) // exclude b
                break;

            intermediateStops.add(cur);
        }

        return intermediateStops;
    }

    /**
     * Several stops can share one hub id, so every match is collected.
     */
    @Override
    public Set<Stop2> getStopsByHubId(long stopId) {
        Set<Stop2> stops = new HashSet<>();
        for (Stop2 s : this.stops) {
            if (s.getHubId() != null && s.getHubId() == stopId) {
                stops.add(s);
            }
        }
        return stops;
    }

    /**
     * Returns null for a trip of another route, one not yet departed, or one without a departure
     * stop. Otherwise it walks the ring from the departure stop and records each hub with the
     * delay accumulated before it. The loop stops once it is back at the departure stop, so every
     * stop of the ring is visited once.
     */
    @Override
    public List<Pair<Stop3, Integer>> getTripSchedule(Trip trip) {
        if (trip == null || trip.getRoute().getId() != id) {
            return null; // Not this trip
        }

        if (!trip.isAtStop())
            return null; // Not yet departed

        Stop2 curStop = trip.getStop();
        if (curStop == null)
            return null; // Does not contain this departure stop

        Stop2 departureStop = curStop;
        List<Pair<Stop3, Integer>> transfers = new ArrayList<>();
        Stop2 nextStop = nextStop(curStop);
        int delay = 0;
        do { // all the way around (ring route)

            Stop3 stop = owner.findHub(curStop.getHubId());

            if (stop != null) {
                transfers.add(Pair.of(stop, delay));
                delay += trip.getDwellTime(stop);
            }

            // The compound assignment truncates to int: 0 plus 100 / 15 = 6.67 gives 6.
            delay += scaleDistance(curStop.getDistanceToNext());
            curStop = nextStop;
            nextStop = nextStop(nextStop);
        } while (curStop != null && !departureStop.equals(curStop));

        return transfers;
    }

    /**
     * Splits duration seconds into steps of (stop, milliseconds). Each segment costs
     * distanceToNext / speed seconds, scaled to ms, rounded and at least 1 ms, so duration always
     * shrinks. A hub stop adds a dwell step of getDwellTime(null) seconds. For example, a segment
     * of 30 at speed 15 gives 2000 ms, leaving 3 of 5 seconds.
     */
    @Override
    public List<Pair<Stop2, Long>> getMovementSteps(Trip trip, Stop2 curStop, float duration) {
        List<Pair<Stop2, Long>> stops = new ArrayList<>();

        Stop2 nextStop = nextStop(curStop);
        while (duration > 0) {
            // A stop of another route has no next stop, so the whole remaining duration is placed
            // on curStop.
            if (nextStop == null) {
                stops.add(Pair.of(curStop, (long) (duration * 1000)));
                break;
            }

            long distance = Math.round(scaleDistance(curStop.getDistanceToNext()) * 1000);
            if (distance == 0) {
                distance = 1;
            }

            stops.add(Pair.of(nextStop, distance));
            duration -= distance / 1000.0f;

            if (nextStop.getHubId() != null) {
                int delay = trip.getDwellTime(null);
                stops.add(Pair.of(nextStop, (long) delay * 1000));
                duration -= delay;
            }

            curStop = nextStop;
            nextStop = nextStop(nextStop);
        }

        return stops;
    }

    /**
     * Returns an empty list when the stop does not list this route. For each trip of this route,
     * the first schedule entry for channelStop gives that trip's offset, and the results are
     * sorted by offset, smallest first.
     */
    @Override
    public List<Pair<Trip, Integer>> getTripsForStop(Stop3 channelStop) {
        List<Pair<Trip, Integer>> result = new ArrayList<>();

        if (channelStop == null || !channelStop.getLines().contains(this))
            return result;

        for (Trip trip : owner.getTrips()) {
            if (trip.getRoute().getId() == id) {
                List<Pair<Stop3, Integer>> schedule = getTripSchedule(trip);

                if (schedule != null) {
                    for (Pair<Stop3, Integer> pair : schedule) {
                        if (pair.first.equals(channelStop)) {
                            result.add(Pair.of(trip, pair.second));
                            break;
                        }
                    }
                }
            }
        }

        result.sort(Comparator.comparing(PolylineRoute::toPairIndex));
        return result;
    }

    /**
     * Of the two stops nearest the trip start, the one with the larger sequence is taken; of the
     * two nearest the end, the one with the smaller. For example, a start near stops 4 and 5 and
     * an end near 2 and 3 give stops 5 and 2.
     */
    @Override
    public Stop2 findTripStop(Trip trip) {
        // Nearest stop
        Stop2 nearestFromStop = findNearestStop(trip.getOrigin(), stops, null);
        Stop2 nearestToStop = findNearestStop(trip.getOrigin(), stops, nearestFromStop);

        Stop2 fromStop = null;
        if (nearestFromStop != null) {
            if (nearestToStop != null && nearestFromStop.getSequence() < nearestToStop.getSequence())
                fromStop = nearestToStop;
            else
                fromStop = nearestFromStop;
        } else {
            fromStop = nearestToStop;
        }

        Stop2 nearestFromStopDest = findNearestStop(trip.getDestination(), stops, null);
        Stop2 nearestToStopDest = findNearestStop(trip.getDestination(), stops, nearestFromStopDest);

        Stop2 toStop = null;
        if (nearestFromStopDest != null) {
            if (nearestToStopDest == null || nearestFromStopDest.getSequence() < nearestToStopDest.getSequence())
                toStop = nearestFromStopDest;
            else
                toStop = nearestToStopDest;
        } else {
            toStop = nearestToStopDest;
        }

        // The start stop is returned only when its sequence exceeds the end stop's and it lies
        // within 250 of the trip start; otherwise the result is null.
        if (fromStop != null && toStop != null && fromStop.getSequence() > toStop.getSequence() &&
                GeoUtils.distanceBetween(fromStop.getPosition(), trip.getOrigin()) < 250) {
            return fromStop;
        }

        return null;
    }
}
