/*
 * Builds a graph whose vertices are (station, route stop) keys and whose directed edges are walks
 * between nearby stations, transfers between routes at one station, and rides to a route's next
 * stop, then answers trip queries over it. The constructor must fill the node map before the three
 * edge builders run, since each looks up its endpoints there. findRoute runs ShortestPathSearch
 * from the start key, turns the returned key path into legs through RouteLeg.create, then
 * repeatedly glues neighbouring legs with RouteLeg.merge. The graph and node map are built once
 * and only read afterwards.
 */
package app.trip.leg;

import com.garratro.billet.commonlib.utils.DateFormatter;
import com.garratro.billet.commonlib.utils.Pair;
import com.garratro.billet.commonlib.utils.TwoKeyMap;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class RouteFinder {
    /**
     * Maps each Stop2 to the one vertex key that wraps it with its station; filled by buildNodes
     * and read by every edge builder and by findRoute.
     */
    private final Map<Stop2, StopRouteKey> nodes;
    /**
     * Directed edges indexed by (from key, to key); findRoute reads them back for each consecutive
     * pair of keys on the found path.
     */
    private final TwoKeyMap<StopRouteKey, StopRouteKey, Edge> graph;

    public RouteFinder(RouteHost routeHost) {
        ViewUtils.debugPrint("----- START GRAPH BUILD -----");
        long buildTime = new Date().getTime();

        // Одна вершина графа на каждую пару (остановка, маршрут)
        nodes = buildNodes(routeHost);

        // Walk edges join only different stations and same-stop edges only routes of one station,
        // so those two sets cover different key pairs; ride edges, added last, can fall on a pair
        // that already holds a walk edge.
        graph = new TwoKeyMap<>();
        // Делаем ребра для переходов по пешим маршрутам
        graph.putAll(buildWalkEdges(routeHost, nodes));
        // Компонуем ребра для переходов в одной остановке
        graph.putAll(buildSameStopEdges(routeHost, nodes));
        // Компонуем ребра для поездки на одном маршруте
        graph.putAll(buildRideEdges(routeHost, nodes));

        buildTime = new Date().getTime() - buildTime;
        ViewUtils.debugPrint("----- END GRAPH BUILD, MILLIS: " + DateFormatter.formatLong(buildTime) + " -----");
    }

    // region Graph build section ----------------------------------------------------------------------
    private Map<Stop2, StopRouteKey> buildNodes(RouteHost routeHost) {
        Map<Stop2, StopRouteKey> rslt = new HashMap<>();
        for (Stop3 stop : routeHost.getStops()) {
            for (Stop2 route : stop.getAllStops()) {
                // A Stop2 listed under more than one station keeps only the key of the last
                // station visited, because put replaces the earlier value.
                rslt.put(route, new StopRouteKey(stop, route));
            }
        }
        return rslt;
    }

    TwoKeyMap<StopRouteKey, StopRouteKey, Edge> buildWalkEdges(RouteHost routeHost, Map<Stop2, StopRouteKey> vertices) {
        TwoKeyMap<StopRouteKey, StopRouteKey, Edge> rslt = new TwoKeyMap<>();
        List<Stop3> stops = routeHost.getStops();

        // Делаем все возможные ребра переходов по пешему маршруту
        for (int i1 = 0; i1 < stops.size(); i1++) {
            for (int i2 = 0; i2 < stops.size(); i2++) {
                if (i1 == i2) continue;
                // Получаем расстояние между разными остановками
                float dist = GeoUtils.distance(stops.get(i1).getPosition(), stops.get(i2).getPosition());
                // Only station pairs closer than 1000, as measured by GeoUtils.distance, are
                // linked; the distance is truncated when stored, so 742.9 becomes 742.
                if (dist < 1000) {
                    // Для всех маршрутов в пределах остановки делаем ребра
                    for (Stop2 route1 : stops.get(i1).getAllStops()) {
                        for (Stop2 route2 : stops.get(i2).getAllStops()) {
                            // Walk edges carry 10 as the third Edge argument, against 3 for
                            // same-stop edges and 1 for ride edges.
                            Edge path = new Edge(
                                    vertices.get(route1),
                                    vertices.get(route2),
                                    10, Edge.EdgeType.TRANSFER_WALK, (int) dist);
                            rslt.put(vertices.get(route1), vertices.get(route2), path);
                        }
                    }
                }
            }
        }
        return rslt;
    }

    TwoKeyMap<StopRouteKey, StopRouteKey, Edge> buildSameStopEdges(RouteHost routeHost, Map<Stop2, StopRouteKey> vertices) {
        TwoKeyMap<StopRouteKey, StopRouteKey, Edge> rslt = new TwoKeyMap<>();

        for (Stop3 stop : routeHost.getStops()) {
            // Copied into a list for index access; a station with one route stop has no pair and
            // is skipped, and an empty one passes through the loops with no edges.
            List<Stop2> stopRoutes = new ArrayList<>(stop.getAllStops());
            if (stopRoutes.size() == 1) continue;

            for (int i1 = 0; i1 < stopRoutes.size(); i1++) {
                // All ordered pairs of distinct route stops: 3 route stops at a station give 6
                // edges, each with distance 0.
                for (int i2 = 0; i2 < stopRoutes.size(); i2++) {
                    if (i1 == i2) continue;
                    Edge path = new Edge(
                            vertices.get(stopRoutes.get(i1)),
                            vertices.get(stopRoutes.get(i2)),
                            3, Edge.EdgeType.TRANSFER_SAME_STOP, 0);
                    rslt.put(vertices.get(stopRoutes.get(i1)), vertices.get(stopRoutes.get(i2)), path);
                }
            }
        }
        return rslt;
    }

    TwoKeyMap<StopRouteKey, StopRouteKey, Edge> buildRideEdges(RouteHost routeHost, Map<Stop2, StopRouteKey> vertices) {
        TwoKeyMap<StopRouteKey, StopRouteKey, Edge> rslt = new TwoKeyMap<>();

        for (Stop3 station : routeHost.getStops()) {
            for (Stop2 route : station.getAllStops()) {
                // getNext gives the following Stop2 on the route with the distance to it; null
                // marks a stop with no successor, which gets no ride edge.
                Pair<Stop2, Float> nextStopPair = route.getNext();
                if (nextStopPair == null) continue;

                StopRouteKey stop1 = vertices.get(route);
                StopRouteKey stop2 = vertices.get(nextStopPair.first);
                // Ride edges point one way, from a stop to its successor; the float distance is
                // truncated by intValue.
                Edge path = new Edge(
                        stop1,
                        stop2,
                        1, Edge.EdgeType.RIDE, nextStopPair.second.intValue());
                rslt.put(stop1, stop2, path);
            }
        }
        return rslt;
    }
    // endregion ---------------------------------------------------------------------------------------



    public List<RouteLeg> findRoute(Stop3 startStop, Stop3 endStop) throws InterruptedException {
        ViewUtils.debugPrint("----- SEARCH START -----");
        long searchTime = new Date().getTime();

        List<RouteLeg> fSeg = new ArrayList<>();

        // region First search phase ------------------------------------------------------------------------------------------------------------
        // Компонуем узел старта и узел финиша для последующего поиска в графе
        StopRouteKey fStop = nodes.get(startStop.getAllStops().iterator().next());
        StopRouteKey tStop = nodes.get(endStop.getAllStops().iterator().next());

        // Запускаем поиск кратчайшего пути от узла старта
        ShortestPathSearch worker = new ShortestPathSearch(graph);
        worker.search(fStop);

        LinkedList<StopRouteKey> traceList = worker.getPath(tStop);

        // A null path, or one holding a single key because start and end coincide, yields an empty
        // list, returned before the timing log.
        if (traceList != null && traceList.size() >= 2) {
            // Шаг 1 - собираем ребра найденного пути в список
            List<Edge> edges = new ArrayList<>();
            for (int i = 0; i < traceList.size() - 1; i++) {
                // Each neighbouring pair of keys on the path is looked up as an edge, so n keys
                // give n-1 edges and n-1 legs.
                edges.add(graph.get(traceList.get(i), traceList.get(i + 1)));
            }

            // Шаг 2 - формируем визуальные данные для каждого найденного отрезка пути
            for (Edge solEdge : edges) {
                fSeg.add(RouteLeg.create(solEdge));
            }
        } else return fSeg;
        // endregion ---------------------------------------------------------------------------------------------------------------------------


        // region Last (and optional) search phase ---------------------------------------------------------------------------------------------
        // Склеиваем соседние отрезки, пока это возможно
        boolean somethingChanged = true;
        // Each pass glues only non-overlapping neighbours, so passes repeat until one merges
        // nothing. With rides R1, R2, R3: pass one gives [R1+R2, R3], pass two [R1+R2+R3], pass
        // three changes nothing and ends the loop.
        while (somethingChanged) {
            somethingChanged = false;
            List<RouteLeg> npSeg = new ArrayList<>();

            for (int ix = 0; ix < fSeg.size(); ix++) {
                // The last leg has no right neighbour, so it is copied as is in that pass.
                RouteLeg mosCat = ix < fSeg.size() - 1 ? fSeg.get(ix).merge(fSeg.get(ix + 1)) : null;
                if (mosCat != null) {
                    npSeg.add(mosCat);
                    // Следующий отрезок уже вошел в склеенный - пропускаем его
                    somethingChanged = true;
                    // Skips the right-hand leg, which is already inside the merged one.
                    ix++;
                } else npSeg.add(fSeg.get(ix));
            }
            fSeg = npSeg;
        }
        // endregion ---------------------------------------------------------------------------------------------------------------------------

        searchTime = new Date().getTime() - searchTime;
        ViewUtils.debugPrint("----- SEARCH DONE, MILLIS: " + DateFormatter.formatLong(searchTime) + " -----");
        return fSeg;
    }
}
