/*
 * Shows a stop's schedule, one row per trip of its StopEntries, with the name and time strings the host
 * formats for the adapter's language. Tapping a row passes that trip to the ScheduleListener. Each
 * row keeps a ScheduleRowHolder in its tag, and getView binds it to the host's trip and text at
 * the position.
 */
package com.garratro.billet.clientv2.maps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garratro.billet.commonlib.utils.StringPair;
import com.saptco.android.afct.R;

import trip.StopEntries;
import app.trip.leg.Trip;

import binding.ItemStopScheduleBinding;

public final class StopScheduleAdapter extends ArrayAdapter<Trip> {
    public interface ScheduleListener {
        void onItemOpened(Trip trip);
    }

    private final ScheduleListener listener;

    private final String lang;
    private final StopEntries stops;

    public StopScheduleAdapter(Context context, ScheduleListener listener, StopEntries stops, String lang) {
        // The superclass holds the host's trip list and uses it for the count, while getView reads
        // trips and text from the host by position, so both must agree.
        super(context, R.layout.item_route, stops.getTrips());
        this.listener = listener;
        this.lang = lang;
        this.stops = stops;
    }

    private class ScheduleRowHolder {
        /**
         * Last bound trip; the row click reports this field, so a reused row always reports its
         * current trip.
         */
        private Trip trip;

        private final TextView nameView;
        private final TextView timeView;

        public ScheduleRowHolder(View view) {
            ItemStopScheduleBinding binding = ItemStopScheduleBinding.bind(view);
            nameView = binding.nameView;
            timeView = binding.timeView;
            binding.rowView.setOnClickListener(this::onRowClick);
        }

        private void onRowClick(View view) {
            listener.onItemOpened(trip);
        }

        public void bind(Trip trip, StringPair info) {
            this.trip = trip;
            nameView.setText(info.first);
            timeView.setText(info.second);
        }
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        ScheduleRowHolder holder;

        if (itemView == null) {
            itemView = LayoutInflater.from(getContext())
                .inflate(R.layout.item_stop_schedule_ex, parent, false);
            holder = new ScheduleRowHolder(itemView);
            itemView.setTag(holder);
        }
        else {
            holder = (ScheduleRowHolder)itemView.getTag();
        }

        // The StringPair from formatTrip goes first to the name view and second to the time view.
        holder.bind(stops.getTripAt(position), stops.formatTrip(getContext(), position, lang));

        return itemView;
    }
}
