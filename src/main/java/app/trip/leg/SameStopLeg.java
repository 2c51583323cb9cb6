/*
 * Models a transfer with no walking: the rider leaves one route and boards another at the same
 * physical stop, so both ends of the leg share one location. The constructor takes the shared stop
 * and the two route-stop entries from an Edge. Every map, bounds and coordinate method works from
 * that single place. No line is drawn, and the leg never merges with its neighbours. The two view
 * builders show the wait from getMinutes(), and when highlighted they colour the leaving and
 * boarding sides with their own route colours.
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
import com.garratro.billet.commonlib.utils.AppUtils;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.saptco.android.afct.R;

import com.google.android.gms.maps.GoogleMap;

import java.util.Date;

public class SameStopLeg extends RouteLeg{
    /**
     * The stop where the change happens; it supplies the name, the coordinates and the map marker
     * for both ends of the leg.
     */
    final Stop3 place;
    /**
     * Entry for the route being left; its route gives the start row's colour and name and the left
     * side of the summary gradient.
     */
    final Stop2 startStop;
    /**
     * Entry for the route being boarded; its route sets the waiting duration, the end row's colour
     * and name, and the right side of the gradient.
     */
    final Stop2 endStop;
    /**
     * All three values come from one edge: from.stop is the shared place, and from.route and
     * to.route are the two routes' entries at it, so the edge is expected to link two routes at a
     * single stop.
     */
    SameStopLeg(Edge edge){
        super(LegType.TRANSFER_SAME_STOP,edge);
        this.place = edge.from.stop;
        this.startStop = edge.from.route;
        this.endStop = edge.to.route;
    }
    /**
     * Left empty because a change at one stop has no distance to trace; only the stop marker added
     * by showStops appears for this leg.
     */
    @Override
    public void drawOnMap(GoogleMap map,boolean doZoom) {

    }


    @Override
    public void showStops(GoogleMap map) {
         place.addToMap(map);
    }

    /**
     * Bounds built from one point have zero area, so zooming to this leg alone centres on the
     * stop's location.
     */
    @Override
    public LatLngBounds getBounds() {
        return new LatLngBounds.Builder().include(place.getLatLng())
                .build();
    }

    /**
     * The only map state this leg touches is the shared stop, so resetting it resets the whole
     * leg.
     */
    @Override
    public void reset() {
        place.removeMarkers();
    }

    /**
     * Always returns null, so this leg stays separate from the legs before and after it.
     */
    @Override
    public RouteLeg merge(RouteLeg other) {
        return null;
    }

    /**
     * Nothing to remove, since drawOnMap adds nothing to the map.
     */
    @Override
    public void removeFromMap() {

    }

    /**
     * Builds a compact chip: a rounded box holding a white hourglass, with the wait in minutes
     * shown beneath it.
     */
    @Override
    public View createSummaryView(Context context, boolean highlight) {
        int eight = AppUtils.dpToPx(context,8);
        LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout root = new LinearLayout(context);
        root.setLayoutParams(rootParams);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout right = new LinearLayout(context);
        right.setOrientation(LinearLayout.HORIZONTAL);
        right.setGravity(Gravity.CENTER_VERTICAL);
        right.setLayoutParams(rightParams);
        right.setPadding(eight, eight, eight, eight);
        // The gradient runs left to right from the route being left to the route being boarded;
        // without highlight both colours are inactiveColor, which gives a flat, even box.
        GradientDrawable bg = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] {
                        highlight ? startStop.getRoute().getColor() : inactiveColor,
                        highlight ? endStop.getRoute().getColor() : inactiveColor
                } );
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(eight);
        bg.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        right.setBackground(bg);
        LinearLayout.LayoutParams rightIcon1Params = new LinearLayout.LayoutParams(
                iconSize, iconSize);
        ImageView rightIcon1 = new ImageView(context);
        rightIcon1.setLayoutParams(rightIcon1Params);
        rightIcon1.setScaleType(ImageView.ScaleType.FIT_CENTER);
        rightIcon1.setColorFilter(Color.WHITE);
        rightIcon1.setImageResource(R.drawable.ic_hourglass_empty_black_24);
        right.addView(rightIcon1);
        root.addView(right);


        LinearLayout.LayoutParams minutesLabelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView minutesLabel = new TextView(context);
        minutesLabel.setLayoutParams(minutesLabelParams);
        // getMinutes() is turned into a string by concatenation before it fills the template's
        // argument.
        minutesLabel.setText(context.getString(R.string.time_minutes_template, getMinutes() + ""));
        root.addView(minutesLabel);
        return root;

    }

    /**
     * Stacks three rows inside an outlined card: a header with the wait time, a start row for the
     * route being left and an end row for the route being boarded, both naming the same stop.
     */
    @Override
    public View createDetailView(Context context, boolean highlight) {
        int eight = AppUtils.dpToPx(context,8);
        LinearLayout root = new LinearLayout(context);
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams timeMarkerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout timeMarker = new LinearLayout(context);
        timeMarker.setLayoutParams(timeMarkerParams);
        timeMarker.setOrientation(LinearLayout.HORIZONTAL);
        timeMarker.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams tickParams = new LinearLayout.LayoutParams(
                AppUtils.dpToPx(context,32), AppUtils.dpToPx(context,32));
        ImageView tick = new ImageView(context);
        // A 4dp inset keeps the icon inside its 32dp box from touching the edges.
        int  quarter = AppUtils.dpToPx(context,4);
        tick.setPadding(quarter, quarter, quarter, quarter);
        tick.setLayoutParams(tickParams);
        tick.setScaleType(ImageView.ScaleType.FIT_CENTER);
        tick.setColorFilter(Color.DKGRAY);
        tick.setImageResource(R.drawable.ic_hourglass_empty_black_24);
        timeMarker.addView(tick);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView text = new TextView(context);
        text.setLayoutParams(textParams);
        text.setPadding(eight, 0, 0, 0);
        text.setText(context.getString(R.string.time_minutes_template, getMinutes() + ""));
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        timeMarker.addView(text);
        root.addView(timeMarker);


        LinearLayout.LayoutParams startParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout start = new LinearLayout(context);
        start.setLayoutParams(startParams);
        start.setOrientation(LinearLayout.HORIZONTAL);
        start.setGravity(Gravity.CENTER_VERTICAL);
        TripPointDot startDot = new TripPointDot(context);
        startDot.setLayoutParams(new LinearLayout.LayoutParams(
                AppUtils.dpToPx(context,24),
                AppUtils.dpToPx(context,48)
        ));
        startDot.setColor(highlight ? startStop.getRoute().getColor() : inactiveColor);
        // The start dot draws its connector below and the end dot draws it above, so the two dots
        // read as one link between the rows.
        startDot.setLinePlace(TripPointDot.LinePlace.BOTTOM);
        startDot.setSize(AppUtils.dpToPx(context,16));
        start.addView(startDot);
        LinearLayout.LayoutParams startTextsParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT);
        startTextsParams.weight = 1;
        TextView startText = new TextView(context);
        startText.setLayoutParams(startTextsParams);
        // The stop name is fetched in the language held by the app_lang string resource; the route
        // name comes first, followed by three spaces.
        startText.setText(startStop.getRoute().getName() + "   " + place.getLocalizedName(context.getString(R.string.app_lang)));
        startText.setMaxLines(2);
        start.addView(startText);
        LinearLayout.LayoutParams startTimeParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView startTime = new TextView(context);
        startTime.setLayoutParams(startTimeParams);
        // The local TextView named startTime hides the inherited timestamp field, so
        // this.startTime is needed; the millisecond value is shown as a clock time.
        startTime.setText(DateFormatter.formatTime(new Date(this.startTime)));
        start.addView(startTime);
        root.addView(start);

        LinearLayout.LayoutParams endParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout end = new LinearLayout(context);
        end.setLayoutParams(endParams);
        end.setOrientation(LinearLayout.HORIZONTAL);
        end.setGravity(Gravity.CENTER_VERTICAL);
        TripPointDot endDot = new TripPointDot(context);
        endDot.setLayoutParams(new LinearLayout.LayoutParams(
                AppUtils.dpToPx(context,24),
                AppUtils.dpToPx(context,48)
        ));
        endDot.setColor(highlight ? endStop.getRoute().getColor() : inactiveColor);
        endDot.setLinePlace(TripPointDot.LinePlace.TOP);
        endDot.setSize(AppUtils.dpToPx(context,16));
        end.addView(endDot);
        LinearLayout.LayoutParams endTextsParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT);
        endTextsParams.weight = 1;
        TextView endText = new TextView(context);
        endText.setLayoutParams(endTextsParams);
        endText.setMaxLines(2);
        // Same stop name as the start row; only the route name and the dot colour tell the two
        // rows apart.
        endText.setText(endStop.getRoute().getName() + "   " + place.getLocalizedName(context.getString(R.string.app_lang)));
        end.addView(endText);
        LinearLayout.LayoutParams endTimeParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView endTime = new TextView(context);
        endTime.setLayoutParams(endTimeParams);
        // this.endTime is needed for the same reason as in the start row, because the local
        // endTime TextView hides the field.
        endTime.setText(DateFormatter.formatTime(new Date(this.endTime)));
        end.addView(endTime);
        root.addView(end);


        // Only a 1dp outline in inactiveColor with 16dp corners, with no fill colour set.
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setStroke(AppUtils.dpToPx(context,1), inactiveColor);
        background.setCornerRadius(eight * 2);
        root.setBackground(background);
        root.setPadding(eight, eight, eight, eight);
        return root;
    }

    /**
     * getInterval() must return a whole-number type for the long return to compile, so the halving
     * truncates: an interval of 7 yields 3.
     */
    @Override
    public long getDuration() {
        // half of the next route's interval
        return (endStop.getRoute().getDefaultInterval()) / 2;
    }

    /**
     * Start and end return the same coordinates, so the leg spans zero distance on the map.
     */
    @Override
    public LatLng getStartLatLng() {
        return place.getLatLng();
    }

    @Override
    public LatLng getEndLatLng() {
        return place.getLatLng();
    }

    /**
     * These return the route-stop entries rather than the shared Stop3, so callers can see which
     * two routes the transfer links.
     */
    @Override
    public Stop2 getFromStop() {
        return startStop;
    }

    @Override
    public Stop2 getToStop() {
        return endStop;
    }
}
