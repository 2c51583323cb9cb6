/*
 * One directed edge of RouteFinder's graph: from one (station, route stop) key to another, with the
 * weight the shortest-path search adds up, the kind of move it stands for and its length in metres.
 */
package app.trip.leg;

class Edge {
    enum EdgeType {RIDE, TRANSFER_SAME_STOP, TRANSFER_WALK}

    final StopRouteKey from;
    final StopRouteKey to;
    final int weight;
    final EdgeType type;
    final int distance;

    Edge(StopRouteKey from, StopRouteKey to, int weight, EdgeType type, int distance) {
        this.from = from;
        this.to = to;
        this.weight = weight;
        this.type = type;
        this.distance = distance;
    }
}
