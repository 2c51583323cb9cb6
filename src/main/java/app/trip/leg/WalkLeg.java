/*
 * Models a walk from any starting point to a stop where a route is boarded. The constructor keeps
 * only the origin's coordinates and name, the destination stop and the route-stop entry to board.
 * It passes a walking duration, computed from the two coordinates, to the base leg. drawOnMap adds
 * a polyline and keeps it so that removeFromMap can take it off later, and merge folds a following
 * transfer walk into one longer walk. The detail view adds a chevron that passes both coordinates
 * to openWalkingDirections.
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
import com.garratro.billet.commonlib.utils.AppUtils;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.saptco.android.afct.R;

import com.google.android.gms.maps.GoogleMap;

import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.Arrays;
import java.util.Date;

public class WalkLeg extends RouteLeg {
    final Stop3 destination;
    /**
     * Only the coordinates of the starting point are kept, not its Stop3, so nothing here can
     * reset or mark the origin on the map.
     */
    final LatLng origin;
    final Stop2 toStop;
    /**
     * The origin's name saved at construction; merge needs it to rebuild the starting point, and
     * the detail view shows it as is.
     */
    final String label;
    /**
     * Handle to the line drawn by drawOnMap; it is null before drawing and after removeFromMap.
     */
    Polyline polyline;

    /**
     * The origin's name is read once with an empty language argument and stored as label, because
     * the Stop3 itself is not kept.
     */
    public WalkLeg(Stop3 origin, Stop3 destination, Stop2 toStop) {
        // The duration depends only on the two stops' coordinates, never on the path drawn later.
        super(LegType.TO_FIRST_STOP, GeoUtils.walkingDuration(origin.getLatLng(), destination.getLatLng()));
        this.origin = origin.getLatLng();
        this.label = origin.getLocalizedName("");
        this.destination = destination;
        this.toStop = toStop;
    }

    @Override
    public void drawOnMap(GoogleMap map, boolean drawResult) {
        float dotLen = AppUtils.dpToPx(App.getContext(),5);
        int dashLen = AppUtils.dpToPx(App.getContext(),8);
        PolylineOptions options = new PolylineOptions();
        // A path with at least two points is drawn as dots along those points. A null, empty or
        // one-point path falls back to a dashed segment straight from origin to destination, so
        // the fallback looks different from a traced path.
        if (path !=null && path.size() > 1){
            for (LatLng p:path) options.add(p);
            options.pattern(Arrays.asList(new Dot(), new Gap(dotLen)));
        } else {
            options.add(origin, destination.getLatLng())
                .pattern(Arrays.asList(new Dash(dashLen), new Gap(dotLen)));
        }
        options.color(drawResult? toStop.getRoute().getColor() : inactiveColor)
                .width(dashLen)
                .clickable(false)
                .geodesic(true);
        // Keeping the returned polyline is what lets removeFromMap erase this line later.
        polyline = map.addPolyline(options);
    }

    @Override
    public void removeFromMap() {
        // The null check makes removal do nothing when nothing was drawn, and clearing the field
        // makes repeated calls do nothing too.
        if(polyline != null) polyline.remove();
        polyline = null;
    }

    @Override
    public void showStops(GoogleMap map) {
        destination.addToMap(map);
    }

    @Override
    public LatLngBounds getBounds() {
        // Unlike a same-stop leg, these bounds span both ends, so zooming fits the whole walk.
        return new LatLngBounds.Builder().include(origin).include(destination.getLatLng())
                .build();
    }

    @Override
    public void reset() {
        // Only the destination stop is reset, because the origin is held as bare coordinates.
        destination.removeMarkers();
    }

    @Override
    public RouteLeg merge(RouteLeg other) {
        // a following transfer walk extends this walk to its destination
        if (other.type != LegType.TRANSFER_WALK) return null;
        // The cast assumes every leg typed TRANSFER_WALK is a TransferWalkSegment; any other class
        // with that type would throw ClassCastException here.
        TransferWalkSegment otherStart = (TransferWalkSegment) other;
        // The merged leg starts at a Stop3 rebuilt from the saved coordinates and label and ends
        // at the transfer's target stop and route. Its constructor therefore recomputes the
        // walking duration over the whole span, from the original origin to the new stop.
        return new WalkLeg(
                Stop3.fromLocation(origin, label),
                otherStart.toStop, otherStart.toRoute
        );
    }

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
        // The left colour is always inactiveColor because the walk starts off any route; the right
        // side takes the boarding route's colour only when highlighted.
        GradientDrawable bg = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] {
                    inactiveColor,
                    highlight ? toStop.getRoute().getColor() : inactiveColor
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
        rightIcon1.setImageResource(R.drawable.ic_walk_24);
        right.addView(rightIcon1);
        root.addView(right);

        LinearLayout.LayoutParams minutesLabelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView minutesLabel = new TextView(context);
        minutesLabel.setLayoutParams(minutesLabelParams);
        // Same minutes template as the detail view header, filled from getMinutes() turned into a
        // string.
        minutesLabel.setText(context.getString(R.string.time_minutes_template,getMinutes() + ""));
        root.addView(minutesLabel);
        return root;
    }

    /**
     * Duration is read from the inherited distance field, not worked out again from origin and
     * destination.
     */
    @Override
    public long getDuration() {
        return distance;
    }

    @Override
    public LatLng getStartLatLng() {
        return origin;
    }

    @Override
    public LatLng getEndLatLng() {
        return destination.getLatLng();
    }

    @Override
    public Stop2 getToStop() {
        return toStop;
    }

    /**
     * Builds an outlined card: a header with the walk time and a chevron, then a row for the
     * starting point and a row for the boarding stop.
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
        int  quarter = AppUtils.dpToPx(context,4);
        tick.setPadding(quarter, quarter, quarter, quarter);
        tick.setLayoutParams(tickParams);
        tick.setScaleType(ImageView.ScaleType.FIT_CENTER);

        tick.setColorFilter(Color.DKGRAY);
        tick.setImageResource(R.drawable.ic_walk_24);
        timeMarker.addView(tick);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView text = new TextView(context);
        text.setLayoutParams(textParams);
        text.setPadding(eight, 0, 0, 0);
        text.setText(context.getString(R.string.time_minutes_template, getMinutes() + ""));
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        timeMarker.addView(text);
        // A zero-width spacer with weight 1 takes up the leftover width, which pushes the chevron
        // to the right edge of the header row.
        LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(
                0, 1);
        spacerParams.weight = 1;
        View spacer = new View(context);
        spacer.setLayoutParams(spacerParams);
        timeMarker.addView(spacer);
        LinearLayout.LayoutParams showWalkingInstructionsImageParams = new LinearLayout.LayoutParams(
                AppUtils.dpToPx(context,32), AppUtils.dpToPx(context,32));
        ImageButtonAccent chevron = new ImageButtonAccent(context);
        chevron.setLayoutParams(showWalkingInstructionsImageParams);
        chevron.setPadding(quarter, quarter, quarter, quarter);
        chevron.setImageResource(R.drawable.ic_chevron_right_black_24dp);
        // The method reference fits View.OnClickListener, so a tap on the chevron opens walking
        // directions for this leg.
        chevron.setOnClickListener(this::onChevronClick);
        timeMarker.addView(chevron);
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
        // The start dot is always inactiveColor, even when highlighted, because the starting point
        // belongs to no route.
        startDot.setColor(inactiveColor);
        startDot.setLinePlace(TripPointDot.LinePlace.BOTTOM);
        startDot.setSize(AppUtils.dpToPx(context,16));
        start.addView(startDot);
        LinearLayout.LayoutParams startTextsParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT);
        startTextsParams.weight = 1;
        TextView startText = new TextView(context);
        startText.setLayoutParams(startTextsParams);
        // The label was read with an empty language argument, while the end row asks for the
        // destination name in the app_lang language, so the two rows may differ in language.
        startText.setText(label);
        startText.setMaxLines(2);
        start.addView(startText);
        LinearLayout.LayoutParams startTimeParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView startTime = new TextView(context);
        startTime.setLayoutParams(startTimeParams);
        // The local startTime TextView hides the inherited field, so this.startTime is needed to
        // reach the timestamp.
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
        // Only the end dot takes the boarding route's colour, which matches the right side of the
        // summary gradient.
        endDot.setColor(highlight ? toStop.getRoute().getColor() : inactiveColor);
        endDot.setLinePlace(TripPointDot.LinePlace.TOP);
        endDot.setSize(AppUtils.dpToPx(context,16));
        end.addView(endDot);
        LinearLayout.LayoutParams endTextsParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT);
        endTextsParams.weight = 1;
        TextView endText = new TextView(context);
        endText.setLayoutParams(endTextsParams);
        endText.setText(destination.getLocalizedName(context.getString(R.string.app_lang)));
        endText.setMaxLines(2);
        end.addView(endText);
        LinearLayout.LayoutParams endTimeParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView endTime = new TextView(context);
        endTime.setLayoutParams(endTimeParams);
        // As with the start row, this.endTime reaches the inherited timestamp that the local
        // endTime TextView hides.
        endTime.setText(DateFormatter.formatTime(new Date(this.endTime)));
        end.addView(endTime);
        root.addView(end);


        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setStroke(AppUtils.dpToPx(context,1), inactiveColor);
        // A 1dp outline in inactiveColor with 16dp corners and no fill, the same style as the
        // same-stop transfer card.
        background.setCornerRadius(eight * 2);
        root.setBackground(background);
        root.setPadding(eight, eight, eight, eight);
        return root;
    }

    /**
     * The View argument is unused; it is there only so the method fits View.OnClickListener.
     * Directions always use the stored origin and the current destination coordinates.
     */
    private void onChevronClick(View view) {
        openWalkingDirections(origin, destination.getLatLng());
    }
}
