/*
 * A row of the live-tracking route list: the cards (RouteSnap) of one line near the user, one per
 * direction.
 */
package routes;

import java.util.ArrayList;
import java.util.List;

public class RouteOption {

    public final List<RouteSnap> legs = new ArrayList<>();

    public void add(RouteSnap leg) {
        legs.add(leg);
    }
}
