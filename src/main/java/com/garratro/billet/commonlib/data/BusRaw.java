/*
 * One vehicle of the device list (api/v2/services/devices) as the server sends it: its id, the
 * route (service) it runs on, its board number and its previous and current positions.
 */
package com.garratro.billet.commonlib.data;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

public class BusRaw {

    public long id;
    public long routeId;
    public String number;
    public LatLng posPrev;
    public LatLng posCurrent;

    /**
     * Null when the entry has no id, no route or no current position.
     */
    public static BusRaw fromDto(JSONObject json) {
        if (!json.has("id") || json.isNull("serviceId") || json.isNull("lat") || json.isNull("lng")) {
            return null;
        }
        BusRaw raw = new BusRaw();
        raw.id = json.optLong("id");
        raw.routeId = json.optLong("serviceId");
        raw.number = json.optString("number", "");
        raw.posCurrent = new LatLng(json.optDouble("lat"), json.optDouble("lng"));
        if (json.has("prevLat") && json.has("prevLng")) {
            raw.posPrev = new LatLng(json.optDouble("prevLat"), json.optDouble("prevLng"));
        } else {
            raw.posPrev = raw.posCurrent;
        }
        return raw;
    }
}
