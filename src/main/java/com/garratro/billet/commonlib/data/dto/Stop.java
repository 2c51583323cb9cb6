/*
 * A stop of a bus route as kept in ObjectBox: the server id, the route and route point it belongs
 * to, its order on the route, position, the distance to the next stop, a description and its
 * localized names. getName picks the name for a language from the localization map and falls
 * back to the description.
 */
package com.garratro.billet.commonlib.data.dto;

import com.google.android.gms.maps.model.LatLng;

import io.objectbox.annotation.Entity;

import java.util.Map;

@Entity
public class Stop {

    /**
     * Store key, independent of serverId.
     */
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

    public Stop() {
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
