/*
 * A transit route (service) as kept in ObjectBox: the server id, its name and its place in the
 * route list. Its stops, shape points and live buses are attached in memory by RouteRegistry, as is
 * the favorite flag, which lives in RouteDtoFav. fromJson reads one entry of api/v2/services.
 */
package com.garratro.billet.commonlib.data.dto;

import com.garratro.billet.commonlib.data.Bus;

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

        public RouteTime(float seconds) {
            this.val = seconds;
        }

        public float getMinutes() {
            return val / 60f;
        }
    }

    public long id;
    public String name;
    public int sortKey;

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
