/*
 * A walk between two nearby stops to change routes: from startStop on the anchor route to endStop
 * on route.
 */
package app.path;

import com.garratro.billet.commonlib.data.dto.RouteDto;
import com.garratro.billet.commonlib.data.dto.Stop;

public class StopPairItem extends TransitPathItem {

    public RouteDto anchor;
    public RouteDto route;

    public StopPairItem(RouteDto anchor, Stop startStop, RouteDto route, Stop endStop, int meters,
                        int color) {
        this.anchor = anchor;
        this.route = route;
        this.startRoute = anchor;
        this.endRoute = route;
        this.startStop = startStop;
        this.endStop = endStop;
        this.meters = meters;
        this.color = color;
    }
}
