/*
 * A transit route (service) as kept in ObjectBox: the server id, its name and its place in the
 * route list. Its stops, shape points and live buses are attached in memory by RouteRegistry, as is
 * the favorite flag, which lives in RouteDtoFav. fromJson reads one entry of api/v2/services.
 */
package com.garratro.billet.commonlib.data.dto;

import com.garratro.billet.commonlib.data.Bus;

import androidx.core.util.Pair;

import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.saptco.android.afct.R;

import io.objectbox.annotation.Entity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import app.network.RouteRegistry;

@Entity
public class RouteDto implements Comparable<RouteDto> {

    /**
     * A time to a stop or bus, in seconds.
     */
    public static class RouteTime {
        public final float val;
        /**
         * The distance the time is for, in metres (0 when not known).
         */
        public final float distance;

        public RouteTime(float seconds) {
            this(seconds, 0f);
        }

        public RouteTime(float seconds, float metres) {
            this.val = seconds;
            this.distance = metres;
        }

        public float getMinutes() {
            return val / 60f;
        }

        /**
         * Estimated time of arrival, in minutes.
         */
        public float getEta() {
            return getMinutes();
        }

        /**
         * The time in minutes (as a headway: to the bus ahead).
         */
        public float getTime() {
            return getMinutes();
        }

        public float getDistance() {
            return distance;
        }
    }

    public long id;
    public String name;
    public int sortKey;
    public String transportType;

    public transient boolean favorite;
    public transient List<Stop> stops = new ArrayList<>();
    public transient List<RoutePoint> points = new ArrayList<>();
    public transient List<Bus> buses = new LinkedList<>();

    public RouteDto() {
    }

    /**
     * Null when the entry has no id. Names of the route and its stops are transliterated when
     * transliterate is set.
     */
    public static RouteDto fromJson(JSONObject json, boolean transliterate) {
        if (!json.has("id")) {
            return null;
        }
        RouteDto route = new RouteDto();
        route.id = json.optLong("id");
        route.name = json.optString("name", "");
        route.sortKey = json.optInt("sortKey");
        route.transportType = json.optString("transportType", "bus");
        if (transliterate) {
            route.name = RouteRegistry.transliterate(route.name);
        }
        JSONArray points = json.optJSONArray("points");
        if (points != null) {
            for (int i = 0; i < points.length(); i++) {
                JSONObject p = points.optJSONObject(i);
                RoutePoint point = new RoutePoint();
                point.routeId = route.id;
                point.sortKey = i;
                point.seqno = p.optInt("seqno", i);
                point.lat = p.optDouble("lat");
                point.lng = p.optDouble("lng");
                point.distanceToNext = (float) p.optDouble("distanceToNext", 0);
                route.points.add(point);
            }
        }
        JSONArray stops = json.optJSONArray("stops");
        if (stops != null) {
            for (int i = 0; i < stops.length(); i++) {
                JSONObject s = stops.optJSONObject(i);
                Stop stop = new Stop();
                stop.serverId = s.optLong("id");
                stop.routeId = route.id;
                stop.routePointId = s.optLong("routePointId");
                stop.seqno = s.optInt("seqno", i);
                stop.lat = s.optDouble("lat");
                stop.lng = s.optDouble("lng");
                stop.distanceToNext = (float) s.optDouble("distanceToNext", 0);
                stop.description = s.optString("description", "");
                if (transliterate) {
                    stop.description = RouteRegistry.transliterate(stop.description);
                }
                JSONObject names = s.optJSONObject("names");
                if (names != null) {
                    Map<String, String> map = new HashMap<>();
                    for (Iterator<String> it = names.keys(); it.hasNext(); ) {
                        String lang = it.next();
                        map.put(lang, names.optString(lang));
                    }
                    stop.localizationMap = map;
                }
                route.stops.add(stop);
            }
        }
        return route;
    }

    public int getIconResId() {
        if (SettingsManager.getInstance().isTrolleybusType(transportType)) {
            return R.mipmap.ic_trolley_white_128px;
        }
        if (SettingsManager.getInstance().isTramType(transportType)) {
            return R.mipmap.ic_tram_white_128px;
        }
        return R.drawable.ic_transport_bus_black;
    }

    /**
     * The route's buses in their order along the route, each with its headway: the time and
     * distance from the bus behind it (the first bus: from the start of the route).
     */
    public List<Pair<Bus, RouteTime>> getBusArrivals() {
        List<Bus> sorted = new ArrayList<>(buses);
        sorted.sort((a, b) -> Integer.compare(seqnoOf(b), seqnoOf(a)));
        List<Pair<Bus, RouteTime>> result = new ArrayList<>();
        for (int i = 0; i < sorted.size(); i++) {
            int from = i + 1 < sorted.size() ? seqnoOf(sorted.get(i + 1)) : 0;
            float metres = distanceBetween(from, seqnoOf(sorted.get(i)));
            result.add(Pair.create(sorted.get(i), new RouteTime(metres / Bus.AVERAGE_SPEED, metres)));
        }
        return result;
    }

    /**
     * Up to count stops ahead of the given route point, each with the time to reach it.
     */
    public List<Pair<Stop, RouteTime>> getNextStops(RoutePoint from, int count) {
        List<Pair<Stop, RouteTime>> result = new ArrayList<>();
        if (from == null) {
            return result;
        }
        for (Stop stop : stops) {
            int at = pointSeqno(stop);
            if (at >= from.seqno && result.size() < count) {
                float metres = distanceBetween(from.seqno, at);
                result.add(Pair.create(stop, new RouteTime(metres / Bus.AVERAGE_SPEED, metres)));
            }
        }
        return result;
    }

    /**
     * The shape points strictly between two stops of this route, in route order.
     */
    public List<RoutePoint> getPointsBetween(Stop start, Stop end) {
        int lo = Math.min(pointSeqno(start), pointSeqno(end));
        int hi = Math.max(pointSeqno(start), pointSeqno(end));
        List<RoutePoint> result = new ArrayList<>();
        for (RoutePoint p : points) {
            if (p.seqno > lo && p.seqno < hi) {
                result.add(p);
            }
        }
        return result;
    }

    /**
     * The shape points strictly between two route points, in route order; a new list the caller
     * may add to.
     */
    public List<RoutePoint> getPointsBetween(RoutePoint start, RoutePoint end) {
        List<RoutePoint> result = new ArrayList<>();
        if (start == null || end == null) {
            return result;
        }
        int lo = Math.min(start.seqno, end.seqno);
        int hi = Math.max(start.seqno, end.seqno);
        for (RoutePoint p : points) {
            if (p.seqno > lo && p.seqno < hi) {
                result.add(p);
            }
        }
        return result;
    }

    /**
     * The stops of this route from start to end, both included.
     */
    public List<Stop> getStopsBetween(Stop start, Stop end) {
        int lo = Math.min(start.seqno, end.seqno);
        int hi = Math.max(start.seqno, end.seqno);
        List<Stop> result = new ArrayList<>();
        for (Stop s : stops) {
            if (s.seqno >= lo && s.seqno <= hi) {
                result.add(s);
            }
        }
        return result;
    }

    /**
     * Metres along the route's points from seqno from to seqno to.
     */
    public float distanceBetween(int from, int to) {
        float sum = 0f;
        for (RoutePoint p : points) {
            if (p.seqno >= from && p.seqno < to) {
                sum += p.distanceToNext;
            }
        }
        return sum;
    }

    /**
     * The seqno of the shape point a stop stands at (its routePointId names the point by its
     * seqno), or the stop's own seqno when the route has no such point.
     */
    public int pointSeqno(Stop stop) {
        for (RoutePoint p : points) {
            if (p.seqno == stop.routePointId) {
                return p.seqno;
            }
        }
        return stop.seqno;
    }

    private static int seqnoOf(Bus bus) {
        RoutePoint p = bus.getCurrentRoutePoint();
        return p == null ? 0 : p.seqno;
    }

    /**
     * By sortKey, then by name.
     */
    @Override
    public int compareTo(RouteDto o) {
        int c = Integer.compare(sortKey, o.sortKey);
        if (c != 0) {
            return c;
        }
        return String.valueOf(name).compareTo(String.valueOf(o.name));
    }
}
