/*
 * Lists routes from a RouteRegistry in its sorted order and sends every row action through a
 * shared RouteStore, which holds the selection, colors and mode. Row holders call back into this
 * adapter, which updates the store, redraws only the affected visible row and then tells the
 * RouteAdapterListener. The queries for buses, bounds and stops read the same store.
 */
package app.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garratro.billet.commonlib.data.Bus;
import com.garratro.billet.commonlib.data.dto.RouteDto;
import com.garratro.billet.commonlib.data.dto.Stop;
import com.google.android.gms.maps.model.LatLngBounds;
import com.saptco.android.afct.R;

import com.google.android.gms.maps.GoogleMap;

import app.trip.RouteItemHolder;

import routing.RouteStore;

import java.util.List;
import java.util.Set;

import app.network.RouteRegistry;

public final class RouteAdapter extends ArrayAdapter<RouteDto> implements
    RouteItemHolder.RouteListener {

  private final RouteStore routeStore;
  private final boolean showStops;
  private final GoogleMap fareProvider;
  private final ListView listView;
  private final RouteRegistry routeSource;
  private final RouteAdapter.RouteAdapterListener listener;

  public RouteAdapter(
      ListView listView,
      RouteAdapter.RouteAdapterListener listener,
      RouteRegistry routes,
      GoogleMap fareProvider,
      boolean showStops
  ) {
    super(listView.getContext(), R.layout.item_route,
        routes.getRoutesSorted());
    routeStore = RouteStore.getInstance(listView.getContext());
    this.fareProvider = fareProvider;
    this.listener = listener;
    this.listView = listView;
    this.routeSource = routes;
    this.showStops = showStops;
  }

  /**
   * Redraws one row in place instead of notifying the whole list. It scans the ListView's attached
   * children for the holder bound to an equal route and refreshes the first match. Routes scrolled
   * off screen have no child, so they are skipped and get rebound when shown again.
   */
  private void refreshRow(RouteDto route) {
    if (route == null) return;
    if (listView.getAdapter() instanceof RouteAdapter) {
      for (int i = 0; i < listView.getChildCount(); i++) {
        RouteItemHolder holder =
            (RouteItemHolder) listView.getChildAt(i).getTag();
        if (holder != null && holder.getRoute().equals(route)) {
          holder.refresh();
          return;
        }
      }
    }
  }

  @Override
  public void onDispatch(RouteDto route) {
    if (listener == null) return;
    // A route with no buses is rejected with an error message, and the selection is left
    // untouched.
    if (route.buses.size() < 1) {
      listener.onError(R.string.error_no_buses_on_route);
      return;
    }
    clearSelection();
    routeStore.clearSelected();
    listener.onRouteChosen(route);
  }

  @Override public void onFavoriteChanged(RouteDto route) {
    routeSource.setFavorite(route);
    // setFavorite runs first so that indexOf reads the re-sorted order. The row is then moved
    // there: a route at index 5 that now sorts to index 0 is removed, reinserted at 0, and the
    // list scrolls to it.
    int position = routeSource.getRoutesSorted().indexOf(route);
    remove(route);
    insert(route, position);
    listView.smoothScrollToPosition(position);
  }

  @Override
  public void onAnalyze(RouteDto route) {
    if (listener == null) return;
    clearSelection();
    routeStore.clearSelected();
    listener.onRouteDetails(route);
  }

  @Override
  public int getMode() {return routeStore.getMode();}

  @Override
  public int getRouteColor(RouteDto route) {
    return routeStore.getColor(route);
  }

  @Override
  public void onRouteClicked(RouteDto route) {
    boolean r = routeStore.isSelected(route);

    if (r) {
      routeStore.deselect(route);
    } else {
      // select can hand back a different RouteDto than the one tapped, and the returned object is
      // the one used to find the row to redraw.
      route = routeStore.select(route, fareProvider);
    }

    refreshRow(route);

    listener.onRoutesChanged();
  }

  public void clearSelection() {
    // The store returns the routes it just deselected, so only their rows are redrawn.
    final List<RouteDto> f = routeStore.clearSelected();
    for (RouteDto route : f) {
      refreshRow(route);
    }
  }

  @Override
  public View getView(int position, View cnv, ViewGroup ptr) {
    RouteItemHolder holder;
    RouteDto curRoute = getItem(position);
    if (cnv == null) {
      cnv = LayoutInflater.from(getContext()).inflate(R.layout.item_route,
          ptr, false);
      holder = new RouteItemHolder(cnv, this, showStops);
      cnv.setTag(holder);
    } else
      holder = (RouteItemHolder) cnv.getTag();

    holder.bind(curRoute);
    return cnv;
  }

  @Override
  public long getItemId(int pos) {
    // Item ids are the route id rather than the row position.
    return getItem(pos).id;
  }

  public Set<Bus>
  getBuses(List<Bus> buses, boolean availableOnly) {
    return routeStore.getBuses(buses, availableOnly);
  }

  public LatLngBounds getBounds(boolean availableOnly) {
    return routeStore.getBounds(availableOnly);
  }

  public Set<Stop> getStops() {
    return routeStore.getStops();
  }

  public boolean hasSelection() {
    return !routeStore.isSelectionEmpty();
  }

  public interface RouteAdapterListener {

    void onRouteChosen(RouteDto route);

    void onRouteDetails(RouteDto route);

    void onRoutesChanged();

    void onError(int message);
  }
}
