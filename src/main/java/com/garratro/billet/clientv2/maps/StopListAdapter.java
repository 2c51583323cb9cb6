/*
 * Shows a route's stops as a vertical timeline. Each row has the stop name, its time and a dot in
 * the route colour, and tapping a row reports the stop and the route geometry. No holder is kept,
 * so views are looked up again on every bind.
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
import androidx.annotation.Nullable;

import com.garratro.billet.clientv2.control.TripPointDot;
import com.garratro.billet.commonlib.utils.StringPair;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;

import app.trip.leg.GeoUtils;
import app.trip.leg.StopInfo;
import app.trip.leg.Stop3;

import prefs.Prefs;

public class StopListAdapter extends ArrayAdapter<Stop3> {
    private final StopInfo model;
    private final StopClickListener listener;
    private final String language;
    private final boolean darkTheme;

    public interface StopClickListener {
        void onStopSelected(Stop3 stop, GeoUtils route);
    }

    public StopListAdapter(Context context, StopInfo model, StopClickListener listener, String language) {
        // The list-less constructor gives the adapter its own list, which is filled from the
        // model's stops below.
        super(context, android.R.layout.simple_list_item_1);
        this.listener = listener;

        // The theme is read once; it decides the centre colour of every dot.
        darkTheme = Prefs.isDarkTheme(context);

        this.model = model;
        this.language = language;
        addAll(model.getStops());
    }

    private void onStopClicked(int position, View view) {
        listener.onStopSelected(model.getStop(position), model.getRoute());
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.item_transport_bus_and_stop, parent, false);
        }

        StringPair stopLabel = model.getStopLabel(getContext(), position, language);

        // A new listener is set on each bind so the captured position matches the row now shown.
        convertView.findViewById(R.id.item_route_root).setOnClickListener(v -> onStopClicked(position, v));
        TextView stopName = convertView.findViewById(R.id.item_transport_bus_stop_name);
        // When the language is "ar", the name is passed through latinToArabicDigits; the time text
        // is shown unchanged.
        stopName.setText("ar".equals(language) ? ViewUtils.latinToArabicDigits(stopLabel.first) : stopLabel.first);
        stopName.setMaxLines(5);
        TextView stopTime = convertView.findViewById(R.id.item_transport_bus_stop_time);
        stopTime.setText(stopLabel.second);

        TripPointDot pointDot = convertView.findViewById(R.id.item_transport_bus_dot);
        // The last row draws only the line above its dot, which ends the timeline; every other row
        // draws both segments. With 5 stops, position 4 gets TOP.
        pointDot.setLinePlace(position == getCount() - 1 ? TripPointDot.LinePlace.TOP : TripPointDot.LinePlace.BOTH);
        pointDot.setColor(model.getRoute().getColor());
        pointDot.setCenterColor(darkTheme ? Color.LTGRAY : Color.WHITE);

        // The spacer appears only above the first row and is set on every bind, because recycled
        // rows keep the old visibility.
        convertView.findViewById(R.id.spacer).setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        return convertView;
    }

}
