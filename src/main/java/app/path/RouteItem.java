/*
 * A ride on one route from startStop to endStop (both stops of that route).
 */
package app.path;

import com.garratro.billet.commonlib.data.dto.RouteDto;
import com.garratro.billet.commonlib.data.dto.Stop;

public class RouteItem extends TransitPathItem {

    public RouteDto route;

    public RouteItem(RouteDto route, Stop startStop, Stop endStop, int meters, int color) {
        this.route = route;
        this.startRoute = route;
        this.endRoute = route;
        this.startStop = startStop;
        this.endStop = endStop;
        this.meters = meters;
        this.color = color;
    }
}
