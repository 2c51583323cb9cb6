/*
 * The route selection of the map's route list, one per app: the selected routes with the colour
 * each got and the line drawn for it on the map. Selecting a route draws its shape in the next free
 * colour; the buses, stops and camera bounds the map shows follow the selection.
 */
package routing;

import android.content.Context;
import android.graphics.Color;

import com.garratro.billet.commonlib.data.Bus;
import com.garratro.billet.commonlib.data.dto.RouteDto;
import com.garratro.billet.commonlib.data.dto.RoutePoint;
import com.garratro.billet.commonlib.data.dto.Stop;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RouteStore {

    /**
     * Mode of the list: routes are selected one or more at a time.
     */
    public static final int MODE_SELECT = 0;

    private static final int[] COLORS = {
            Color.parseColor("#E53935"), Color.parseColor("#1E88E5"), Color.parseColor("#43A047"),
            Color.parseColor("#FB8C00"), Color.parseColor("#8E24AA"), Color.parseColor("#00897B")};

    private static RouteStore instance;

    private final Map<RouteDto, Integer> colors = new LinkedHashMap<>();
    private final Map<RouteDto, Polyline> lines = new LinkedHashMap<>();

    public static synchronized RouteStore getInstance(Context context) {
        if (instance == null) {
            instance = new RouteStore();
        }
        return instance;
    }

    public int getMode() {
        return MODE_SELECT;
    }

    /**
     * The colour of a selected route, 0 for a route not selected.
     */
    public int getColor(RouteDto route) {
        Integer c = colors.get(route);
        return c == null ? 0 : c;
    }

    public boolean isSelected(RouteDto route) {
        return colors.containsKey(route);
    }

    public boolean isSelectionEmpty() {
        return colors.isEmpty();
    }

    public RouteDto select(RouteDto route, GoogleMap map) {
        int color = COLORS[colors.size() % COLORS.length];
        for (int c : COLORS) {
            if (!colors.containsValue(c)) {
                color = c;
                break;
            }
        }
        colors.put(route, color);
        if (map != null && route.points.size() > 1) {
            PolylineOptions options = new PolylineOptions().color(color).width(8f).zIndex(1f);
            for (RoutePoint p : route.points) {
                options.add(p.getLatLng());
            }
            lines.put(route, map.addPolyline(options));
        }
        return route;
    }

    public void deselect(RouteDto route) {
        colors.remove(route);
        Polyline line = lines.remove(route);
        if (line != null) {
            line.remove();
        }
    }

    /**
     * Deselects every route and returns the routes that were selected.
     */
    public List<RouteDto> clearSelected() {
        List<RouteDto> result = new ArrayList<>(colors.keySet());
        for (RouteDto route : result) {
            deselect(route);
        }
        return result;
    }

    /**
     * The buses of the selected routes, or all the given buses when nothing is selected and
     * availableOnly is set.
     */
    public Set<Bus> getBuses(List<Bus> buses, boolean availableOnly) {
        Set<Bus> result = new HashSet<>();
        for (Bus bus : buses) {
            if (colors.isEmpty() ? availableOnly : isSelected(bus.route)) {
                result.add(bus);
            }
        }
        return result;
    }

    public Set<Stop> getStops() {
        Set<Stop> result = new HashSet<>();
        for (RouteDto route : colors.keySet()) {
            result.addAll(route.stops);
        }
        return result;
    }

    /**
     * Bounds around the selected routes' shapes (with expand: also their buses); null with nothing
     * selected.
     */
    public LatLngBounds getBounds(boolean expand) {
        if (colors.isEmpty()) {
            return null;
        }
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        boolean any = false;
        for (RouteDto route : colors.keySet()) {
            for (RoutePoint p : route.points) {
                builder.include(p.getLatLng());
                any = true;
            }
            for (Stop s : route.stops) {
                builder.include(s.getLatLng());
                any = true;
            }
            if (expand) {
                for (Bus bus : route.buses) {
                    if (bus.posCurrent != null) {
                        builder.include(bus.posCurrent);
                        any = true;
                    }
                }
            }
        }
        return any ? builder.build() : null;
    }
}
