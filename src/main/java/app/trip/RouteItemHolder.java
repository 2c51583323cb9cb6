/*
 * A row of the map's route list (item_route): the route's colour dot, its name and a button that
 * lists the route's buses. Tapping the row selects or deselects the route, the bus button asks for
 * the dispatch list and a long tap asks for the route's points; the listener answers with the
 * colour and selection mode the row shows.
 */
package app.trip;

import android.graphics.Color;
import android.view.View;

import com.garratro.billet.commonlib.data.dto.RouteDto;

import binding.ItemRouteBinding;

public class RouteItemHolder {

    public interface RouteListener {
        void onDispatch(RouteDto route);

        void onFavoriteChanged(RouteDto route);

        void onAnalyze(RouteDto route);

        int getMode();

        int getRouteColor(RouteDto route);

        void onRouteClicked(RouteDto route);
    }

    private final ItemRouteBinding binding;
    private final RouteListener listener;
    private final boolean showStops;
    private RouteDto route;

    public RouteItemHolder(View view, RouteListener listener, boolean showStops) {
        this.binding = ItemRouteBinding.bind(view);
        this.listener = listener;
        this.showStops = showStops;
        binding.routeRoot.setOnClickListener(v -> listener.onRouteClicked(route));
        binding.routeRoot.setOnLongClickListener(v -> {
            listener.onAnalyze(route);
            return true;
        });
        binding.busButton.setOnClickListener(v -> listener.onDispatch(route));
    }

    public RouteDto getRoute() {
        return route;
    }

    public void bind(RouteDto route) {
        this.route = route;
        binding.routeName.setText(route.name);
        refresh();
    }

    /**
     * Repaints the dot: the route's colour while it is selected, grey otherwise.
     */
    public void refresh() {
        int color = listener.getRouteColor(route);
        binding.stopDot.setColor(color == 0 ? Color.LTGRAY : color);
        binding.stopDot.setShowCenterDot(showStops || color != 0);
        binding.busButton.setVisibility(route.buses.isEmpty() ? View.INVISIBLE : View.VISIBLE);
    }
}
