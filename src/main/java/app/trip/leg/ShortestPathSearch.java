/*
 * Dijkstra over RouteFinder's graph: search fills the least total edge weight from the start key
 * to every key it reaches, getPath walks the predecessors back from a target (null when the target
 * was not reached).
 */
package app.trip.leg;

import com.garratro.billet.commonlib.utils.TwoKeyMap;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Holds the result of one search at a time: each search call clears and refills costs and
 * previous, so getPath answers for the start of the most recent search.
 */
class ShortestPathSearch {
    private final TwoKeyMap<StopRouteKey, StopRouteKey, Edge> graph;
    /**
     * A key that has an entry here was reached, and the value is the least total weight found so
     * far from the start.
     */
    private final Map<StopRouteKey, Integer> costs = new HashMap<>();
    /**
     * Maps each reached key to the key it was reached from on its best path. While no weight is
     * negative the start never gets an entry, and that ends getPath's walk.
     */
    private final Map<StopRouteKey, StopRouteKey> previous = new HashMap<>();

    ShortestPathSearch(TwoKeyMap<StopRouteKey, StopRouteKey, Edge> graph) {
        this.graph = graph;
    }

    void search(StopRouteKey start) throws InterruptedException {
        costs.clear();
        previous.clear();
        // Entries are {key, cost} pairs, lowest cost first. The same key may be queued several
        // times with falling costs.
        PriorityQueue<Object[]> queue = new PriorityQueue<>((a, b) -> Integer.compare((Integer) a[1], (Integer) b[1]));
        costs.put(start, 0);
        queue.add(new Object[]{start, 0});
        while (!queue.isEmpty()) {
            // Thread.interrupted also clears the flag, so a caller can cancel a long search
            // between two pops.
            if (Thread.interrupted()) throw new InterruptedException();
            Object[] head = queue.poll();
            StopRouteKey key = (StopRouteKey) head[0];
            int cost = (Integer) head[1];
            // This skips outdated entries. For example, a key queued at 9 and then at 5 is
            // expanded when the 5 pops, and the later 9 is greater than costs' 5, so it is
            // dropped.
            if (cost > costs.get(key)) continue;
            Map<StopRouteKey, Edge> row = graph.getRow(key);
            // A key with no row has no outgoing edges.
            if (row == null) continue;
            for (Map.Entry<StopRouteKey, Edge> e : row.entrySet()) {
                int next = cost + e.getValue().weight;
                Integer known = costs.get(e.getKey());
                // The strict less-than keeps the first predecessor found when two paths cost the
                // same.
                if (known == null || next < known) {
                    costs.put(e.getKey(), next);
                    previous.put(e.getKey(), key);
                    queue.add(new Object[]{e.getKey(), next});
                }
            }
        }
    }

    LinkedList<StopRouteKey> getPath(StopRouteKey target) {
        // An unreached target gives null, and the start itself gives a one-element path.
        if (!costs.containsKey(target)) return null;
        LinkedList<StopRouteKey> path = new LinkedList<>();
        // With previous B→A and C→B, getPath(C) adds C, then B, then A at the front, giving [A, B,
        // C].
        for (StopRouteKey k = target; k != null; k = previous.get(k)) {
            path.addFirst(k);
        }
        return path;
    }
}
