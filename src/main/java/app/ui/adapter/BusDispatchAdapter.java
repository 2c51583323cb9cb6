/*
 * Lists the buses of one route as rows, each paired with a headway, and draws that route on the
 * map through GoogleMap. The constructor draws the whole route from the first item's points and
 * sets every bus to COLOR_DEFAULT and frozen. clearMapOverlays undoes both and removes every
 * polyline, so it belongs at the end of the adapter's use. Tapping a row runs selectBus, which
 * toggles the selected bus, asks the listener to show bounds around that bus and its two
 * neighbours, and draws coloured route sections towards those neighbours. The list is treated as a
 * ring, so the item before position 0 is the last one.
 */
package app.ui.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.garratro.billet.commonlib.data.Bus;
import com.garratro.billet.commonlib.data.dto.RouteDto;
import com.garratro.billet.commonlib.data.dto.RoutePoint;
import com.garratro.billet.commonlib.data.dto.Stop;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.saptco.android.afct.R;

import com.google.android.gms.maps.GoogleMap;

import com.google.android.gms.maps.model.PolylineOptions;

import com.google.android.gms.maps.model.Polyline;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class BusDispatchAdapter extends ArrayAdapter<Pair<Bus, RouteDto.RouteTime>> {

    private static final int COLOR_DEFAULT = Color.parseColor("#8B93FF");
    private static final int COLOR_PREV = Color.parseColor("#ECAC86");
    private static final int COLOR_NEXT = Color.parseColor("#7AC953");

    @Nullable
    private final BusDispatchListener listener;
    @NonNull
    private final GoogleMap mapController;
    @NonNull
    private final ListView listView;
    @Nullable
    private Bus selectedBus;
    @Nullable
    private Polyline routeLine;
    @Nullable
    private Polyline prevLine;
    @Nullable
    private Polyline nextLine;

    /**
     * data must hold at least one item, since the route is read from data.get(0); every bus is
     * drawn against that one route. The base route uses z index 1, so the neighbour sections at
     * 1.3 lie above it.
     */
    public BusDispatchAdapter(@NonNull ListView listView, @Nullable BusDispatchListener listener, @NonNull List<Pair<Bus, RouteDto.RouteTime>> data,
            @NonNull GoogleMap mapController) {
        super(listView.getContext(), R.layout.item_bus, data);
        this.listener = listener;
        selectedBus = null;
        this.listView = listView;
        this.mapController = mapController;

        routeLine = buildRoutePolyline(data.get(0).first.route.points, COLOR_DEFAULT, 1f);

        // Buses start in one uniform colour and frozen; selectBus lifts the colour from the chosen
        // bus only, and clearMapOverlays reverses both for every bus.
        for (Pair<Bus, RouteDto.RouteTime> d : data) {
            d.first.setColor(COLOR_DEFAULT);
            d.first.setFreeze(true);
        }
    }

    /**
     * Adds one polyline to the map through mapController, following the points in list order, with
     * a width of 5 dp in pixels times 1.5 and p as the z index. The caller keeps the returned line
     * and must remove it.
     */
    private Polyline buildRoutePolyline(List<RoutePoint> points, int color, float p) {
        PolylineOptions opts = new PolylineOptions();
        for (RoutePoint p2 : points) {
            opts.add(p2.getLatLng());
        }

        opts.clickable(false).color(color).jointType(1).geodesic(true).width(ViewUtils.dpToPx(listView.getContext(), 5) * 1.5f).zIndex(p);

        return mapController.addPolyline(opts);
    }

    /**
     * Toggles the selection. Tapping the selected bus again clears the selection and leaves the
     * camera alone. Tapping another bus moves both the selection and the camera. With nothing
     * selected, the tapped bus becomes selected. In every case the old neighbour lines are removed
     * first and are drawn again only while a bus stays selected.
     */
    private void selectBus(@NonNull Bus bus, int pos) {
        if (selectedBus != null) {
            if (bus.equals(selectedBus)) {
                bus.setColor(COLOR_DEFAULT);
                selectedBus = null;
            } else {
                // Only visible rows are scanned, because rows scrolled off screen re-read
                // selectedBus in bind. This needs every child to carry a BusRowHolder tag, which
                // getView sets.
                for (int i = 0; i < listView.getChildCount(); i++) {
                    BusRowHolder h = (BusRowHolder) listView.getChildAt(i).getTag();
                    if (selectedBus.equals(h.bus)) {
                        h.setSelectionVisible(false);
                        break;
                    }
                }

                selectedBus.setColor(COLOR_DEFAULT);
                selectedBus = bus;
                selectedBus.clearColor();
                moveCameraToBus(bus, pos);
            }
        } else {
            selectedBus = bus;
            selectedBus.clearColor();
            moveCameraToBus(bus, pos);
        }

        if (prevLine != null) {
            prevLine.remove();
            prevLine = null;
        }

        if (nextLine != null) {
            nextLine.remove();
            nextLine = null;
        }

        // Draw the route sections to the neighbouring buses (the list wraps around)
        if (selectedBus != null && getCount() > 1) {
            // With 4 items, pos 0 gives next 1 and prev 3, and pos 3 gives next 0 and prev 2. With
            // a single item no lines are drawn, since the neighbour would be the bus itself.
            int nextBusIx = pos == getCount() - 1 ? 0 : pos + 1;
            int prevBusIx = (pos == 0 ? getCount() : pos) - 1;

            // getPointsBetween must return a list that accepts add, since points are put at both
            // ends. The finished list runs from the next bus's posCurrent, through its current
            // route point and the points between, to the selected bus's posCurrent, so the line
            // joins the vehicles' actual positions.
            List<RoutePoint> nextRoute = bus.route.getPointsBetween(getItem(nextBusIx).first.getCurrentRoutePoint(), bus.getCurrentRoutePoint());
            nextRoute.add(0, getItem(nextBusIx).first.getCurrentRoutePoint());
            nextRoute.add(0,
                    new RoutePoint(0, 0, 0, getItem(nextBusIx).first.posCurrent.latitude, getItem(nextBusIx).first.posCurrent.longitude, 0, 0));
            nextRoute.add(new RoutePoint(0, 0, 0, bus.posCurrent.latitude, bus.posCurrent.longitude, 0, 0));

            // The section from the next bus to the selected bus is kept in prevLine and drawn in
            // COLOR_PREV. The section towards the previous bus, built below, goes in nextLine with
            // COLOR_NEXT.
            prevLine = buildRoutePolyline(nextRoute, COLOR_PREV, 1.3f);

            List<RoutePoint> prevRoute = bus.route.getPointsBetween(bus.getCurrentRoutePoint(), getItem(prevBusIx).first.getCurrentRoutePoint());
            prevRoute.add(0, bus.getCurrentRoutePoint());
            prevRoute.add(0, new RoutePoint(0, 0, 0, bus.posCurrent.latitude, bus.posCurrent.longitude, 0, 0));
            prevRoute.add(new RoutePoint(0, 0, 0, getItem(prevBusIx).first.posCurrent.latitude, getItem(prevBusIx).first.posCurrent.longitude, 0, 0));

            nextLine = buildRoutePolyline(prevRoute, COLOR_NEXT, 1.3f);
        }
    }

    /**
     * Without a listener nothing is shown and the camera never moves. The bounds cover the
     * selected bus and both ring neighbours; with two items both neighbours are the same bus.
     */
    private void moveCameraToBus(@NonNull Bus bus, int position) {
        if (listener == null) {
            return;
        }

        int prevBusIx = position == 0 ? getCount() - 1 : position - 1;
        int nextBusIx = position == getCount() - 1 ? 0 : position + 1;

        LatLngBounds b = new LatLngBounds.Builder().include(getItem(prevBusIx).first.posCurrent).include(getItem(nextBusIx).first.posCurrent)
                .include(bus.posCurrent).build();

        double latDiff = Math.abs(b.northeast.latitude - b.southwest.latitude);
        double lngDiff = Math.abs(b.northeast.longitude - b.southwest.longitude);

        // When the bounds are taller than they are wide, the longitude span is enlarged by half
        // before use: a span of 0.02 latitude by 0.01 longitude gives 0.015.
        if (latDiff > lngDiff) {
            lngDiff *= 1.5;
        }

        // Stretch the bounds south by the computed span
        LatLng pos = new LatLng(b.southwest.latitude - lngDiff, b.northeast.longitude);

        // The added point keeps the northeast longitude, so only the southern edge moves; in the
        // example above it drops by 0.015 degrees.
        LatLngBounds b2 = new LatLngBounds.Builder().include(b.northeast).include(b.southwest).include(pos).build();

        listener.showBounds(bus, b2);
    }

    /**
     * Each line is nulled after removal, so repeated calls leave the map unchanged, though every
     * bus gets clearColor and setFreeze(false) again each time. getBuses covers only the adapter's
     * current items.
     */
    public void clearMapOverlays() {
        if (prevLine != null) {
            prevLine.remove();
            prevLine = null;
        }

        if (nextLine != null) {
            nextLine.remove();
            nextLine = null;
        }

        if (routeLine != null) {
            routeLine.remove();
            routeLine = null;
        }

        for (Bus b : getBuses()) {
            b.clearColor();
            b.setFreeze(false);
        }
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        BusRowHolder holder;
        View view;

        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate( R.layout.item_bus_dispatch, parent, false);
            holder = new BusRowHolder(view);
        } else {
            view = convertView;
            holder = (BusRowHolder) view.getTag();
        }

        Bus item = getItem(position).first;
        int prevDistance = Math.round(getItem(position == 0 ? getCount() - 1 : position - 1).second.getDistance());
        int prevTime = Math.round(getItem(position == 0 ? getCount() - 1 : position - 1).second.getTime());
        int distance = Math.round(getItem(position).second.getDistance());
        int time = Math.round(getItem(position).second.getTime());

        holder.bind(item, time, distance, prevTime, prevDistance);
        // position is refreshed on every bind because recycled rows move between positions, and
        // onRowClick passes it to selectBus.
        holder.position = position;
        view.setTag(holder);

        return view;
    }

    /**
     * Buses go into a HashSet, so equal buses appear once.
     */
    public Set<Bus> getBuses() {
        HashSet<Bus> res = new HashSet<>();

        for (int i = 0; i < getCount(); i++) {
            res.add(getItem(i).first);
        }
        return res;
    }

    /**
     * Stops come from the first item's route only, so the adapter must not be empty.
     */
    public Set<Stop> getStops() {
        return new HashSet<>(getItem(0).first.route.stops);
    }

    /**
     * Holds one row's views and the bus last bound to it; one is created per inflated row and kept
     * in the view tag.
     */
    private class BusRowHolder {

        private final TextView numberText;
        private final ImageView selectionIcon;
        private final TextView prevTimeText;
        private final TextView prevDistanceText;
        private final TextView nextTimeText;
        private final TextView nextDistanceText;
        private Bus bus;
        private int position;

        /**
         * The arrow and line colours are fixed here once and match the map colours of the
         * neighbour lines.
         */
        public BusRowHolder(View v) {
            ((ImageView) v.findViewById(R.id.item_bus_dispatch_arrow_prev)).setColorFilter(COLOR_PREV);
            ((ImageView) v.findViewById(R.id.item_bus_dispatch_arrow_next)).setColorFilter(COLOR_NEXT);
            v.findViewById(R.id.item_bus_dispatch_line_prev).setBackgroundColor(COLOR_PREV);
            v.findViewById(R.id.item_bus_dispatch_line_next).setBackgroundColor(COLOR_NEXT);
            prevTimeText = v.findViewById(R.id.item_bus_dispatch_time_prev);
            prevDistanceText = v.findViewById(R.id.item_bus_dispatch_distance_prev);
            nextTimeText = v.findViewById(R.id.item_bus_dispatch_time_next);
            nextDistanceText = v.findViewById(R.id.item_bus_dispatch_distance_next);
            numberText = v.findViewById(R.id.item_bus_dispatch_number);
            selectionIcon = v.findViewById(R.id.item_bus_dispatch_selection);
            selectionIcon.setVisibility(View.INVISIBLE);
            v.findViewById(R.id.item_bus_root).setOnClickListener(this::onRowClick);
        }

        /**
         * selectBus runs first, so selectedBus already holds the outcome when this row's mark is
         * set; a second tap on the same bus hides the mark.
         */
        private void onRowClick(View v) {
            selectBus(bus, position);
            setSelectionVisible(bus.equals(selectedBus));
        }

        private void setSelectionVisible(boolean visible) {
            if (!visible) {
                selectionIcon.setVisibility(View.INVISIBLE);
            } else {
                ViewUtils.fadeToVisibility(selectionIcon, View.VISIBLE);
            }
        }

        public void bind(Bus b, int prevTime, int prevDistance, int nextTime, int nextDistance) {
            bus = b;
            numberText.setText(b.getNumber());
            // The icon is set only while the view has no drawable, so a recycled row keeps the
            // icon chosen for the first bus bound to it. Trolleybus is checked before tram, and
            // any other type gets the bus icon.
            if (selectionIcon.getDrawable() == null) {
                if (SettingsManager.getInstance().isTrolleybusType(b.getType())) {
                    selectionIcon.setImageResource(R.mipmap.ic_trolley_white_128px);
                } else if (SettingsManager.getInstance().isTramType(b.getType())) {
                    selectionIcon.setImageResource(R.mipmap.ic_tram_white_128px);
                } else {
                    selectionIcon.setImageResource(R.mipmap.ic_bus_white_128px);
                }
            }

            setSelectionVisible(b.equals(selectedBus));

            // Distances are divided by 1000.0 and then formatted with a decimal argument of 1, so
            // 1235 is passed as 1.235. Times are shown as given.
            prevDistanceText.setText(prevDistanceText.getContext().getString(R.string.kilometers_template,
                    DateFormatter.formatDecimal(prevDistance / 1000.0, 1)));
            prevTimeText.setText(prevTimeText.getContext().getString(R.string.munites_number_template, prevTime));
            nextDistanceText.setText(nextDistanceText.getContext().getString(R.string.kilometers_template,
                    DateFormatter.formatDecimal(nextDistance / 1000.0, 1)));
            nextTimeText.setText(nextTimeText.getContext().getString(R.string.munites_number_template, nextTime));
        }
    }

    public interface BusDispatchListener {

        void showBounds(Bus bus, LatLngBounds bounds);
    }
}
