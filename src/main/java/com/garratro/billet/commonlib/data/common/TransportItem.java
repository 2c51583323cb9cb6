/*
 * A vehicle as api/v2/services/devices sends it: id, the route (service) it runs on, name and its
 * two last positions.
 */
package com.garratro.billet.commonlib.data.common;

public class TransportItem {
    public long id;
    public long serviceId;
    public String name;
    public RouteRaw.LatLon latlon1;
    public RouteRaw.LatLon latlon2;

    public TransportItem() {
    }

    public String getName() {
        return name;
    }
}
