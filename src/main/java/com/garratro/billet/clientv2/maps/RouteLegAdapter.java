/*
 * Shows each leg, a stop paired with a route, as a list row whose background takes the route's
 * colour, with the route name above the stop's name in the adapter's language. Tapping a row hands
 * that stop and route to the LegSelectListener. Rows are inflated from item_transport_route or
 * reused when the list passes an old row back, so every getView call must reset the click handler,
 * colour and texts.
 */
package com.garratro.billet.clientv2.maps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garratro.billet.commonlib.utils.AppUtils;
import com.garratro.billet.commonlib.utils.Pair;
import com.saptco.android.afct.R;

import app.trip.leg.GeoUtils;
import app.trip.leg.Stop3;

import java.util.List;

public class RouteLegAdapter extends ArrayAdapter<Pair<Stop3, GeoUtils>> {
    private final LegSelectListener listener;
    private final String lang;

    public interface LegSelectListener {
        void onLegSelected(Stop3 stop, GeoUtils route);
    }

    public RouteLegAdapter(Context context, List<Pair<Stop3, GeoUtils>> legs, LegSelectListener listener, String lang) {
        super(context, android.R.layout.simple_list_item_1);
        this.listener = listener;
        this.lang = lang;
        addAll(legs);
        notifyDataSetChanged();
    }

    private void onRowClicked(Pair<Stop3, GeoUtils> leg, View view) {
        listener.onLegSelected(leg.first, leg.second);
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        View view;
        if (itemView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.item_transport_route, parent, false);
        }
        else
            view = itemView;

        final Pair<Stop3, GeoUtils> leg = getItem(position);

        View contView = view.findViewById(R.id.item_route_root);
        // The listener is set again on every bind because a reused row would otherwise still
        // report the leg it showed at its previous position.
        contView.setOnClickListener(v -> onRowClicked(leg, v));
        contView.setBackgroundColor(leg.second.getColor());

        TextView nameView = view.findViewById(R.id.item_route_route);
        nameView.setText(leg.second.getName());

        TextView stationView = view.findViewById(R.id.item_route_station);
        String stationName = leg.first.getLocalizedName(lang);
        // Only when lang is exactly "ar" does the name go through AppUtils.latinToArabicDigits;
        // any other language code shows the name as returned by getLocalizedName.
        if ("ar".equals(lang))
            stationName = AppUtils.latinToArabicDigits(stationName);
        stationView.setText(stationName);
        stationView.setMaxLines(5);

        // The dots image is always hidden in this list, while RouteRecyclerAdapter shows it in the
        // same layout.
        ImageView dots = view.findViewById(R.id.dots);
        dots.setVisibility(View.GONE);

        return view;
    }
}
