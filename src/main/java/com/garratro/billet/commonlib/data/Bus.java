/*
 * A vehicle shown on the map: made from a BusRaw of a loaded route, it keeps its last server
 * position and its marker, moves the marker when a newer position arrives and takes it off the map
 * when destroyed.
 */
package com.garratro.billet.commonlib.data;

import com.garratro.billet.commonlib.data.dto.RouteDto;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.saptco.android.afct.R;

import app.network.RouteRegistry;

public class Bus {

    private final long id;
    private final long routeId;
    private final String number;
    private LatLng position;
    private Marker marker;

    private Bus(long id, long routeId, String number, LatLng position) {
        this.id = id;
        this.routeId = routeId;
        this.number = number;
        this.position = position;
    }

    /**
     * Null when the registry has no route with the bus's route id.
     */
    public static Bus fromRaw(BusRaw raw, RouteRegistry registry) {
        RouteDto route = registry.getRoute(raw.routeId);
        if (route == null) {
            return null;
        }
        return new Bus(raw.id, raw.routeId, raw.number, raw.posCurrent);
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
        return position;
    }

    public int getRouteTypeIconRes() {
        return R.drawable.ic_transport_bus_black;
    }

    public void showOnMap(GoogleMap map) {
        if (marker == null) {
            marker = map.addMarker(new MarkerOptions().position(position).title(number));
        }
    }

    /**
     * Takes the server's previous and current positions; the marker moves to the current one.
     */
    public void updatePositionFromServer2(GoogleMap map, LatLng prev, LatLng current, long delta) {
        position = current;
        if (marker == null) {
            showOnMap(map);
        } else {
            marker.setPosition(current);
        }
    }

    public void destroy() {
        if (marker != null) {
            marker.remove();
            marker = null;
        }
    }
}
