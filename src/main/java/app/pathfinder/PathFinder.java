/*
 * Finds a path between two stops of a RouteRegistry: riding along routes from stop to stop and
 * walking between nearby stops of different routes to change, the cheapest by the search mode
 * (TIME: riding at the buses' average speed, walking at 1.4 m/s plus a fixed change penalty).
 * The result lists the path's parts in order: a RouteItem per ride on one route and a
 * StopPairItem per walk; null when the stops are not connected. The search checks for thread
 * interruption and throws InterruptedException when cancelled.
 */
package app.pathfinder;

import android.graphics.Color;

import com.garratro.billet.clientv2.control.SearchMode;
import com.garratro.billet.commonlib.data.Bus;
import com.garratro.billet.commonlib.data.dto.RouteDto;
import com.garratro.billet.commonlib.data.dto.Stop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import app.network.RouteRegistry;
import app.path.MapItem;
import app.path.RouteItem;
import app.path.StopPairItem;

/**
 * Runs Dijkstra's search over stops, with costs in seconds. A ride edge to the route's next stop
 * costs its metres divided by Bus.AVERAGE_SPEED. A walk edge to any stop of another route within
 * MAX_WALK_METERS costs metres/WALK_SPEED plus CHANGE_PENALTY_SECONDS.
 */
public class PathFinder {

    /**
     * Longest walk between two stops to change routes, in metres.
     */
    public static final double MAX_WALK_METERS = 500;
    /**
     * Metres per second. A full 500 m walk costs about 357 s, plus the 300 s penalty, so about 657
     * s in all.
     */
    private static final double WALK_SPEED = 1.4;
    private static final double CHANGE_PENALTY_SECONDS = 300;
    private static final int RIDE_COLOR = Color.parseColor("#3F51B5");
    private static final int WALK_COLOR = Color.parseColor("#757575");

    private final SearchMode mode;
    private final RouteRegistry registry;

    public PathFinder(SearchMode mode, RouteRegistry registry) {
        this.mode = mode;
        this.registry = registry;
    }

    /**
     * The best-known edge into a stop: the stop it came from, whether it was walked, and its
     * length. Following from back from the end stop rebuilds the path.
     */
    private static final class Step {
        final Stop from;
        final boolean walk;
        final double meters;

        Step(Stop from, boolean walk, double meters) {
            this.from = from;
            this.walk = walk;
            this.meters = meters;
        }
    }

    public List<MapItem> find(Stop start, Stop end) throws InterruptedException {
        List<Stop> all = new ArrayList<>(registry.getStops());
        Map<Stop, Double> cost = new HashMap<>();
        Map<Stop, Step> prev = new HashMap<>();
        // The comparator reads the cost map, so a queued stop's cost must not change in place.
        // relax removes the stop before updating its cost and then re-adds it.
        PriorityQueue<Stop> queue = new PriorityQueue<>((a, b) -> Double.compare(cost.get(a), cost.get(b)));
        cost.put(start, 0.0);
        queue.add(start);
        while (!queue.isEmpty()) {
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            Stop stop = queue.poll();
            // Once the end stop is polled its cost is final, so the search stops early.
            if (stop == end) {
                break;
            }
            double base = cost.get(stop);
            RouteDto route = registry.getRoute(stop.routeId);
            if (route != null) {
                Stop next = nextStop(route, stop);
                if (next != null) {
                    // The stored distance to the next stop is used when it is positive; zero or
                    // less falls back to the straight-line distance.
                    double meters = stop.distanceToNext;
                    if (meters <= 0) {
                        meters = distance(stop, next);
                    }
                    relax(queue, cost, prev, stop, next, base + meters / Bus.AVERAGE_SPEED,
                            new Step(stop, false, meters));
                }
            }
            // Every polled stop scans all stops for walking changes, so each poll costs one
            // distance check per stop in the registry.
            for (Stop other : all) {
                // Stops on the same route are never walked to; they are reached by riding.
                if (other.routeId == stop.routeId) {
                    continue;
                }
                double meters = distance(stop, other);
                if (meters <= MAX_WALK_METERS) {
                    relax(queue, cost, prev, stop, other,
                            base + meters / WALK_SPEED + CHANGE_PENALTY_SECONDS,
                            new Step(stop, true, meters));
                }
            }
        }
        // An unreached end gives null. When start equals end the check passes, the loop below adds
        // nothing, and an empty list comes back.
        if (end != start && !prev.containsKey(end)) {
            return null;
        }
        List<Stop> stops = new ArrayList<>();
        List<Step> steps = new ArrayList<>();
        // Walks prev back from the end stop; each step's from field is the stop before it.
        for (Stop s = end; s != start; s = prev.get(s).from) {
            stops.add(s);
            steps.add(prev.get(s));
        }
        // Reversed into start-to-end order, so stops.get(i) is the stop reached by steps.get(i).
        Collections.reverse(stops);
        Collections.reverse(steps);
        return toItems(start, stops, steps);
    }

    private static void relax(PriorityQueue<Stop> queue, Map<Stop, Double> cost, Map<Stop, Step> prev,
                              Stop from, Stop to, double newCost, Step step) {
        Double old = cost.get(to);
        // Only a strictly cheaper cost replaces the old one, so on a tie the path found first is
        // kept.
        if (old == null || newCost < old) {
            // PriorityQueue does not reorder an element whose key changes, so the stop is taken
            // out and re-added around the cost update.
            queue.remove(to);
            cost.put(to, newCost);
            prev.put(to, step);
            queue.add(to);
        }
    }

    /**
     * Merges consecutive ride steps into one RouteItem from the first stop to the last, with their
     * metres summed. Each walk step becomes its own StopPairItem and closes any open ride. For
     * example, ride, ride, walk, ride gives RouteItem, StopPairItem, RouteItem.
     */
    private List<MapItem> toItems(Stop start, List<Stop> stops, List<Step> steps) {
        List<MapItem> items = new ArrayList<>();
        Stop rideStart = null;
        double rideMeters = 0;
        Stop current = start;
        for (int i = 0; i < stops.size(); i++) {
            Step step = steps.get(i);
            Stop to = stops.get(i);
            if (step.walk) {
                if (rideStart != null) {
                    addRide(items, rideStart, current, rideMeters);
                    rideStart = null;
                    rideMeters = 0;
                }
                items.add(new StopPairItem(registry.getRoute(current.routeId), current,
                        registry.getRoute(to.routeId), to, (int) Math.round(step.meters), WALK_COLOR));
            } else {
                if (rideStart == null) {
                    rideStart = current;
                }
                // Two ride steps of 400 m and 650 m make a single 1050 m ride.
                rideMeters += step.meters;
            }
            current = to;
        }
        // Closes a ride that runs up to the end stop.
        if (rideStart != null) {
            addRide(items, rideStart, current, rideMeters);
        }
        // Both id and pathId are set to the item's position in the result.
        for (int i = 0; i < items.size(); i++) {
            items.get(i).id = i;
            items.get(i).pathId = i;
        }
        return items;
    }

    private void addRide(List<MapItem> items, Stop from, Stop to, double meters) {
        items.add(new RouteItem(registry.getRoute(from.routeId), from, to, (int) Math.round(meters), RIDE_COLOR));
    }

    /**
     * Returns the stop with the smallest seqno above the given one, so the order of route.stops
     * does not matter. The last stop of a route gives null.
     */
    private static Stop nextStop(RouteDto route, Stop stop) {
        Stop best = null;
        for (Stop s : route.stops) {
            if (s.seqno > stop.seqno && (best == null || s.seqno < best.seqno)) {
                best = s;
            }
        }
        return best;
    }

    /**
     * Great-circle distance in metres.
     */
    static double distance(Stop a, Stop b) {
        // Haversine formula using the Earth's mean radius in metres.
        double r = 6371000;
        double dLat = Math.toRadians(b.lat - a.lat);
        double dLng = Math.toRadians(b.lng - a.lng);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a.lat))
                * Math.cos(Math.toRadians(b.lat)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.sqrt(h));
    }
}
