/*
 * Models a walking leg that starts at a trip stop and ends at a point taken from a second trip
 * stop. It renders that leg three ways: as a polyline on a map, as a small chip for a trip
 * summary, and as a detail card with start and end rows. The constructor captures the end point
 * and its name once. The map, bounds and view methods then read those fields together with the
 * route stop, whose route colour tints everything while the leg is active. drawOnMap keeps the
 * added polyline so removeFromMap can take it off later, and reset and showStops act only on the
 * starting trip stop.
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
 * Walking segment of type TO_FIRST_STOP, from a stop to a target point.
 * The polyline is dotted along a known path and dashed otherwise.
 */
public class WalkToFirstStopSegment extends RouteLeg {
    
    /**
     * End point of the walk, copied from the third constructor argument; it is the map end, a
     * bounds corner and the walking-directions target.
     */
    final LatLng position;
    /**
     * Name of the end point, read once at construction with an empty language argument and shown
     * on the end row of the detail card.
     */
    final String stopName;
    /**
     * Start of the walk; it supplies getStartLatLng, the start row name, the directions origin and
     * the stop markers.
     */
    final Stop3 fromStop;
    /**
     * Route stop whose route colour tints the active leg; it is also the other end of the straight
     * fallback line and of the bounds, and getFromStop returns it.
     */
    final Stop2 route;

    /**
     * Polyline last added by drawOnMap, or null before drawing and after removeFromMap.
     */
    Polyline polyline;

    public WalkToFirstStopSegment(Stop3 from, Stop2 to,
                                  Stop3 fromLastStop) {
        // The length passed to the parent is the straight-line distance from the route stop to the
        // end point, truncated by intValue, not the distance from the starting trip stop; e.g.
        // 152.9 becomes 152.
        super(LegType.TO_FIRST_STOP, GeoUtils.distanceBetween(fromLastStop.getLatLng(), to.getLatLng()).intValue());
        this.position = fromLastStop.getLatLng();
        this.stopName = fromLastStop.getLocalizedName("");
        this.fromStop = from;
        this.route = to;
    }

    /**
     * Click handler for the chevron button in the detail card: requests walking directions from
     * the starting trip stop to the end point.
     */
    private void onAccentClicked(View v) {
        openWalkingDirections(fromStop.getLatLng(), position);
    }

    @Override
    public void drawOnMap(GoogleMap googleMap, boolean isActive) {
        // Both sizes are converted from dp with the application context because no view context is
        // passed in; the dash length equals the line width, so dashes are 8 dp long with 5 dp
        // gaps.
        float gapPadding = ViewUtils.dpToPx(App.getContext(), 5);
        int pathWidth = ViewUtils.dpToPx(App.getContext(), 8);
        PolylineOptions polylineOptions = new PolylineOptions();

        // With no path or a single point there is nothing to trace, so a two-point straight line
        // from the route stop to the end point is drawn dashed; a path of two or more points is
        // drawn through every point in order with a dotted pattern.
        if(path == null || path.size() <= 1) {
            polylineOptions
                    .add(route.getLatLng(), position)
                    .pattern(Arrays.asList(new PatternItem[]{new Dash(pathWidth), new Gap(gapPadding)}));
        } else {
            for (LatLng p : path) {
                polylineOptions.add(p);
            }
            polylineOptions
                    .pattern(Arrays.asList(new PatternItem[]{new Dot(), new Gap(gapPadding)}));
        }

        // Active legs take the route colour and inactive ones the shared inactive colour; geodesic
        // is off, so segments are drawn straight in the map projection, and the line accepts
        // clicks.
        polylineOptions.color(isActive ? route.getRoute().getColor() : inactiveColor)
                .width(pathWidth)
                .geodesic(false)
                .clickable(true);

        // The field is overwritten without removing an earlier polyline, so removeFromMap removes
        // only the one from the latest draw.
        polyline = googleMap.addPolyline(polylineOptions);
    }

    @Override
    public void showStops(GoogleMap googleMap) {
        // Only the starting stop has markers; the end point is a bare coordinate.
        fromStop.addToMap(googleMap);
    }

    @Override
    public LatLngBounds getBounds() {
        // Bounds span the end point and the route stop, the same two points as the straight
        // fallback line; the starting trip stop and the path points are not added.
        return new LatLngBounds.Builder()
                .include(position)
                .include(route.getLatLng())
                .build();
    }

    @Override
    public View createSummaryView(Context context, boolean isActive) {
        // One 8 dp value serves as both the chip padding and its corner radius.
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

        // When active, the chip fades left to right from the route colour to the inactive colour;
        // when inactive, both colour stops are the inactive colour, giving a flat fill.
        GradientDrawable gradientDrawable = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] {isActive ? route.getRoute().getColor() : inactiveColor , inactiveColor});
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setCornerRadius(padding);
        gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        chipLayout.setBackground(gradientDrawable);

        LinearLayout.LayoutParams icoParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(icoParams);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The icon is tinted white so it stands out on the coloured chip.
        imageView.setColorFilter(Color.WHITE);
        imageView.setImageResource(R.drawable.ic_walk_24);
        chipLayout.addView(imageView);
        rootLayout.addView(chipLayout);

        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView textView = new TextView(context);
        textView.setLayoutParams(labelParams);
        // getMinutes is turned into a string and substituted into the minutes template for the
        // label under the chip.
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
        return position;
    }

    @Override
    public Stop2 getFromStop() {
        // Returns the route stop, not the starting trip stop held in fromStop.
        return route;
    }

    @Override
    public View createDetailView(Context context, boolean isActive) {
        // Builds a bordered card of three rows: a title with icon, duration and directions button,
        // then a start row and an end row whose dots carry connecting lines toward each other.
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
            // A zero-width filler with weight 1 takes the remaining width, pushing the button to
            // the right edge.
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
            // The button reuses this leg's click handler, so every card built for the leg opens
            // the same directions.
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
            // The start dot takes the route colour when active and draws its line below, toward
            // the end row.
            dot.setColor(isActive ? route.getRoute().getColor() : inactiveColor);
            dot.setLinePlace(TripPointDot.LinePlace.BOTTOM);
            dot.setSize(ViewUtils.dpToPx(context, 16));
            startLayout.addView(dot);

            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            labelParams.weight = 1;
            TextView textView = new TextView(context);
            textView.setLayoutParams(labelParams);
            // The start name is looked up with the language code stored in the app_lang resource,
            // while the end name was read with an empty argument at construction.
            textView.setText(fromStop.getLocalizedName(context.getString(R.string.app_lang)));
            textView.setMaxLines(2);
            startLayout.addView(textView);

            labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            textView = new TextView(context);
            textView.setLayoutParams(labelParams);
            // startTime and endTime are inherited millisecond timestamps, formatted here as clock
            // times.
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
            // The end dot is always the inactive colour, even on an active leg, and draws its line
            // above to meet the start dot's line.
            dot.setColor(inactiveColor);
            dot.setLinePlace(TripPointDot.LinePlace.TOP);
            dot.setSize(ViewUtils.dpToPx(context, 16));
            endLayout.addView(dot);

            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            labelParams.weight = 1;
            TextView textView = new TextView(context);
            textView.setLayoutParams(labelParams);
            textView.setText(stopName);
            textView.setMaxLines(2);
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
        // The card border is a 1 dp stroke in the inactive colour, with a 16 dp corner radius,
        // twice the padding.
        gradientDrawable.setStroke(ViewUtils.dpToPx(context, 1), inactiveColor);
        gradientDrawable.setCornerRadius(padding * 2);
        groupLayout.setBackground(gradientDrawable);
        groupLayout.setPadding(padding, padding, padding, padding);

        return groupLayout;
    }

    @Override
    public LatLng getStartLatLng() {
        // Starts at the trip stop, while the drawn fallback line and the bounds start at the route
        // stop.
        return fromStop.getLatLng();
    }

    /**
     * Returns null for any next leg and never reads next, so a null argument also just yields
     * null.
     */
    @Override
    public RouteLeg merge(RouteLeg next) {
        // merging is not supported for this segment
        return null;
    }

    @Override
    public void removeFromMap() {
        // Does nothing before the first draw; clearing the field afterwards makes a second call a
        // no-op too.
        if(polyline != null)
            polyline.remove();
        
        polyline = null;
    }

    @Override
    public void reset() {
        // Only the starting trip stop is reset, because the end point holds no stop state of its
        // own.
        fromStop.removeMarkers();
    }

}
