/*
 * Lists the trips of a stop's StopEntries as a vertical timeline: each row shows the text pair the host
 * formats for that position, name above time, beside a dot in the trip's route colour joined by
 * lines to its neighbours. Tapping a row passes the host's trip at that position to the
 * StopSelectListener. The adapter's items and the host are both read by position, so they must
 * stay in the same order.
 */
package com.garratro.billet.clientv2.maps;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garratro.billet.clientv2.control.TripPointDot;
import com.garratro.billet.commonlib.utils.StringPair;
import com.saptco.android.afct.R;

import trip.StopEntries;
import app.trip.leg.Trip;

import prefs.Prefs;

public final class BusStopAdapter extends ArrayAdapter<Trip> {
    public interface StopSelectListener {
        void onStopSelected(Trip trip);
    }

    private final StopSelectListener listener;
    private final StopEntries stops;

    private final boolean useGrayCenter;

    public BusStopAdapter(Context context, StopEntries stops, StopSelectListener listener) {
        super(context, R.layout.item_transport_bus_and_stop);
        this.listener = listener;

        // Read once here, so a theme change needs a new adapter before the dot centre colour
        // follows it.
        useGrayCenter = Prefs.isDarkTheme(context);

        this.stops = stops;
        addAll(stops.getTrips());
    }

    private void onStopClicked(int position, View view) {
        listener.onStopSelected(stops.getTripAt(position));
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        View view;
        if (itemView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.item_transport_bus_and_stop, parent, false);
        }
        else
            view = itemView;

        // The language comes from the app_lang string resource rather than from a caller's value.
        StringPair infoPair = stops.formatTrip(getContext(), position
            , getContext().getString(R.string.app_lang));

        View contView = view.findViewById(R.id.item_route_root);
        // The trip is fetched from the host by position when the tap happens, not captured at bind
        // time.
        contView.setOnClickListener(v -> onStopClicked(position, v));

        TextView nameView = view.findViewById(R.id.item_transport_bus_stop_name);
        nameView.setText(infoPair.first);
        nameView.setMaxLines(5);

        TextView timeView = view.findViewById(R.id.item_transport_bus_stop_time);
        timeView.setText(infoPair.second);

        TripPointDot dot = view.findViewById(R.id.item_transport_bus_dot);
        dot.setColor(getItem(position).getRoute().getColor());
        // The last row draws only the upper line so the timeline ends there; example: with 3 trips
        // positions 0 and 1 use BOTH and position 2 uses TOP.
        dot.setLinePlace(position + 1 == getCount() ? TripPointDot.LinePlace.TOP : TripPointDot.LinePlace.BOTH);
        dot.setCenterColor(useGrayCenter ? Color.LTGRAY : Color.WHITE);

        View spacer = view.findViewById(R.id.spacer);
        // Only the first row shows the spacer; every other position resets it to GONE, which a
        // reused first row needs.
        spacer.setVisibility(position == 0 ? View.VISIBLE : View.GONE);

        return view;
    }
}
