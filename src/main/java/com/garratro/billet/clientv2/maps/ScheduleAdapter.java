/*
 * Lists the stops of one route from a StopInfo model, each row showing a name and a time from
 * getStopLabel. Tapping a row reports that stop and the route's geometry to a
 * ScheduleClickListener. Each row's holder is kept in its view tag and rebound when the row is
 * reused.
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

import com.garratro.billet.commonlib.utils.StringPair;
import com.saptco.android.afct.R;

import app.trip.leg.GeoUtils;
import app.trip.leg.StopInfo;
import app.trip.leg.Stop3;

import binding.ItemStopBinding;

public final class ScheduleAdapter extends ArrayAdapter<Stop3> {
    private final ScheduleClickListener listener;
    private final StopInfo model;
    private final String language;

    public ScheduleAdapter(Context context, ScheduleClickListener listener, StopInfo model, String language) {
        // The stop list passed to super sets the row count; the item_route layout is never
        // inflated, because getView uses item_bus_schedule_ex.
        super(context, R.layout.item_route, model.getStops());
        this.listener = listener;
        this.model = model;
        this.language = language;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ScheduleViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_bus_schedule_ex, parent, false);
            holder = new ScheduleViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ScheduleViewHolder) convertView.getTag();
        }
        // Rows read their data from the model by position, not from getItem, so the model and the
        // list given to super must stay in step.
        holder.bind(model.getStop(position), model.getStopLabel(getContext(), position, language));
        return convertView;
    }

    /**
     * Remembers the bound stop, so the click handler set once at construction reports whatever
     * stop the row was last bound to.
     */
    private class ScheduleViewHolder {
        private Stop3 stop;
        private final TextView nameView;
        private final TextView timeView;

        public ScheduleViewHolder(View itemView) {
            ItemStopBinding binding = ItemStopBinding.bind(itemView);

            // The dot colour is set once per holder, because every row belongs to the same route.
            binding.stopDot.setColor(model.getRoute().getColor());
            binding.stopDot.setCenterColor(Color.WHITE);
            nameView = binding.stopName;
            timeView = binding.stopTime;

            binding.routeRoot.setOnClickListener(this::onRouteClicked);
        }

        private void onRouteClicked(View view) {
            listener.onRouteSelected(stop, model.getRoute());
        }

        /**
         * The label's first value is shown as the name and its second as the time.
         */
        public void bind(Stop3 stop, StringPair stopLabel) {
            this.stop = stop;
            nameView.setText(stopLabel.first);
            timeView.setText(stopLabel.second);
        }
    }

    public interface ScheduleClickListener {
        void onRouteSelected(Stop3 stop, GeoUtils geoUtils);
    }

}
