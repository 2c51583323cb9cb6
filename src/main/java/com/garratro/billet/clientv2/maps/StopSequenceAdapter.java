/*
 * Lists every stop of one route in order, its stop groups laid end to end, each row showing the
 * stop's localized name beside a dot in the route colour. The constructor flattens the groups for
 * the superclass and records the first and last Stop2 of each group. Taps go to a StopListener
 * with the stop and the route; the bus button is held to one call per two seconds, the row itself
 * is not.
 */
package com.garratro.billet.clientv2.maps;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.garratro.billet.clientv2.control.TripPointDot;
import com.saptco.android.afct.R;

import app.trip.leg.GeoUtils;
import app.trip.leg.Stop2;
import app.trip.leg.Stop3;

import binding.ItemRouteBinding;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class StopSequenceAdapter extends ArrayAdapter<Stop2> {
    public interface StopListener {
        void onStopSelected(Stop3 stop, GeoUtils route);
        void onRouteSelected(Stop3 stop, GeoUtils route);
    }

    private final StopListener listener;

    private final String lang;

    /**
     * Filled by position in the flattened list, one first and one last entry per group.
     */
    private final Set<Stop2> firstStopsOfGroup = new HashSet<>();
    private final Set<Stop2> lastStopsOfGroup = new HashSet<>();

    private final GeoUtils route;

    /**
     * Groups are joined in order; example: groups of sizes 3 and 2 give a list of 5, the second
     * group at positions 3 and 4.
     */
    private static List<Stop2> flattenStops(GeoUtils route) {
        List<List<Stop2>> groups = route.getTransferStopGroups();
        List<Stop2> stops = new ArrayList<>();
        for (List<Stop2> group: groups)
            stops.addAll(group);

        return stops;
    }

    public StopSequenceAdapter(Context context, StopListener listener, GeoUtils route, String lang) {
        super(context, R.layout.item_route, flattenStops(route));
        this.listener = listener;
        this.lang = lang;
        this.route = route;

        // startOfSection walks the flat list: for group sizes 3 and 2 it records items 0 and 2,
        // then 3 and 4. An empty group makes getItem read the next group's first item and the
        // previous group's last, and reading past the list end throws.
        int startOfSection = 0;
        for (List<Stop2> group: route.getTransferStopGroups()) {
            firstStopsOfGroup.add(getItem(startOfSection));

            startOfSection += group.size();
            lastStopsOfGroup.add(getItem(startOfSection - 1));
        }
    }

    private class StopRowHolder {
        private Stop3 stop;
        private final TripPointDot dot;
        private final TextView nameView;

        public StopRowHolder(View itemView) {
            ItemRouteBinding binding = ItemRouteBinding.bind(itemView);
            dot = binding.stopDot;
            // Set once when the row is created, which holds because every row of this adapter
            // shows the same route.
            dot.setColor(route.getColor());
            dot.setCenterColor(Color.WHITE);
            nameView = binding.routeName;

            // The bus button goes to the debounced handler that calls onStopSelected, and a tap on
            // the row root calls onRouteSelected.
            binding.busButton.setOnClickListener(this::onBusButtonClick);
            binding.routeRoot.setOnClickListener(this::onRowClick);
        }

        private void onBusButtonClick(View view) {
            // Same 2000 ms window kept in the button's tag: a tap at t=5000 is taken, one at
            // t=6999 is dropped, one at t=7000 is taken.
            long lastClick = view.getTag() instanceof Long ? (Long)view.getTag() : 0L;
            long current = new Date().getTime();
            if (lastClick + 2000 > current)
                return;

            view.setTag(current);

            listener.onStopSelected(stop, route);
        }

        private void onRowClick(View view) {
            listener.onRouteSelected(stop, route);
        }

        public void bind(Stop3 stop, boolean first, boolean last) {
            this.stop = stop;
            nameView.setText(stop.getLocalizedName(lang));

            // A lone row draws no line, the first only the line below, the last only the line
            // above, and the rest both.
            dot.setLinePlace(first && last ? TripPointDot.LinePlace.NONE
                : first ? TripPointDot.LinePlace.BOTTOM : last ? TripPointDot.LinePlace.TOP
                    : TripPointDot.LinePlace.BOTH);
        }
    }

    @NonNull
    @Override
    public View getView(int position, View itemView, @NonNull ViewGroup parent) {
        final Stop2 routeStop = getItem(position);
        // A Stop2 holds only a stop id, so the Stop3 is looked up in the route's host on every
        // bind.
        final Stop3 stop = route.getHost().findHub(routeStop.getHubId());
        StopRowHolder holder;

        if (itemView == null) {
            itemView = LayoutInflater.from(getContext())
                    .inflate(R.layout.item_route, parent, false);
            holder = new StopRowHolder(itemView);
            itemView.setTag(holder);
        }
        else {
            holder = (StopRowHolder)itemView.getTag();
        }

        // first and last refer to each group, so the line breaks between groups.
        holder.bind(stop, firstStopsOfGroup.contains(routeStop), lastStopsOfGroup.contains(routeStop));

        return itemView;
    }
}
