/*
 * Lists trips by name. Each row has a select area that calls onItemSelected and a detail button
 * that calls onItemOpened on the listener. Holders are kept in each row's tag and rebound when the
 * row is reused.
 */
package com.garratro.billet.clientv2.maps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.saptco.android.afct.R;

import app.trip.leg.Trip;

import binding.ItemBusExBinding;

import java.util.Date;
import java.util.List;

public final class RouteItemAdapter extends ArrayAdapter<Trip> {
    private final RouteItemListener listener;

    public interface RouteItemListener {
        void onItemOpened(Trip item);
        void onItemSelected(Trip item);
    }

    public RouteItemAdapter(Context context, RouteItemListener listener, List<Trip> items) {
        // The item_route layout passed here is not used; getView inflates item_bus_ex.
        super(context, R.layout.item_route, items);

        this.listener = listener;
    }

    @Override
    public
    @NonNull
    View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        Trip item = getItem(position);
        RouteItemViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_bus_ex, parent, false);
            holder = new RouteItemViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (RouteItemViewHolder) convertView.getTag();
        }
        holder.bind(item);
        return convertView;
    }

    private class RouteItemViewHolder {
        private Trip item;
        private final TextView nameView;

        /**
         * Click handlers are attached once per holder and read item at click time, so they follow
         * rebinding.
         */
        public RouteItemViewHolder(View view) {
            ItemBusExBinding binding = ItemBusExBinding.bind(view);

            nameView = binding.nameView;
            binding.selectRoot.setOnClickListener(this::onSelectClicked);
            binding.detailButton.setOnClickListener(this::onDetailClicked);
        }

        private void onSelectClicked(View view) {
            // ignore repeated taps within two seconds; the last tap time is kept in the view's tag
            long lastClick = 0;
            // With no Long in the tag, lastClick stays 0 and the tap goes through.
            if (view.getTag() instanceof Long) {
                lastClick = (long) view.getTag();
            }
            long currentClick = new Date().getTime();
            // For a tap at 10,000 ms after one accepted at 9,000 ms, 9,000 + 2,000 exceeds 10,000,
            // so the tap is dropped. Only accepted taps are stored, so dropped taps do not extend
            // the window.
            if (lastClick + 2000 > currentClick) {
                return;
            }
            view.setTag(currentClick);
            listener.onItemSelected(item);
        }

        private void onDetailClicked(View view) {
            listener.onItemOpened(item);
        }

        public void bind(Trip item) {
            this.item = item;
            nameView.setText(item.getName());
        }
    }
}
