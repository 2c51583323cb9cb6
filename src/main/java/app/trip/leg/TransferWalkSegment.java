/*
 * Models a walking transfer between two trip stops, each paired with the route stop it belongs to.
 * It is built from an Edge whose two StopRouteKey ends supply those four fields. The leg draws
 * itself on a map either as a line between the stops or along a known path. It also builds a
 * summary chip and a detail card whose colours blend from the departing route to the arriving
 * route while active. merge can fold a following transfer into a single new segment. drawOnMap
 * stores the polyline for removeFromMap, and showStops and reset act on both stops.
 */
package app.trip.leg;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garratro.billet.clientv2.control.TripPointDot;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.ImageButtonAccent;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.saptco.android.afct.R;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.Arrays;
import java.util.Date;

/**
 * Segment responsible for visualizing walking distance for stop to stop transfer.
 * The polyline is dotted along a known path and dashed otherwise.
 */
public class TransferWalkSegment extends RouteLeg {

    /**
     * Stop where the walk begins; it is the origin of the line, the bounds and the directions.
     */
    final Stop3 fromStop;
    /**
     * Route stop at the start; its route colour tints the line, the start dot and the chip's left
     * side, and getFromStop returns it.
     */
    final Stop2 fromRoute;
    /**
     * Stop where the walk ends; it is the end of the line and the bounds and the directions
     * target.
     */
    final Stop3 toStop;
    /**
     * Route stop at the end; its colour tints the end dot and the chip's right side, and getToStop
     * returns it.
     */
    final Stop2 toRoute;
    /**
     * Polyline last added by drawOnMap, or null before drawing and after removeFromMap.
     */
    Polyline polyline;

    TransferWalkSegment(Edge e) {
        // The whole edge goes to the parent constructor; this constructor reads only its two
        // StopRouteKey ends, each a trip stop and route stop pair.
        super(LegType.TRANSFER_WALK, e);
        this.fromStop = e.from.stop;
        this.fromRoute = e.from.route;
        this.toStop = e.to.stop;
        this.toRoute = e.to.route;
    }

    /**
     * Chevron click handler: requests walking directions from the first stop to the second.
     */
    private void onAccentClicked(View v) {
        openWalkingDirections(fromStop.getLatLng(), toStop.getLatLng());
    }

    @Override
    public void drawOnMap(GoogleMap googleMap, boolean isActive) {
        // Sizes use the application context because no view is at hand; the 8 dp dash length
        // equals the line width and is followed by 5 dp gaps.
        float gapPadding = ViewUtils.dpToPx(App.getContext(), 5);
        int pathWidth = ViewUtils.dpToPx(App.getContext(), 8);
        PolylineOptions polylineOptions = new PolylineOptions();

        // Without at least two path points the line runs straight from stop to stop, dashed;
        // otherwise it follows every path point in order, dotted.
        if(path == null || path.size() <= 1) {
            polylineOptions
                    .add(fromStop.getLatLng(), toStop.getLatLng())
                    .pattern(Arrays.asList(new PatternItem[]{new Dash(pathWidth), new Gap(gapPadding)}));
        } else {
            for (LatLng p : path) {
                polylineOptions.add(p);
            }
            polylineOptions
                    .pattern(Arrays.asList(new PatternItem[]{new Dot(), new Gap(gapPadding)}));
        }

        // Only the departing route's colour is used for the line, even when the arriving route
        // differs; inactive legs use the shared inactive colour.
        polylineOptions.color(isActive ? fromRoute.getRoute().getColor() : inactiveColor)
                .width(pathWidth)
                .geodesic(false)
                .clickable(true);

        // Overwrites any earlier reference without removing it, so only the newest polyline is
        // tracked.
        polyline = googleMap.addPolyline(polylineOptions);
    }

    @Override
    public void showStops(GoogleMap googleMap) {
        // Both ends are trip stops, so both get their markers.
        fromStop.addToMap(googleMap);
        toStop.addToMap(googleMap);
    }

    @Override
    public LatLngBounds getBounds() {
        // Bounds are the rectangle spanned by the two stops; path points are not added.
        return new LatLngBounds.Builder()
                .include(fromStop.getLatLng())
                .include(toStop.getLatLng())
                .build();
    }

    @Override
    public View createSummaryView(Context context, boolean isActive) {
        // The 8 dp value is reused as both the chip padding and its corner radius.
        final int padding = ViewUtils.dpToPx(context, 8);

        LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setLayoutParams(rootParams);
        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout chipLayout = new LinearLayout(context);
        chipLayout.setOrientation(LinearLayout.HORIZONTAL);
        chipLayout.setGravity(Gravity.CENTER_VERTICAL);
        chipLayout.setLayoutParams(chipParams);
        chipLayout.setPadding(padding, padding, padding, padding);

        // When active, the chip blends left to right from the departing to the arriving route
        // colour, e.g. red to blue across a line change; when inactive, both ends use the inactive
        // colour and the fill is flat.
        GradientDrawable gradientDrawable = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] {isActive ? fromRoute.getRoute().getColor() : inactiveColor, isActive ? toRoute.getRoute().getColor() : inactiveColor});
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setCornerRadius(padding);
        gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        chipLayout.setBackground(gradientDrawable);

        LinearLayout.LayoutParams icoParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(icoParams);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The white icon contrasts with the coloured chip.
        imageView.setColorFilter(Color.WHITE);
        imageView.setImageResource(R.drawable.ic_walk_24);
        chipLayout.addView(imageView);
        rootLayout.addView(chipLayout);

        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView textView = new TextView(context);
        textView.setLayoutParams(labelParams);
        // The label below the chip is getMinutes as text inside the minutes template.
        textView.setText(context.getString(R.string.time_minutes_template, getMinutes() + ""));
        rootLayout.addView(textView);

        return rootLayout;
    }

    @Override
    public long getDuration() {
        return distance;
    }

    @Override
    public LatLng getEndLatLng() {
        // Ends at the second stop, matching the straight line and the bounds.
        return toStop.getLatLng();
    }

    @Override
    public Stop2 getFromStop() {
        // Returns the departing route stop rather than its trip stop.
        return fromRoute;
    }

    @Override
    public View createDetailView(Context context, boolean isActive) {
        // Builds a card of a title row and two stop rows, framed by a rounded border.
        final int padding = ViewUtils.dpToPx(context, 8);

        LinearLayout groupLayout = new LinearLayout(context);
        groupLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        groupLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout titleLayout = new LinearLayout(context);
        titleLayout.setLayoutParams(rowParams);
        titleLayout.setOrientation(LinearLayout.HORIZONTAL);
        titleLayout.setGravity(Gravity.CENTER_VERTICAL);
        {
            LinearLayout.LayoutParams icoParams = new LinearLayout.LayoutParams(ViewUtils.dpToPx(context, 32),
                    ViewUtils.dpToPx(context, 32));
            ImageView imageView = new ImageView(context);
            int imagePadding = ViewUtils.dpToPx(context, 4);
            imageView.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
            imageView.setLayoutParams(icoParams);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setColorFilter(Color.DKGRAY);
            imageView.setImageResource(R.drawable.ic_walk_24);
            titleLayout.addView(imageView);
            {
                LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                TextView textView = new TextView(context);
                textView.setLayoutParams(labelParams);
                textView.setPadding(padding, 0, 0, 0);
                textView.setText(context.getString(R.string.time_minutes_template, getMinutes() + ""));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                titleLayout.addView(textView);
            }
            // A weighted zero-width filler absorbs spare width, so the button sits at the right
            // edge.
            LinearLayout.LayoutParams fillerParams = new LinearLayout.LayoutParams(0, 1);
            fillerParams.weight = 1;
            View filler = new View(context);
            filler.setLayoutParams(fillerParams);
            titleLayout.addView(filler);
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewUtils.dpToPx(context, 32),
                    ViewUtils.dpToPx(context, 32));
            ImageButtonAccent button = new ImageButtonAccent(context);
            button.setLayoutParams(buttonParams);
            button.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
            button.setImageResource(R.drawable.ic_chevron_right_black_24dp);
            // Every card built for this leg shares the same click handler and target stops.
            button.setOnClickListener(this::onAccentClicked);
            titleLayout.addView(button);
        }
        groupLayout.addView(titleLayout);

        LinearLayout startLayout = new LinearLayout(context);
        startLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        startLayout.setOrientation(LinearLayout.HORIZONTAL);
        startLayout.setGravity(Gravity.CENTER_VERTICAL);
        {
            TripPointDot dot = new TripPointDot(context);
            dot.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewUtils.dpToPx(context, 24),
                    ViewUtils.dpToPx(context, 48)));
            // The start dot takes the departing route colour when active and draws its line below,
            // toward the end row.
            dot.setColor(isActive ? fromRoute.getRoute().getColor() : inactiveColor);
            dot.setLinePlace(TripPointDot.LinePlace.BOTTOM);
            dot.setSize(ViewUtils.dpToPx(context, 16));
            startLayout.addView(dot);

            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            labelParams.weight = 1;
            TextView textView = new TextView(context);
            textView.setLayoutParams(labelParams);
            textView.setMaxLines(2);
            // Stop names are localised with the language code from the app_lang resource and
            // limited to two lines.
            textView.setText(fromStop.getLocalizedName(context.getString(R.string.app_lang)));
            startLayout.addView(textView);

            labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            textView = new TextView(context);
            textView.setLayoutParams(labelParams);
            // Inherited startTime and endTime are millisecond timestamps, shown as clock times.
            textView.setText(DateFormatter.formatTime(new Date(startTime)));
            startLayout.addView(textView);
        }
        groupLayout.addView(startLayout);

        LinearLayout endLayout = new LinearLayout(context);
        endLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        endLayout.setOrientation(LinearLayout.HORIZONTAL);
        endLayout.setGravity(Gravity.CENTER_VERTICAL);
        {
            TripPointDot dot = new TripPointDot(context);
            dot.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewUtils.dpToPx(context, 24),
                    ViewUtils.dpToPx(context, 48)));
            // The end dot takes the arriving route colour when active and draws its line above,
            // joining the start dot's line.
            dot.setColor(isActive ? toRoute.getRoute().getColor() : inactiveColor);
            dot.setLinePlace(TripPointDot.LinePlace.TOP);
            dot.setSize(ViewUtils.dpToPx(context, 16));
            endLayout.addView(dot);

            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            labelParams.weight = 1;
            TextView textView = new TextView(context);
            textView.setLayoutParams(labelParams);
            textView.setMaxLines(2);
            textView.setText(toStop.getLocalizedName(context.getString(R.string.app_lang)));
            endLayout.addView(textView);

            labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            textView = new TextView(context);
            textView.setLayoutParams(labelParams);
            textView.setText(DateFormatter.formatTime(new Date(endTime)));
            endLayout.addView(textView);
        }
        groupLayout.addView(endLayout);

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        // The border is a 1 dp stroke in the inactive colour, and the corner radius is twice the
        // padding, 16 dp.
        gradientDrawable.setStroke(ViewUtils.dpToPx(context, 1), inactiveColor);
        gradientDrawable.setCornerRadius(padding * 2);
        groupLayout.setBackground(gradientDrawable);
        groupLayout.setPadding(padding, padding, padding, padding);

        return groupLayout;
    }

    @Override
    public LatLng getStartLatLng() {
        return fromStop.getLatLng();
    }

    @Override
    public Stop2 getToStop() {
        // Returns the arriving route stop, the counterpart of getFromStop.
        return toRoute;
    }

    /**
     * Tries to join this transfer with the leg that follows; it returns a new segment, or null
     * when the pair is not joined, and leaves this leg unchanged either way.
     */
    @Override
    public RouteLeg merge(RouteLeg next) {
        // Two back-to-back transfers A→B and B→C become one transfer A→C. The new edge keeps this
        // leg's start key and the next leg's end key. Its length is the straight-line distance
        // from A to C truncated to an int, not the sum of the two walks. The casts rely on
        // TRANSFER_WALK legs being TransferWalkSegment instances, which is the type this class's
        // constructor sets.
        if(next.type == LegType.TRANSFER_WALK) {
            Edge e = new Edge(new StopRouteKey(fromStop, fromRoute), 
                    new StopRouteKey(((TransferWalkSegment) next).toStop, ((TransferWalkSegment) next).toRoute),
                    1,
                    Edge.EdgeType.TRANSFER_WALK, 
                    GeoUtils.distanceBetween(fromStop.getLatLng(), ((TransferWalkSegment) next).toStop.getLatLng()).intValue());
            return new TransferWalkSegment(e);
        }
        if(next.type == LegType.FROM_LAST_STOP) {
            return new WalkToFirstStopSegment(fromStop, fromRoute, Stop3.fromLocation(
                    ((WalkToFirstStopSegment)next).position,
                    ((WalkToFirstStopSegment)next).stopName
            ));
        }
        // Any other leg type is not merged.
        return null;
    }

    @Override
    public void removeFromMap() {
        // Does nothing before the first draw; nulling the field makes repeated calls harmless.
        if(polyline != null)
            polyline.remove();

        polyline = null;
    }

    @Override
    public void reset() {
        // Both stops are reset, the start before the end.
        fromStop.removeMarkers();
        toStop.removeMarkers();
    }
}
