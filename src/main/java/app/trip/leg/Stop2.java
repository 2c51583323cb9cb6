/*
 * One point of a route's track (the journey planner's vertex): its route, id, position, segment
 * and order on the route, the metres to the following point and, when a stop (hub) lies there, the hub's id.
 * Routes build the points from the server's route points and insert plain points between them;
 * getNext and getHub ask the route and its host for the next stop and the stop marker.
 */
package app.trip.leg;

import com.garratro.billet.commonlib.data.common.RouteRaw;
import com.garratro.billet.commonlib.utils.Pair;
import com.google.android.gms.maps.model.LatLng;

public class Stop2 {

    private final GeoUtils route;
    private final long id;
    private int edge;
    private final Long hubId;
    private final LatLng position;
    private int sequence;
    private int index;
    private float distanceToNext;
    private Integer direction;

    protected Stop2(GeoUtils route, long id, Long hubId, LatLng position, int sequence) {
        this.route = route;
        this.id = id;
        this.hubId = hubId;
        this.position = position;
        this.sequence = sequence;
    }

    /** A point of the route; generated points between the server's have id 0. */
    public static Stop2 create(GeoUtils route, long id, Long hubId, LatLng position, int sequence) {
        return new Stop2(route, id, hubId, position, sequence);
    }

    public static Stop2 fromRoutePoint(GeoUtils route, RouteRaw.RoutePoint point) {
        Stop2 stop = create(route, point.id, point.stopId, point.latlon.getLatLng(), point.order);
        stop.direction = point.direction;
        return stop;
    }

    /** Sets the order and returns this point, so a list can take it in place. */
    public Stop2 withSequence(int sequence) {
        this.sequence = sequence;
        return this;
    }

    public GeoUtils getRoute() {
        return route;
    }

    public LatLng getPosition() {
        return position;
    }

    public LatLng getLatLng() {
        return position;
    }

    /** Order on the route. */
    public int getSequence() {
        return sequence;
    }

    /** Position in the route's final point list. */
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public long getId() {
        return id;
    }

    /** The segment (way there, way back, ...) of the route the point lies on. */
    public int getEdge() {
        return edge;
    }

    public void setEdge(int edge) {
        this.edge = edge;
    }

    /** The server's direction of the route point (0 starts the way back); null when not given. */
    public Integer getDirection() {
        return direction;
    }

    public Long getHubId() {
        return hubId;
    }

    public float getDistanceToNext() {
        return distanceToNext;
    }

    public void setDistanceToNext(float distanceToNext) {
        this.distanceToNext = distanceToNext;
    }

    /** The stop marker at this point, null for a plain track point. */
    public Stop3 getHub() {
        return hubId == null ? null : route.getHost().findHub(hubId);
    }

    /** The next stop of the route and the metres to it; null at the end of the route. */
    public Pair<Stop2, Float> getNext() {
        return route.nextTransferStop(this);
    }
}
