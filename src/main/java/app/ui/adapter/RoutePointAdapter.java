/*
 * Lists the stops of a route and draws the same stops on a map. The constructor hands the stop
 * list to the ArrayAdapter and keeps it. drawRoute then builds, through the map adapter, one line
 * through every stop's l() value and one scaled red-dot marker per stop, storing the results in
 * routeOverlay and overlays. Tapping a row sends its RoutePoint to the RoutePointListener.
 * clearOverlays runs the stored line and markers through the same calls drawRoute uses before
 * drawing, and then calls Bus.clearTmp.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.garratro.billet.commonlib.data.Bus;
import com.garratro.billet.commonlib.data.dto.RoutePoint;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;

import com.google.android.gms.maps.GoogleMap;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.LinkedList;
import java.util.List;

public final class RoutePointAdapter extends ArrayAdapter<RoutePoint> {

    private final RoutePointListener listener;
    /**
     * The same list instance the ArrayAdapter holds, so drawRoute works on exactly the rows shown.
     */
    private final List<RoutePoint> routePoints;
    /**
     * Handles returned for each marker, in stop order.
     */
    private final List<Marker> overlays = new LinkedList<>();
    private Polyline routeOverlay;

    public interface RoutePointListener {
        void onRoutePointSelected(RoutePoint routePoint);
    }

    public RoutePointAdapter(@NonNull final Context context, @NonNull final RoutePointListener listener, @NonNull final List<RoutePoint> busses, @NonNull final GoogleMap mapAdapter) {
        super(context, R.layout.item_route_point, busses);
        this.listener = listener;
        routePoints = busses;
        drawRoute(context, mapAdapter);
    }

    private void drawRoute(@NonNull final Context context, @NonNull final GoogleMap mapAdapter) {
        // Makes the same call on an earlier line that clearOverlays makes. In the constructor
        // routeOverlay is still null, so this step is skipped.
        if (routeOverlay != null) {
            routeOverlay.remove();
        }
        // The line width is 4 dp converted to pixels for this screen.
        final int routeWidth = ViewUtils.dpToPx(context, 4);
        final PolylineOptions polylineOptions = new PolylineOptions();
        for (RoutePoint routePoint : routePoints) {
            polylineOptions.add(routePoint.getLatLng());
        }
        polylineOptions.clickable(false).color(Color.RED).jointType(JointType.BEVEL).geodesic(true).width(routeWidth).zIndex(10000f);
        routeOverlay = mapAdapter.addPolyline(polylineOptions);
        for (Marker overlay : overlays) {
            overlay.remove();
        }
        // The mipmap must be a BitmapDrawable for this cast to succeed. It is scaled once to a 12
        // dp square, and the resulting descriptor is shared by every marker.
        Bitmap routePointMarkerBitmap = ((BitmapDrawable) ContextCompat.getDrawable(context, R.mipmap.marker_stop_normal_dot_red)).getBitmap();
        final int busMarkerSize = ViewUtils.dpToPx(context, 12);
        BitmapDescriptor def = BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(routePointMarkerBitmap, busMarkerSize, busMarkerSize, true));
        for (RoutePoint routePoint : routePoints) {
            final MarkerOptions markerOptions = new MarkerOptions().anchor(0.5f, 0.5f).draggable(false).rotation(0f).icon(def)
                    .zIndex(11000f).position(routePoint.getLatLng());
            // One marker per stop, added in the same order as routePoints.
            overlays.add(mapAdapter.addMarker(markerOptions));
        }
    }

    private void onPointClick(RoutePoint point) {
        if (listener != null) {
            listener.onRoutePointSelected(point);
        }
    }


    /**
     * Makes the calls on the stored line and on every stored marker that drawRoute makes before
     * redrawing, then calls Bus.clearTmp.
     */
    public void clearOverlays() {
        if (routeOverlay != null) {
            routeOverlay.remove();
        }
        for (final Marker overlay : overlays) {
            overlay.remove();
        }
        Bus.clearTmp(true, true);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        final View view;
        final RoutePointViewHolder holder;
        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_route_point, parent, false);
            holder = new RoutePointViewHolder(view);
        } else {
            view = convertView;
            holder = (RoutePointViewHolder) convertView.getTag();
        }
        holder.bind(getItem(position));
        view.setTag(holder);
        return view;
    }

    private class RoutePointViewHolder {
        private final TextView seqnoView;
        private final TextView distanceView;
        private RoutePoint point;

        public RoutePointViewHolder(View view) {
            seqnoView = view.findViewById(R.id.item_route_point_seqno);
            distanceView = view.findViewById(R.id.item_route_point_distance);
            final LinearLayout rootLayout = view.findViewById(R.id.item_bus_root);
            // The click listener is attached once per row view and reads point only when tapped,
            // so a recycled row reports the stop bound to it last.
            rootLayout.setOnClickListener(this::onRootClick);
        }

        private void onRootClick(View view) {
            RoutePointAdapter.this.onPointClick(point);
        }

        public void bind(RoutePoint item) {
            this.point = item;
            seqnoView.setText(String.valueOf(item.seqno));
            // Rounds to the nearest whole number, so 12.6 becomes 13 and 12.4 becomes 12, before
            // formatting.
            final long distance = Math.round(item.distanceToNext);
            distanceView.setText(DateFormatter.formatLong(distance));
        }
    }
}
