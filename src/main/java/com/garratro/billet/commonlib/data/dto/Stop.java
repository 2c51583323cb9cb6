/*
 * A stop of a bus route as kept in ObjectBox: the server id, the route and route point it belongs
 * to, its order on the route, position, the distance to the next stop, a description and its
 * localized names. getName picks the name for a language from the localization map and falls
 * back to the description.
 */
package com.garratro.billet.commonlib.data.dto;

import android.content.Context;

import androidx.core.util.Pair;

import com.garratro.billet.commonlib.data.Bus;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.saptco.android.afct.R;

import java.util.ArrayList;
import java.util.List;

import app.network.RouteRegistry;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

import java.util.Map;

@Entity
public class Stop {

    /**
     * Store key, independent of serverId.
     */
    @Id
    public long internalId;
    public long serverId;
    public long routeId;
    public long routePointId;
    public int seqno;
    public double lat;
    public double lng;
    public float distanceToNext;
    public String description;
    public Map<String, String> localizationMap;

    /**
     * A stop's look on the map: NORMAL, or SELECTED (highlighted, with its buses marked).
     */
    public enum SelectionState {NORMAL, SELECTED}

    /**
     * The arrival window, in minutes, within which showBuses marks a bus; set in the range dialog.
     */
    private static int minRange = 0;
    private static int maxRange = 60;

    private transient Marker marker;
    private transient SelectionState state = SelectionState.NORMAL;
    private transient List<Bus> shownBuses = new ArrayList<>();

    public Stop() {
    }

    public static int getMinRange() {
        return minRange;
    }

    public static int getMaxRange() {
        return maxRange;
    }

    public static void setMinRange(int value) {
        minRange = value;
    }

    public static void setMaxRange(int value) {
        maxRange = value;
    }

    public SelectionState getState() {
        return state;
    }

    public void setState(SelectionState state) {
        this.state = state;
        if (marker != null) {
            marker.setIcon(BitmapDescriptorFactory.fromResource(iconFor(state)));
            marker.setZIndex(state == SelectionState.SELECTED ? 2f : 1f);
        }
    }

    public boolean hasMarker() {
        return marker != null;
    }

    public void addMarker(GoogleMap map) {
        if (marker != null || map == null) {
            return;
        }
        marker = map.addMarker(new MarkerOptions().position(getLatLng()).title(description)
                .icon(BitmapDescriptorFactory.fromResource(iconFor(state))).anchor(0.5f, 0.5f));
        marker.setTag(this);
    }

    public void removeMarker() {
        if (marker != null) {
            marker.remove();
            marker = null;
        }
    }

    /**
     * Marks the buses arriving here within the arrival window by opening their info windows, and
     * shows the soonest arrival on the stop's marker.
     */
    public void showBuses(GoogleMap map, Context context, RouteRegistry registry,
                          List<Pair<Bus, RouteDto.RouteTime>> arrivals) {
        deselect();
        for (Pair<Bus, RouteDto.RouteTime> arrival : arrivals) {
            float eta = arrival.second.getEta();
            if (eta >= minRange && eta <= maxRange) {
                arrival.first.showInfoWindow(context, map, true);
                shownBuses.add(arrival.first);
            }
        }
        if (marker != null) {
            marker.setSnippet(arrivals.isEmpty() ? null
                    : context.getString(R.string.munites_number_template,
                    Math.round(arrivals.get(0).second.getEta())));
            marker.showInfoWindow();
        }
    }

    /**
     * Undoes showBuses.
     */
    public void deselect() {
        for (Bus bus : shownBuses) {
            bus.showInfoWindow(null, null, false);
        }
        shownBuses.clear();
        if (marker != null) {
            marker.hideInfoWindow();
        }
    }

    private static int iconFor(SelectionState state) {
        return state == SelectionState.SELECTED ? R.mipmap.marker_stop_selected : R.mipmap.marker_stop_normal;
    }

    public LatLng getLatLng() {
        return new LatLng(lat, lng);
    }

    /**
     * The localized name for the language code, or the description when there is none.
     */
    public String getName(String language) {
        if (localizationMap != null && language != null) {
            String name = localizationMap.get(language);
            if (name != null && !name.isEmpty()) {
                return name;
            }
        }
        return description;
    }
}
