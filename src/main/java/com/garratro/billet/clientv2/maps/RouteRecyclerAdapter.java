/*
 * Feeds a horizontal RecyclerView with the legs of one route option, each card showing the route
 * name and colour, the boarding stop, the previous stop as a hint and a count derived from
 * leg.seconds. A card tap goes to LegSnapListener.onLegSelected with the leg's stop and route.
 * When the list comes to rest, ScrollListener takes the position the layout manager reports and,
 * if there is more than one leg, passes the leg there to onLegSnapped. The adapter keeps the
 * caller's list and never changes it.
 */
package com.garratro.billet.clientv2.maps;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garratro.billet.commonlib.utils.AppUtils;
import com.saptco.android.afct.R;

import routes.RouteSnap;
import app.trip.leg.GeoUtils;
import app.trip.leg.Stop3;

import java.util.List;

class RouteRecyclerAdapter extends RecyclerView.Adapter<RouteRecyclerAdapter.LegViewHolder> {
    public interface LegSnapListener {
        void onLegSnapped(RouteSnap leg);
        void onLegSelected(Stop3 stop, GeoUtils route);
    }

    /**
     * Looks up the card's views once; leg is replaced on every bind so the click reports the
     * card's current leg.
     */
    public class LegViewHolder extends RecyclerView.ViewHolder {
        private RouteSnap leg;
        private final LinearLayout root;
        private final TextView nameView;
        private final TextView stationView;
        private final TextView stationHintView;
        private final TextView minutesView;
        private final ImageView dotsView;
        private final View minutesHintView;

        public LegViewHolder(View itemView) {
            super(itemView);

            root = itemView.findViewById(R.id.item_route_root);
            root.setOnClickListener(this::onRootClick);
            nameView = itemView.findViewById(R.id.item_route_route);
            stationView = itemView.findViewById(R.id.item_route_station);
            stationHintView = itemView.findViewById(R.id.item_route_station_hint);
            minutesView = itemView.findViewById(R.id.item_route_minutes);
            dotsView = itemView.findViewById(R.id.dots);
            minutesHintView = itemView.findViewById(R.id.item_route_minutes_hint);

            stationView.setMaxLines(5);
            stationHintView.setMaxLines(5);
        }

        private void onRootClick(View view) {
            listener.onLegSelected(leg.stop.getHub(), leg.trip.getRoute());
        }
    }

    private final LegSnapListener listener;
    private final List<RouteSnap> legs;
    private final String lang;

    RouteRecyclerAdapter(LegSnapListener listener, List<RouteSnap> legs, String lang) {
        this.listener = listener;
        this.legs = legs;
        this.lang = lang;
    }

    /**
     * A null list or a position outside 0..size-1 gives null instead of throwing.
     */
    private RouteSnap legAt(int pos) {
        return legs != null && pos >= 0 && pos < legs.size() ? legs.get(pos) : null;
    }

    /**
     * Returns null when there is no view, layout manager or adapter, or when the reported position
     * is NO_POSITION. The cast expects the LinearLayoutManager that RoutePagerAdapter installs.
     */
    private RouteSnap findCenteredLeg(RecyclerView recyclerView) {
        if (recyclerView == null)
            return null;

        LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
        if (layoutManager == null || recyclerView.getAdapter() == null)
            return null;

        int centerItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        return centerItem == RecyclerView.NO_POSITION ? null : legAt(centerItem);
    }

    @Override
    public int getItemCount() {
        return legs.size();
    }

    private class ScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            // Only the idle state counts, so a leg is reported after the list stops moving, not
            // while it scrolls.
            if (newState != RecyclerView.SCROLL_STATE_IDLE)
                return;

            final RouteSnap centerLeg = findCenteredLeg(recyclerView);
            // With one leg there is nothing to scroll between, so no snap is reported.
            if (listener != null && centerLeg != null && legs.size() > 1)
                listener.onLegSnapped(centerLeg);
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(new ScrollListener());
    }


    @NonNull
    @Override
    public LegViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_transport_route, parent, false)
                ;

        return new LegViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LegViewHolder holder, int position) {
        // The leg is stored in the holder as well as read, so onRootClick uses the leg from the
        // latest bind.
        final RouteSnap leg = holder.leg = legs.get(position);

        holder.root.setBackgroundColor(leg.trip.getRoute().getColor());
        holder.nameView.setText(leg.trip.getRoute().getName());

        holder.stationView.setText(leg.stop.getHub().getLocalizedName(lang));

        // Direction 0 picks the start-dot image, any other value the end-dot image.
        holder.dotsView.setImageResource(leg.trip.getDirection() == 0 ? R.mipmap.img_dot2_start : R.mipmap.img_dot2_end);
        // With a single leg the dots are made invisible rather than gone, so they still take their
        // space.
        holder.dotsView.setVisibility(legs.size() == 1 ? View.INVISIBLE : View.VISIBLE);

        // The previous stop's short id is mapped to a full id through the route, and the hint text
        // is set only when both that id and its Stop3 are found.
        Long prevStopId = leg.previousStop == null ? null
            : leg.previousStop.getHubId();
        holder.stationHintView.setText(null);
        if (prevStopId != null) {
            Stop3 prevStop = leg.trip.getRoute().getHost().findHub(prevStopId);
            if (prevStop != null) {
                String stopName = prevStop.getLocalizedName(lang);
                if ("ar".equals(lang))
                    stopName = AppUtils.latinToArabicDigits(stopName);
                holder.stationHintView.setText(stopName);
            }
        }

        if (leg.previousStop != null) {
            // The shown count is leg.seconds / 60 with integer division. Example: 150 gives "2"
            // with the hint shown; 59, 0 or any negative value gives 0, which shows the "now" text
            // with the hint hidden; 5940 or more gives 99 or above, shown as "99+".
            holder.minutesHintView.setVisibility(leg.seconds / 60 > 0 ? View.VISIBLE : View.GONE);

            String minutes = leg.seconds / 60 <= 0 ? holder.minutesHintView.getContext().getString(R.string.txt_now_lower_case)
                : leg.seconds / 60 >= 99 ? "99+" : "" + leg.seconds / 60;

            if ("ar".equals(lang))
                minutes = AppUtils.latinToArabicDigits(minutes);

            holder.minutesView.setText(minutes);
        }
        else {
            // Without a previous stop there is no count; clearing the text also resets a reused
            // card.
            holder.minutesHintView.setVisibility(View.GONE);
            holder.minutesView.setText(null);
        }
    }
}
