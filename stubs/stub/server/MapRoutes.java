/*
 * Part of the server stand-in (see StubServer): the transit network of the map screens. Routes
 * (services) with their stops and shapes come from seed.json's mapRoutes, filtered by city
 * (fieldIds); the buses of mapBuses move one shape point along their route on every device-list
 * call, and each reply carries the previous and the current position. Each row is written in both
 * shapes the app reads: RouteRegistry's (seqno, lat, lng, names) and RetrofitClient's RouteRaw /
 * TransportItem (order, latlon, stopId, localizationMap; latlon1 current, latlon2 previous).
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

final class MapRoutes {

    private MapRoutes() {
    }

    static void register(StubServer server) {
        StubState state = server.state;

        // Route list: {"content":[{id, name, sortKey, points:[{seqno, lat, lng, distanceToNext}], stops:[...]}]}
        server.on("GET", "api/v2/services", true, call -> {
            String fieldIds = call.param("fieldIds");
            JsonArray content = new JsonArray();
            for (JsonElement e : state.list("mapRoutes")) {
                JsonObject route = e.getAsJsonObject();
                if (fieldIds != null && !fieldIds.isEmpty()
                        && !java.util.Arrays.asList(fieldIds.split(",")).contains(route.get("fieldId").getAsString())) {
                    continue;
                }
                content.add(routeJson(route));
            }
            JsonObject reply = page(content, call);
            return reply == null ? StubServer.Reply.error(400, "invalid_page") : utf8(reply);
        });

        // Device list: {"content":[{id, serviceId, number, prevLat, prevLng, lat, lng}]}; every call moves each bus on.
        server.on("GET", "api/v2/services/devices", true, call -> {
            JsonArray content = new JsonArray();
            for (JsonElement e : state.list("mapBuses")) {
                JsonObject bus = e.getAsJsonObject();
                JsonObject route = route(state, bus.get("serviceId").getAsLong());
                if (route == null) {
                    continue;
                }
                JsonArray points = route.getAsJsonArray("points");
                int prev = bus.get("point").getAsInt() % points.size();
                int cur = (prev + 1) % points.size();
                bus.addProperty("point", cur);
                JsonObject dto = new JsonObject();
                dto.addProperty("id", bus.get("id").getAsLong());
                dto.addProperty("serviceId", bus.get("serviceId").getAsLong());
                dto.addProperty("number", bus.get("number").getAsString());
                dto.addProperty("prevLat", points.get(prev).getAsJsonArray().get(0).getAsDouble());
                dto.addProperty("prevLng", points.get(prev).getAsJsonArray().get(1).getAsDouble());
                dto.addProperty("lat", points.get(cur).getAsJsonArray().get(0).getAsDouble());
                dto.addProperty("lng", points.get(cur).getAsJsonArray().get(1).getAsDouble());
                dto.addProperty("name", bus.get("number").getAsString());
                dto.add("latlon1", latlon(points.get(cur).getAsJsonArray()));
                dto.add("latlon2", latlon(points.get(prev).getAsJsonArray()));
                content.add(dto);
            }
            JsonObject reply = page(content, call);
            return reply == null ? StubServer.Reply.error(400, "invalid_page") : utf8(reply);
        });
    }

    /** The app's Volley requests read the charset from Content-Type (Latin-1 when none is named). */
    private static StubServer.Reply utf8(JsonObject reply) {
        return StubServer.Reply.bytes(reply.toString().getBytes(StandardCharsets.UTF_8), "application/json;charset=UTF-8");
    }

    private static JsonObject route(StubState state, long id) {
        for (JsonElement e : state.list("mapRoutes")) {
            if (e.getAsJsonObject().get("id").getAsLong() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject routeJson(JsonObject route) {
        JsonObject dto = new JsonObject();
        dto.addProperty("id", route.get("id").getAsLong());
        dto.addProperty("name", route.get("name").getAsString());
        dto.addProperty("sortKey", route.get("sortKey").getAsInt());
        dto.addProperty("fieldId", route.get("fieldId").getAsString());
        dto.addProperty("shortName", route.get("name").getAsString());
        if (route.has("color")) {
            JsonObject params = new JsonObject();
            params.addProperty("color", route.get("color").getAsString());
            dto.add("params", params);
        }
        JsonArray shape = route.getAsJsonArray("points");
        JsonArray seq = route.getAsJsonArray("stops");
        JsonArray points = new JsonArray();
        for (int i = 0; i < shape.size(); i++) {
            JsonArray p = shape.get(i).getAsJsonArray();
            JsonObject point = new JsonObject();
            point.addProperty("seqno", i);
            point.addProperty("lat", p.get(0).getAsDouble());
            point.addProperty("lng", p.get(1).getAsDouble());
            point.addProperty("distanceToNext", i + 1 < shape.size() ? metres(p, shape.get(i + 1).getAsJsonArray()) : 0);
            point.addProperty("id", route.get("id").getAsLong() * 1000 + i);
            point.addProperty("order", i);
            point.addProperty("direction", 1);
            point.add("latlon", latlon(p));
            for (JsonElement e : seq) {
                if (metres(p, latLng(e.getAsJsonObject())) < 30) {
                    point.addProperty("stopId", e.getAsJsonObject().get("id").getAsLong());
                }
            }
            points.add(point);
        }
        dto.add("points", points);
        JsonArray stops = new JsonArray();
        for (int i = 0; i < seq.size(); i++) {
            JsonObject s = seq.get(i).getAsJsonObject();
            JsonObject stop = s.deepCopy();
            stop.addProperty("seqno", i);
            stop.addProperty("routePointId", nearestPoint(shape, s));
            stop.addProperty("distanceToNext", i + 1 < seq.size() ? metres(latLng(s), latLng(seq.get(i + 1).getAsJsonObject())) : 0);
            stop.addProperty("name", s.get("description").getAsString());
            stop.addProperty("shortName", s.get("description").getAsString());
            stop.add("latlon", latlon(latLng(s)));
            stop.add("localizationMap", s.get("names"));
            stops.add(stop);
        }
        dto.add("stops", stops);
        return dto;
    }

    /** RouteRaw.LatLon of a [lat, lng] pair. */
    private static JsonObject latlon(JsonArray p) {
        JsonObject o = new JsonObject();
        o.addProperty("lat", p.get(0).getAsDouble());
        o.addProperty("lon", p.get(1).getAsDouble());
        return o;
    }

    private static JsonArray latLng(JsonObject stop) {
        JsonArray a = new JsonArray();
        a.add(stop.get("lat").getAsDouble());
        a.add(stop.get("lng").getAsDouble());
        return a;
    }

    private static int nearestPoint(JsonArray shape, JsonObject stop) {
        int best = 0;
        double bestD = Double.MAX_VALUE;
        for (int i = 0; i < shape.size(); i++) {
            double d = metres(shape.get(i).getAsJsonArray(), latLng(stop));
            if (d < bestD) {
                bestD = d;
                best = i;
            }
        }
        return best;
    }

    /** Great-circle metres between two [lat, lng] pairs. */
    static double metres(JsonArray a, JsonArray b) {
        double lat1 = Math.toRadians(a.get(0).getAsDouble()), lat2 = Math.toRadians(b.get(0).getAsDouble());
        double dLat = lat2 - lat1, dLng = Math.toRadians(b.get(1).getAsDouble() - a.get(1).getAsDouble());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return Math.round(2 * 6371000.0 * Math.asin(Math.min(1.0, Math.sqrt(h))));
    }

    /** One page of a list, as page and page_size ask (first page, all rows by default); null for a bad page. */
    private static JsonObject page(JsonArray all, StubServer.Call call) {
        int page;
        int size;
        try {
            page = call.param("page") == null ? 0 : Integer.parseInt(call.param("page"));
            size = call.param("page_size") == null ? Math.max(1, all.size()) : Integer.parseInt(call.param("page_size"));
        } catch (NumberFormatException e) {
            return null;
        }
        if (page < 0 || size < 1) {
            return null;
        }
        JsonArray content = new JsonArray();
        for (int i = page * size; i < Math.min(all.size(), (page + 1) * size); i++) {
            content.add(all.get(i));
        }
        JsonObject reply = new JsonObject();
        reply.add("content", content);
        reply.addProperty("totalElements", all.size());
        reply.addProperty("number", page);
        reply.addProperty("size", size);
        return reply;
    }
}
