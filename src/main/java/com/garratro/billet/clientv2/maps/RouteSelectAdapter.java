/*
 * Lists the routes of a RouteHost, one reusable row per route with its name, a selection dot, a
 * highlight strip and bus and stop buttons, and sends every tap to a RouteSelectListener. Each new
 * row gets a RouteRowHolder kept in the view's tag, and getView rebinds that holder to the route
 * at the position. The holder flips the route's own selected flag in place and asks the listener
 * whether to paint the highlight, so both states live outside the rows and survive row reuse.
 */
package com.garratro.billet.clientv2.maps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.garratro.billet.commonlib.control.ImageViewAccent;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.saptco.android.afct.R;

import app.trip.leg.GeoUtils;
import app.trip.leg.RouteHost;

import binding.ItemRouteFavBinding;

import java.util.Date;
import java.util.List;

public final class RouteSelectAdapter extends ArrayAdapter<GeoUtils> {
    public interface RouteSelectListener {
        void onItemClicked(GeoUtils route);
        void onBusClicked(GeoUtils route);
        void onItemRowClicked(GeoUtils route);

        boolean isItemHighlighted(GeoUtils route);
    }

    private final RouteSelectListener listener;

    public RouteSelectAdapter(Context context, RouteSelectListener listener, RouteHost routes) {
        super(context, R.layout.item_route, routes.getRoutes());
        this.listener = listener;
    }

    /**
     * The click handlers read the route field, so they always act on whatever route the row was
     * last bound to.
     */
    private class RouteRowHolder {
        private GeoUtils route;

        private final TextView nameView;
        private final ImageViewAccent dot;
        private final View background;

        public RouteRowHolder(@NonNull View itemView) {
            ItemRouteFavBinding binding = ItemRouteFavBinding.bind(itemView);
            dot = binding.favFilled;
            nameView = binding.routeName;
            background = binding.selectMarker;

            binding.favContainer.setOnClickListener(this::onToggleClick);
            binding.busButton.setOnClickListener(this::onBusButtonClick);
            binding.stopButton.setOnClickListener(this::onBusButtonClick);
            binding.container.setOnClickListener(this::onRowClick);
        }

        private void updateBackground() {
            // Colour 0 is fully transparent, so an unhighlighted row shows no strip; since the
            // listener is asked each time, a change in its answer shows only after the next bind
            // or row tap.
            background.setBackgroundColor(listener.isItemHighlighted(route) ? route.getColor() : 0);
        }

        private void onBusButtonClick(View view) {
            // The time of the last accepted click is kept in the button's own tag, so each button
            // has its own 2000 ms window. Example: a click at t=10000 is taken and stored, one at
            // t=11500 gives 10000+2000 > 11500 and is dropped, one at t=12000 goes through. A
            // button without a Long tag counts as last clicked at 0.
            long lastClick = view.getTag() instanceof Long ? (Long)view.getTag() : 0L;
            long current = new Date().getTime();
            if (lastClick + 2000 > current)
                return;

            view.setTag(current);

            // Only btn_bus calls onBusClicked; the stop button shares this handler and ends in
            // onItemClicked.
            if (view.getId() == R.id.btn_bus)
                listener.onBusClicked(route);
            else
                listener.onItemClicked(route);
        }

        private void onToggleClick(View view) {
            // The flag is stored on the GeoUtils object itself, which is what bind reads back when
            // the row is reused.
            route.setVisible(!route.isVisible());
            AppUtils.fadeToVisibility(dot, route.isVisible() ? View.VISIBLE : View.INVISIBLE);
        }

        private void onRowClick(View view) {
            listener.onItemRowClicked(route);
            // Repainting after the listener has handled the tap lets the strip show the highlight
            // state the listener now reports.
            updateBackground();
        }

        public void bind(GeoUtils route) {
            this.route = route;
            // Alpha is set along with visibility so a reused row's dot matches the flag whatever
            // alpha it was left with.
            if (route.isVisible()) {
                dot.setVisibility(View.VISIBLE);
                dot.setAlpha(1F);
            }
            else {
                dot.setVisibility(View.INVISIBLE);
                dot.setAlpha(0F);
            }

            nameView.setText(route.getName());

            updateBackground();
        }
    }

    @Override
    public @NonNull View getView(int position, View itemView, @NonNull ViewGroup parent) {
        RouteRowHolder holder;
        final GeoUtils route = getItem(position);

        // The holder is created once per inflated row and stored in the tag; a reused row must
        // come from this adapter, or the cast below fails.
        if (itemView == null) {
            itemView = LayoutInflater.from(getContext())
                .inflate(R.layout.item_route_ex, parent, false);
            holder = new RouteRowHolder(itemView);
            itemView.setTag(holder);
        }
        else {
            holder = (RouteRowHolder)itemView.getTag();
        }

        holder.bind(route);
        return itemView;
    }
}
