/*
 * Shows route options as list items, each item a horizontal RecyclerView whose cards are that
 * option's legs. It serves as the LegSnapListener for every inner RouteRecyclerAdapter and passes
 * leg snaps and leg clicks straight on to one RoutePagerListener.
 */
package com.garratro.billet.clientv2.maps;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;

import com.saptco.android.afct.R;

import routes.RouteSnap;
import routes.RouteOption;
import app.trip.leg.GeoUtils;
import app.trip.leg.Stop3;

import java.util.List;

public class RoutePagerAdapter extends ArrayAdapter<RouteOption> implements RouteRecyclerAdapter.LegSnapListener {
    public interface RoutePagerListener {
        void onRouteSnapped(RouteSnap leg);
        void onLegChosen(Stop3 stop, GeoUtils route);
    }

    private final RoutePagerListener listener;

    public RoutePagerAdapter(Context context, List<RouteOption> options, RoutePagerListener listener) {
        super(context, android.R.layout.simple_list_item_1);
        this.listener = listener;
        addAll(options);
        notifyDataSetChanged();
    }

    @Override
    public void onLegSelected(Stop3 stop, GeoUtils route) {
        listener.onLegChosen(stop, route);
    }

    @Override
    public void onLegSnapped(RouteSnap leg) {
        listener.onRouteSnapped(leg);
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        RecyclerView recyclerView;

        // The layout manager and the PagerSnapHelper are attached only when the RecyclerView is first
        // created; a reused view keeps them.
        if (itemView == null) {
            recyclerView = new RecyclerView(getContext());
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));

            PagerSnapHelper snapHelper = new PagerSnapHelper();
            snapHelper.attachToRecyclerView(recyclerView);
        }
        else
            recyclerView = (RecyclerView) itemView;

        RouteOption option = getItem(position);

        // A new inner adapter is made on every call, reused views included, so the card list
        // always matches the option at this position; its language comes from the app_lang string.
        recyclerView.setAdapter(new RouteRecyclerAdapter(this, option.legs
            , getContext().getString(R.string.app_lang)));

        return recyclerView;
    }
}
