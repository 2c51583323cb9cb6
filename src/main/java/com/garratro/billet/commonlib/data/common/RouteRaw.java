/*
 * A route as the server sends it (api/v2/services): names, display params (such as "color"), its
 * track points in order and its stops. getValidPoints drops points without a usable position.
 */
package com.garratro.billet.commonlib.data.common;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RouteRaw {
    public long id;
    public String name;
    public String shortName;
    public Map<String, String> params;
    public List<RoutePoint> points;
    public List<RouteStop> stops;

    public RouteRaw() {
    }

    /**
     * The points that carry a position, in server order; an empty list when there are none.
     */
    public List<RoutePoint> getValidPoints() {
        List<RoutePoint> valid = new ArrayList<>();
        if (points == null) {
            return valid;
        }
        for (RoutePoint point : points) {
            if (point != null && point.latlon != null && point.latlon.isValid()) {
                valid.add(point);
            }
        }
        return valid;
    }

    /**
     * A position in degrees as the server writes it.
     */
    public static class LatLon {
        public Double lat;
        public Double lon;

        public boolean isValid() {
            return lat != null && lon != null
                    && lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180;
        }

        public LatLng getLatLng() {
            return new LatLng(lat, lon);
        }
    }

    /**
     * One track point: its order along the route, its direction (0 = back), its position and,
     * at a stop, the stop id and the service trip point.
     */
    public static class RoutePoint {
        public long id;
        public int order;
        public Integer direction;
        public Long stopId;
        public LatLon latlon;
        public ServiceTripPoint serviceTripPoint;
    }

    public static class ServiceTripPoint {
        public Long id;
        public String name;
        public ServiceTripPointParams params;
    }

    /**
     * finalRouteIds: ids (as text) of the routes for which this point ends a service trip.
     */
    public static class ServiceTripPointParams {
        public List<String> finalRouteIds;
    }

    public static class RouteStop {
        public long id;
        public String name;
        public String shortName;
        public LatLon latlon;
        public Map<String, String> localizationMap;
    }
}
