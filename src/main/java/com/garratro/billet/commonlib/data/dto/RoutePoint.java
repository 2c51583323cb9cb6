/*
 * One point of a route's shape as kept in ObjectBox: the route, its order (sortKey, seqno), the
 * position and the distance to the next point.
 */
package com.garratro.billet.commonlib.data.dto;

import com.google.android.gms.maps.model.LatLng;

import io.objectbox.annotation.Entity;

@Entity
public class RoutePoint {

    public long id;
    public long routeId;
    public int sortKey;
    public int seqno;
    public double lat;
    public double lng;
    public float distanceToNext;

    public RoutePoint() {
    }

    public RoutePoint(long id, long routeId, int sortKey, double lat, double lng, int seqno,
                      float distanceToNext) {
        this.id = id;
        this.routeId = routeId;
        this.sortKey = sortKey;
        this.lat = lat;
        this.lng = lng;
        this.seqno = seqno;
        this.distanceToNext = distanceToNext;
    }

    public LatLng getLatLng() {
        return new LatLng(lat, lng);
    }
}
