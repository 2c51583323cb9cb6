/*
 * A vehicle shown on the map: made from a BusRaw of a loaded route, it keeps its last server
 * position and its marker, moves the marker when a newer position arrives and takes it off the map
 * when destroyed. pointQueue holds the route points from the one nearest the bus to the end of the
 * route; times to stops ahead are estimated along them at an average speed. A frozen bus is kept
 * even when a bus list no longer holds it (the dispatch list freezes the buses it shows).
 */
package com.garratro.billet.commonlib.data;

import android.content.Context;

import com.garratro.billet.commonlib.data.dto.RouteDto;
import com.garratro.billet.commonlib.data.dto.RoutePoint;
import com.garratro.billet.commonlib.data.dto.Stop;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.saptco.android.afct.R;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import app.network.RouteRegistry;

public class Bus {

    /**
     * Average speed used for arrival estimates, in metres per second (25 km/h).
     */
    public static final float AVERAGE_SPEED = 25f / 3.6f;

    /**
     * Colour of the info windows; refreshed from the settings on every bus timer tick.
     */
    public static int colorInfoWindow;

    /**
     * Buses coloured or shown with an info window by a screen, so that clearTmp can undo it.
     */
    private static final Set<Bus> tmpBuses = new HashSet<>();

    private final long id;
    private final long routeId;
    private final String number;
    public final RouteDto route;
    public LatLng posCurrent;
    public LatLng posPrev;
    public final LinkedList<RoutePoint> pointQueue = new LinkedList<>();
    private Marker marker;
    private boolean freeze;
    private boolean visible = true;
    private Integer color;

    private Bus(long id, RouteDto route, String number, LatLng position) {
        this.id = id;
        this.route = route;
        this.routeId = route.id;
        this.number = number;
        this.posCurrent = position;
        fillQueue();
    }

    /**
     * Null when the registry has no route with the bus's route id.
     */
    public static Bus fromRaw(BusRaw raw, RouteRegistry registry) {
        RouteDto route = registry.getRoute(raw.routeId);
        if (route == null) {
            return null;
        }
        Bus bus = new Bus(raw.id, route, raw.number, raw.posCurrent);
        bus.posPrev = raw.posPrev;
        return bus;
    }

    public long getId() {
        return id;
    }

    public long getRouteId() {
        return routeId;
    }

    public String getNumber() {
        return number;
    }

    public LatLng getPosition() {
        return posCurrent;
    }

    /**
     * The route's transport type (bus, trolley, tram).
     */
    public String getType() {
        return route.transportType;
    }

    public int getRouteTypeIconRes() {
        return route.getIconResId();
    }

    public boolean isFreeze() {
        return freeze;
    }

    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }

    public void setColor(int color) {
        this.color = color;
        tmpBuses.add(this);
        if (marker != null) {
            marker.setAlpha(1f);
            marker.setSnippet(String.valueOf(color));
        }
    }

    public void clearColor() {
        this.color = null;
        if (marker != null) {
            marker.setSnippet(null);
        }
    }

    public Integer getColor() {
        return color;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (marker != null) {
            marker.setVisible(visible);
        }
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * The route point nearest to the bus, the head of pointQueue.
     */
    public RoutePoint getCurrentRoutePoint() {
        return pointQueue.isEmpty() ? null : pointQueue.getFirst();
    }

    /**
     * Distance along the route from the bus to the stop and the time it takes at AVERAGE_SPEED; a
     * stop behind the bus (or on another route) gets Float.MAX_VALUE.
     */
    public RouteDto.RouteTime getTimeToStop(Stop stop) {
        if (stop.routeId != routeId || pointQueue.isEmpty()) {
            return new RouteDto.RouteTime(Float.MAX_VALUE, Float.MAX_VALUE);
        }
        int at = route.pointSeqno(stop);
        if (pointQueue.getFirst().seqno > at) {
            return new RouteDto.RouteTime(Float.MAX_VALUE, Float.MAX_VALUE);
        }
        float distance = 0f;
        for (RoutePoint point : pointQueue) {
            if (point.seqno >= at) {
                return new RouteDto.RouteTime(distance / AVERAGE_SPEED, distance);
            }
            distance += point.distanceToNext;
        }
        return new RouteDto.RouteTime(Float.MAX_VALUE, Float.MAX_VALUE);
    }

    public void showOnMap(GoogleMap map) {
        if (marker == null && map != null && posCurrent != null) {
            marker = map.addMarker(new MarkerOptions().position(posCurrent).title(number)
                    .icon(BitmapDescriptorFactory.fromResource(getRouteTypeIconRes())));
            marker.setTag(this);
            marker.setVisible(visible);
        }
    }

    /**
     * Shows (or hides) the marker's info window with the route name and the bus number.
     */
    public void showInfoWindow(Context context, GoogleMap map, boolean show) {
        if (marker == null) {
            if (!show) {
                return;
            }
            showOnMap(map);
            if (marker == null) {
                return;
            }
        }
        if (show) {
            marker.setTitle(context != null
                    ? context.getString(R.string.bus_name_template, route.name, number) : number);
            marker.showInfoWindow();
            tmpBuses.add(this);
        } else {
            marker.hideInfoWindow();
        }
    }

    /**
     * Takes the server's previous and current positions; the marker moves to the current one.
     */
    public void updatePositionFromServer(GoogleMap map, LatLng prev, LatLng current, long delta) {
        posPrev = prev;
        posCurrent = current;
        fillQueue();
        if (marker == null) {
            showOnMap(map);
        } else {
            marker.setPosition(current);
        }
    }

    /**
     * Undoes what screens did to buses for a while: the colours when clearColors is set, the info
     * windows when clearWindows is set.
     */
    public static void clearTmp(boolean clearColors, boolean clearWindows) {
        Iterator<Bus> it = tmpBuses.iterator();
        while (it.hasNext()) {
            Bus bus = it.next();
            if (clearColors) {
                bus.clearColor();
            }
            if (clearWindows && bus.marker != null) {
                bus.marker.hideInfoWindow();
            }
            if (bus.color == null) {
                it.remove();
            }
        }
    }

    public void destroy() {
        if (marker != null) {
            marker.remove();
            marker = null;
        }
        tmpBuses.remove(this);
    }

    private void fillQueue() {
        pointQueue.clear();
        if (posCurrent == null || route.points.isEmpty()) {
            return;
        }
        int nearest = 0;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < route.points.size(); i++) {
            RoutePoint p = route.points.get(i);
            double d = sq(p.lat - posCurrent.latitude) + sq(p.lng - posCurrent.longitude);
            if (d < best) {
                best = d;
                nearest = i;
            }
        }
        pointQueue.addAll(route.points.subList(nearest, route.points.size()));
    }

    private static double sq(double v) {
        return v * v;
    }
}
