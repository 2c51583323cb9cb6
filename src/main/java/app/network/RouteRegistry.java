/*
 * Holds the route list in memory, built either from the local box store or from a server JSON
 * reply, and tracks the buses shown on the map per route. A registry loaded from storage starts as
 * saved; one parsed from the server starts unsaved, and persist writes it by replacing all stored
 * routes, points and stops in one transaction. Favorites live in their own box: they are checked
 * per route id during construction and written by setFavorite. Static helpers add a lazily filled
 * Cyrillic-to-Latin transliteration table and stored-route counts.
 */
package app.network;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.Bus;
import com.garratro.billet.commonlib.data.BusRaw;
import com.garratro.billet.commonlib.data.dto.RouteDto;
import com.garratro.billet.commonlib.data.dto.RouteDtoEntityInfo;
import com.garratro.billet.commonlib.data.dto.RouteDtoFav;
import com.garratro.billet.commonlib.data.dto.RouteDtoFavEntityInfo;
import com.garratro.billet.commonlib.data.dto.RoutePoint;
import com.garratro.billet.commonlib.data.dto.RoutePointEntityInfo;
import com.garratro.billet.commonlib.data.dto.Stop;
import com.garratro.billet.commonlib.data.dto.StopEntityInfo;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import prefs.Prefs;

/**
 * Реестр маршрутов
 */
public class RouteRegistry {

    /**
     * Every bus added through updateBus; each one is also in its route's buses list, and removeBus
     * updates both.
     */
    public final List<Bus> buses = new LinkedList<>();

    /**
     * Routes keyed by route id.
     */
    private final Map<Long, RouteDto> routes = new LinkedHashMap<>();

    /**
     * Union of all routes' stops, filled on the first getStops call and not rebuilt afterwards.
     */
    private List<Stop> cachedStops;
    private static final HashMap<Character, String> translitTable = new HashMap<>();

    /**
     * True when the routes in memory already match storage; persist writes only while this is
     * false.
     */
    private boolean saved;

    /**
     * Удалить все маршруты, точки маршрутов и остановки
     */
    public static void clearAll() {
        // Runs in one transaction so routes, points and stops are cleared together.
        App.getBoxStore().runInTx(RouteRegistry::clearBoxes);
    }

    /**
     * Loads routes in sortKey order, attaches each route's stops and points, and starts it with an
     * empty bus list; loadRouteDtos sets the favorite flags.
     */
    public RouteRegistry() {
        saved = true;
        List<RouteDto> loaded = loadRouteDtos();
        for (RouteDto x : loaded) {
            x.stops = loadStops(x.id);
            x.points = loadPoints(x.id);
            x.buses = new LinkedList<>();
            routes.put(x.id, x);
        }
    }

    /**
     * Parses the content array of the server reply, passing the mapTransliterate preference to
     * RouteDto.fromJson. Routes it rejects are skipped, and each accepted route costs one
     * favorites query.
     */
    public RouteRegistry(String raw) throws JSONException {
        saved = false;
        JSONObject json;
        if (TextUtils.isEmpty(raw)) {
            json = new JSONObject("");
        } else {
            json = new JSONObject(raw);
        }

        JSONArray content = json.getJSONArray("content");
        List<RouteDto> unsorted = new LinkedList<>();
        for (int i = 0; i < content.length(); i++) {
            JSONObject routeJson = content.getJSONObject(i);

            RouteDto route = RouteDto.fromJson(routeJson, Prefs.getBoolean("mapTransliterate"));
            if (route != null) {
                unsorted.add(route);
                route.favorite = isFavorite(route.id);
            }
        }
        Collections.sort(unsorted);

        // Each route is keyed by its id; Collectors.toMap throws IllegalStateException if two
        // routes share an id.
        routes.putAll(
                unsorted.stream().collect(
                        Collectors.toMap(RouteRegistry::routeKey, x -> x))
        );
    }

    private List<RouteDto> loadRouteDtos() {
        List<RouteDto> dtos = App.getBoxStore().boxFor(RouteDto.class).query().order(RouteDtoEntityInfo.sortKey).build().find();
        for (RouteDto x : dtos) {
            x.favorite = isFavorite(x.id);
        }
        return dtos;
    }

    private List<Stop> loadStops(long routeId) {
        return App.getBoxStore().boxFor(Stop.class).query().equal(StopEntityInfo.routeIdProperty, routeId).build().find();
    }

    private List<RoutePoint> loadPoints(long routeId) {
        // Points come back in sortKey order.
        return App.getBoxStore().boxFor(RoutePoint.class).query().equal(RoutePointEntityInfo.routeId, routeId).order(RoutePointEntityInfo.sortKey).build().find();
    }

    /**
     * Upper- and lower-case Cyrillic letters map to Latin spellings, and both hard and soft signs
     * become an apostrophe.
     */
    private static void initTranslitTable() {
        translitTable.put('А', "A");
        translitTable.put('Б', "B");
        translitTable.put('В', "V");
        translitTable.put('Г', "G");
        translitTable.put('Д', "D");
        translitTable.put('Е', "E");
        translitTable.put('Ё', "Yo");
        translitTable.put('Ж', "Zh");
        translitTable.put('З', "Z");
        translitTable.put('И', "I");
        translitTable.put('Й', "J");
        translitTable.put('К', "K");
        translitTable.put('Л', "L");
        translitTable.put('М', "M");
        translitTable.put('Н', "N");
        translitTable.put('О', "O");
        translitTable.put('П', "P");
        translitTable.put('Р', "R");
        translitTable.put('С', "S");
        translitTable.put('Т', "T");
        translitTable.put('У', "U");
        translitTable.put('Ф', "F");
        translitTable.put('Х', "Kh");
        translitTable.put('Ц', "Ts");
        translitTable.put('Ч', "Ch");
        translitTable.put('Ш', "Sh");
        translitTable.put('Щ', "Shh");
        translitTable.put('Ь', "\'");
        translitTable.put('Ъ', "\'");
        translitTable.put('Ы', "Y");
        translitTable.put('Э', "E");
        translitTable.put('Ю', "Yu");
        translitTable.put('Я', "Ya");
        translitTable.put('а', "a");
        translitTable.put('б', "b");
        translitTable.put('в', "v");
        translitTable.put('г', "g");
        translitTable.put('д', "d");
        translitTable.put('е', "e");
        translitTable.put('ё', "yo");
        translitTable.put('ж', "zh");
        translitTable.put('з', "z");
        translitTable.put('и', "i");
        translitTable.put('й', "j");
        translitTable.put('к', "k");
        translitTable.put('л', "l");
        translitTable.put('м', "m");
        translitTable.put('н', "n");
        translitTable.put('о', "o");
        translitTable.put('п', "p");
        translitTable.put('р', "r");
        translitTable.put('с', "s");
        translitTable.put('т', "t");
        translitTable.put('у', "u");
        translitTable.put('ф', "f");
        translitTable.put('х', "kh");
        translitTable.put('ц', "ts");
        translitTable.put('ч', "ch");
        translitTable.put('ш', "sh");
        translitTable.put('щ', "shh");
        translitTable.put('ь', "\'");
        translitTable.put('ъ', "\'");
        translitTable.put('ы', "y");
        translitTable.put('э', "e");
        translitTable.put('ю', "yu");
        translitTable.put('я', "ya");
    }

    private static Long routeKey(RouteDto x) {
        return x.id;
    }

    private boolean isFavorite(long routeId) {
        // One or more favorite rows for the id make the route a favorite.
        long cnt = App.getBoxStore().boxFor(RouteDtoFav.class).query().equal(RouteDtoFavEntityInfo.routeId, routeId).build().count();
        return cnt > 0;
    }

    private static void clearBoxes() {
        App.getBoxStore().boxFor(RouteDto.class).removeAll();
        App.getBoxStore().boxFor(RoutePoint.class).removeAll();
        App.getBoxStore().boxFor(Stop.class).removeAll();
    }

    /**
     * Clears the stored tables before writing, so storage ends up holding exactly this registry's
     * routes, stops and points; persist calls it inside a transaction.
     */
    private void saveAll() {
        clearBoxes();
        for (RouteDto x : routes.values()) {
            App.getBoxStore().boxFor(Stop.class).put(x.stops);
            App.getBoxStore().boxFor(RoutePoint.class).put(x.points);
            App.getBoxStore().boxFor(RouteDto.class).put(x);
        }
    }

    /**
     * Divides by 330; for example, 660 gives 2.0.
     */
    public static float scale(float a) {
        return a / 330f;
    }

    public static int countRoutes() {
        return (int) App.getBoxStore().boxFor(RouteDto.class).count();
    }

    public static String transliterate(String message) {
        synchronized (RouteRegistry.translitTable) {
            // The table is filled on the first call. Characters not in it, such as Latin letters
            // and digits, pass through unchanged, so "Маршрут 5" becomes "Marshrut 5".
            if (RouteRegistry.translitTable.size() == 0) {
                initTranslitTable();
            }
        }
        char[] abcCyr = message.toCharArray();

        StringBuilder result = new StringBuilder();
        for (char x : abcCyr) {
            result.append(translitTable.containsKey(x) ? translitTable.get(x) : x);

        }
        return result.toString();
    }

    /**
     * A bus whose id is already known only gets its position updated from the raw previous and
     * current positions. An unknown id creates a Bus, which is added and shown only if its routeId
     * matches a loaded route. For example, a raw bus with routeId 7 while the routes hold ids 3
     * and 5 adds nothing.
     */
    public void updateBus(@NonNull BusRaw raw, @NonNull GoogleMap map, long delta) {
        for (int i = 0; i < buses.size(); i++) {
            Bus e = buses.get(i);
            if (e.getId() == raw.id) {
                e.updatePositionFromServer(map, raw.posPrev, raw.posCurrent, delta);
                return;
            }
        }

        Bus bus = Bus.fromRaw(raw, this);
        if (bus == null) {
            return;
        }
        for (RouteDto x : routes.values()) {
            if (raw.routeId == x.id) {
                x.buses.add(bus);
                buses.add(bus);
                bus.showOnMap(map);
                return;
            }
        }
    }

    /**
     * The first call returns the freshly built set and later calls return a new copy of the cache,
     * so a caller can change the returned set without touching the cache.
     */
    public Set<Stop> getStops() {
        if (cachedStops == null) {
            Set<Stop> stops = new HashSet<>();
            for (RouteDto x : routes.values()) {
                stops.addAll(x.stops);
            }
            cachedStops = new ArrayList<>(stops);
            return stops;
        } else {
            return new HashSet<>(cachedStops);
        }
    }

    public RouteDto getRoute(long id) {
        return routes.get(id);
    }

    /**
     * Sorts a copy by RouteDto's natural order and leaves the map unchanged.
     */
    public List<RouteDto> getRoutesSorted() {
        List<RouteDto> result = new ArrayList<>(routes.values());
        Collections.sort(result);
        return result;
    }

    /**
     * Returns a stop whose description equals the argument exactly, or null. When several stops
     * match, which one is returned follows HashSet iteration order.
     */
    public Stop findStopByDescription(String description) {
        return getStops()
                .stream()
                .filter(stop -> stopMatches(description, stop))
                .findFirst()
                .orElse(null);
    }

    private static boolean stopMatches(String description, Stop stop) {
        return stop.description.equals(description);
    }


    /**
     * Detaches the bus from the first route that lists it and from the global list, then calls
     * destroy on it.
     */
    public void removeBus(Bus x) {
        for (RouteDto route : routes.values()) {
            if (route.buses.contains(x)) {
                route.buses.remove(x);
                break;
            }
        }
        buses.remove(x);
        x.destroy();
    }

    public void persist() {
        // Only an unsaved registry, one parsed from the server, is written; after that, repeated
        // calls do nothing.
        if (!saved) {
            App.getBoxStore().runInTx(this::saveAll);
            saved = true;
        }
    }

    public void setFavorite(RouteDto route) {
        // Adds a favorite row when the route's flag is set, and otherwise removes every favorite
        // row for the route.
        if (route.favorite) {
            App.getBoxStore().boxFor(RouteDtoFav.class).put(new RouteDtoFav(0, route.id));
        } else {
            App.getBoxStore().boxFor(RouteDtoFav.class).query().equal(RouteDtoFavEntityInfo.routeId, route.id).build().remove();
        }
    }
}
