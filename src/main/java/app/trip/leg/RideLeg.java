/*
 * One ride on a single route between two stations, built from a RIDE edge or by merging
 * consecutive rides, with the stations passed on the way collected in intermediateStations.
 * Duration is distance over route speed plus a fixed minute per intermediate station, and the base
 * class's setStartTime must run before createDetailView so the shown times are set. drawOnMap and
 * showStops put a polyline and station markers on the map, which removeFromMap and reset take off
 * again. createDetailView builds a card with start, optional collapsible intermediate stops and
 * end, whose expanding toggleStops handles by matching fixed view ids.
 */
package app.trip.leg;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garratro.billet.clientv2.control.TripPointDot;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.saptco.android.afct.R;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RideLeg extends RouteLeg {

    /**
     * Route stops at both ends; fromStop also supplies the route used for colour, name, speed and
     * the stops between.
     */
    final Stop2 fromStop;
    final Stop2 toStop;
    /**
     * Stations at both ends, used for names, positions and markers.
     */
    final Stop3 fromStation;
    final Stop3 toStation;
    final GeoUtils route;
    /**
     * Empty for a leg made from one edge; merge fills it with the stations where joined legs met.
     */
    final List<Stop3> intermediateStations;

    /**
     * Polyline added by drawOnMap and held so removeFromMap can take it off; null before drawing
     * and after removal.
     */
    Polyline mapShape;

    RideLeg(Edge trCat) {
        super(LegType.RIDE, trCat);
        this.fromStop = trCat.from.route;
        this.fromStation = trCat.from.stop;
        this.toStop = trCat.to.route;
        this.toStation = trCat.to.stop;

        // Read once so the views take name and colour from it without going back through fromStop.
        route = fromStop.getRoute();
        intermediateStations = new ArrayList<>();
    }

    @Override
    public void drawOnMap(GoogleMap map, boolean isActive) {
        int pathWidth = ViewUtils.dpToPx(App.getContext(), 8);

        // Берем остановки маршрута между станциями, чтобы рисовать линию именно по ним
        List<Stop2> fitStops = fromStop.getRoute().getStopsBetween(fromStop, toStop);
        fitStops.add(0, fromStop);
        fitStops.add(toStop);

        // Добавляем точки остановок в линию
        PolylineOptions shapeOpt = new PolylineOptions();
        for (Stop2 shapePart : fitStops) {
            shapeOpt.add(shapePart.getPosition());
        }

        // Inactive legs are drawn grey; with geodesic off the segments are straight on the map
        // projection, and clickable lets the line receive taps.
        shapeOpt.color(isActive ? route.getColor() : inactiveColor).width(pathWidth).geodesic(false).clickable(true);
        mapShape = map.addPolyline(shapeOpt);
    }

    @Override
    public void showStops(GoogleMap map) {
        // Markers for both ends and every intermediate station; reset removes the same set.
        fromStation.addToMap(map);
        toStation.addToMap(map);

        // Отображаем промежуточные станции
        for (Stop3 station : intermediateStations) {
            station.addToMap(map);
        }
    }

    @Override
    public LatLngBounds getBounds() {
        // Bounds span only the two end stations, so intermediate stations and the drawn line can
        // lie outside them.
        return new LatLngBounds.Builder()
                .include(fromStation.getPosition())
                .include(toStation.getPosition())
                .build();
    }

    @Override
    public View createSummaryView(Context ctx, boolean isActive) {
        int pad = ViewUtils.dpToPx(ctx, 8);
        LinearLayout.LayoutParams mainLaypar = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout mainLayout = new LinearLayout(ctx);
        mainLayout.setLayoutParams(mainLaypar);
        mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        // region Добавляем секцию с идентом маршрута
        LinearLayout.LayoutParams bubbleLaypar = new LinearLayout.LayoutParams(route.getName().length() > 2 ? ViewGroup.LayoutParams.WRAP_CONTENT : rowHeight, rowHeight);
        TextView snapshot = new TextView(ctx);
        snapshot.setLayoutParams(bubbleLaypar);
        snapshot.setPadding(pad, 0, pad, 0);
        snapshot.setText(route.getName());
        snapshot.setTextColor(Color.WHITE);
        snapshot.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        snapshot.setGravity(Gravity.CENTER);
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(isActive ? route.getColor() : inactiveColor);
        shape.setCornerRadius(pad);
        snapshot.setBackground(shape);
        mainLayout.addView(snapshot);
        // endregion

        // region Добавляем секцию с расчетом времени в пути
        LinearLayout.LayoutParams subMetaLaypar = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView subMeta = new TextView(ctx);
        subMeta.setLayoutParams(subMetaLaypar);
        // Minutes come from getMinutes, so a ride shorter than a minute still shows 1.
        subMeta.setText(ctx.getString(R.string.time_minutes_template, getMinutes() + ""));
        mainLayout.addView(subMeta);
        // endregion

        return  mainLayout;
    }

    @Override
    public long getDuration() {
        // Seconds of travel: distance over route speed, rounded, plus 60 per intermediate station.
        // Distance 3000, speed 10 and two intermediate stations give 300 + 120 = 420 s, shown as 7
        // minutes.
        return Math.round(distance / fromStop.getRoute().getSpeed()) + intermediateStations.size() * 60L;
    }

    @Override
    public LatLng getEndLatLng() {
        return toStation.getPosition();
    }

    @Override
    public Stop2 getFromStop() {return fromStop;}

    // Разворачивает или сворачивает список промежуточных остановок с анимацией высоты
    private static void toggleStops(LinearLayout pairsLayout, int iconSize, View v2) {
        // The current height is the animation's starting value and is read before any visibility
        // changes.
        final int startHeight = pairsLayout.getHeight();
        // The tag holds whether the list is expanded now; a missing or non-Boolean tag counts as
        // collapsed, so the first tap expands. The new state is stored before the views change.
        final boolean isExpanding = !(pairsLayout.getTag() instanceof Boolean) ? true : !((Boolean) pairsLayout.getTag());
        pairsLayout.setTag(isExpanding);

        for (int i = 0; i < pairsLayout.getChildCount(); i++) {
            View chView = pairsLayout.getChildAt(i);
            int visibility;

            // The row with id 3072016 is the "+N stops" summary, hidden while expanded; rows with
            // id 1061997 are the per-station rows, shown only while expanded. Other children are
            // left alone.
            if (chView.getId() == 3072016) {
                visibility = isExpanding ? View.GONE : View.VISIBLE;
            } else if (chView.getId() == 1061997) {
                visibility = isExpanding ? View.VISIBLE : View.GONE;
            } else {
                continue;
            }
            chView.setVisibility(visibility);
        }

        // Measuring at the current exact width with unspecified height gives the height the block
        // needs with the new visibilities, which becomes the animation's end value.
        pairsLayout.measure(View.MeasureSpec.makeMeasureSpec(pairsLayout.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        ValueAnimator slideAnimator = ValueAnimator.ofInt(startHeight, pairsLayout.getMeasuredHeight());
        slideAnimator.setDuration(300);
        slideAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        // Every frame sets a fresh height on pairsLayout; while collapsing, the dot with id
        // 8111975 in the summary row is given the same height.
        slideAnimator.addUpdateListener(animation -> {
            Integer value = (Integer) animation.getAnimatedValue();
            pairsLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, value));
            if (!isExpanding) {
                pairsLayout.findViewById(8111975).setLayoutParams(new LinearLayout.LayoutParams(iconSize, (int) animation.getAnimatedValue()));
            }
        });
        slideAnimator.start();
    }

    @Override
    public View createDetailView(Context ctx, boolean isActive) {
        int pad = ViewUtils.dpToPx(ctx, 8);

        // Vertical card: header row, start row, optional intermediate block, end row.
        LinearLayout parentWrapper = new LinearLayout(ctx);
        parentWrapper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        parentWrapper.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams headLaypar = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout progressWrapper = new LinearLayout(ctx);
        progressWrapper.setLayoutParams(headLaypar);
        progressWrapper.setOrientation(LinearLayout.HORIZONTAL);
        progressWrapper.setGravity(Gravity.CENTER_VERTICAL);
        progressWrapper.setPadding(0, 0, 0, pad);

        // region first icon
        LinearLayout.LayoutParams aImageLp = new LinearLayout.LayoutParams(ViewUtils.dpToPx(ctx, 32), ViewUtils.dpToPx(ctx, 32));
        ImageView firstIcon = new ImageView(ctx);
        firstIcon.setLayoutParams(aImageLp);
        firstIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        firstIcon.setColorFilter(Color.DKGRAY);
        firstIcon.setImageResource(R.drawable.ic_transport_bus_black);
        progressWrapper.addView(firstIcon);
        // endregion

        // region route name
        LinearLayout.LayoutParams aRouteLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView routeTextView = new TextView(ctx);
        routeTextView.setLayoutParams(aRouteLp);
        routeTextView.setPadding(pad, 0, 0, 0);
        routeTextView.setText(route.getName());
        // The route name keeps the route colour even when the leg is inactive, unlike the dots
        // below, which turn grey.
        routeTextView.setTextColor(route.getColor());
        routeTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        progressWrapper.addView(routeTextView);
        // endregion
        parentWrapper.addView(progressWrapper);

        // region adding station on here
        LinearLayout.LayoutParams bWrapperLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout bWrapper = new LinearLayout(ctx);
        bWrapper.setLayoutParams(bWrapperLp);
        bWrapper.setOrientation(LinearLayout.HORIZONTAL);
        bWrapper.setGravity(Gravity.CENTER_VERTICAL);

        // region firstIconBox
        LinearLayout.LayoutParams bImageBoxLp = new LinearLayout.LayoutParams(ViewUtils.dpToPx(ctx, 24), ViewUtils.dpToPx(ctx, 48));
        TripPointDot bImageBox = new TripPointDot(ctx);
        bImageBox.setLayoutParams(bImageBoxLp);
        int routeColor = isActive ? route.getColor() : inactiveColor;
        bImageBox.setColor(routeColor);
        // The start dot uses LinePlace.BOTTOM, intermediate dots BOTH and the end dot TOP, so the
        // rows join into one column.
        bImageBox.setLinePlace(TripPointDot.LinePlace.BOTTOM);
        bImageBox.setSize(ViewUtils.dpToPx(ctx, 16));
        bWrapper.addView(bImageBox);
        // endregion

        // region stop name
        LinearLayout.LayoutParams bLpText = new LinearLayout.LayoutParams( 0, ViewGroup.LayoutParams.WRAP_CONTENT);
        bLpText.weight = 1;
        TextView bNameTextView = new TextView(ctx);
        bNameTextView.setLayoutParams(bLpText);
        // Station names are requested in the language given by the app_lang string resource.
        bNameTextView.setText(fromStation.getLocalizedName(ctx.getString(R.string.app_lang)));
        bNameTextView.setMaxLines(2);
        bWrapper.addView(bNameTextView);
        // endregion

        // region add time
        LinearLayout.LayoutParams bLpTime = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView bTimeTextView = new TextView(ctx);
        bTimeTextView.setLayoutParams(bLpTime);
        // startTime is 0 until setStartTime runs, so this and the end time show the zero instant
        // if the view is built first.
        bTimeTextView.setText(DateFormatter.formatTime(new Date(startTime)));
        bWrapper.addView(bTimeTextView);
        // endregion
        parentWrapper.addView(bWrapper);
        // endregion

        // region Если в пути присутствуют остановки - отображаем количество остановок и даем пользователю возможность посмотреть информацию о них
        if (intermediateStations.size() > 0) {
            final int pairHeight = ViewUtils.dpToPx(ctx, 48);
            final int iconSize = ViewUtils.dpToPx(ctx, 24);
            LinearLayout.LayoutParams pairsLayoutLaypar = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout pairsLayout = new LinearLayout(ctx);
            pairsLayout.setLayoutParams(pairsLayoutLaypar);
            // Tag false marks the block as collapsed, matching the per-station rows that start
            // hidden; toggleStops flips it.
            pairsLayout.setTag(false);
            pairsLayout.setOrientation(LinearLayout.VERTICAL);
            
            // region create root 
            LinearLayout.LayoutParams rootLayoutLaypar = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout rootLayout = new LinearLayout(ctx);
            rootLayout.setLayoutParams(rootLayoutLaypar);
            rootLayout.setOrientation(LinearLayout.HORIZONTAL);
            rootLayout.setGravity(Gravity.CENTER_VERTICAL);
            // toggleStops finds the summary row by this id.
            rootLayout.setId(3072016);
            pairsLayout.addView(rootLayout);

            // region dot icon
            LinearLayout.LayoutParams dotIconLaypar = new LinearLayout.LayoutParams(ViewUtils.dpToPx(ctx, 24), pairHeight);
            TripPointDot dotIcon = new TripPointDot(ctx);
            // toggleStops resizes this view by id while collapsing.
            dotIcon.setId(8111975);
            dotIcon.setLayoutParams(dotIconLaypar);
            dotIcon.setColor(isActive ? route.getColor() : inactiveColor);
            dotIcon.setLinePlace(TripPointDot.LinePlace.BOTH);
            dotIcon.setSize(ViewUtils.dpToPx(ctx, 16));
            dotIcon.setShowCenterDot(false);
            rootLayout.addView(dotIcon);
            // endregion

            // region title
            LinearLayout.LayoutParams lpText = new LinearLayout.LayoutParams( 0, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpText.weight = 1;
            TextView textTitleView = new TextView(ctx);
            textTitleView.setLayoutParams(lpText);
            textTitleView.setMaxLines(2);
            // Shows the count, such as "+3 stops" for three intermediate stations.
            textTitleView.setText(String.format("+%s stops", intermediateStations.size()));
            rootLayout.addView(textTitleView);
            // endregion
            // endregion

                // region sub items
            for (Stop3 intermediateStop : intermediateStations) {
                LinearLayout.LayoutParams packLaypar = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                LinearLayout packLay = new LinearLayout(ctx);
                packLay.setLayoutParams(packLaypar);

                packLay.setOrientation(LinearLayout.HORIZONTAL);
                packLay.setGravity(Gravity.CENTER_VERTICAL);
                // Every per-station row shares this id so toggleStops can switch them as a group;
                // all start hidden.
                packLay.setId(1061997);
                packLay.setVisibility(View.GONE);
                pairsLayout.addView(packLay);

                // region iconBox
                LinearLayout.LayoutParams pairdotLp = new LinearLayout.LayoutParams(ViewUtils.dpToPx(ctx, 24), ViewUtils.dpToPx(ctx, 48));
                TripPointDot pairIcondot = new TripPointDot(ctx);
                pairIcondot.setLayoutParams(pairdotLp);
                pairIcondot.setColor(isActive ? route.getColor() : inactiveColor);
                pairIcondot.setLinePlace(TripPointDot.LinePlace.BOTH);
                pairIcondot.setSize(ViewUtils.dpToPx(ctx, 16));
                packLay.addView(pairIcondot);
                // endregion

                // region stop name
                LinearLayout.LayoutParams bPairLpText = new LinearLayout.LayoutParams( 0, ViewGroup.LayoutParams.WRAP_CONTENT);
                bPairLpText.weight = 1;
                TextView stopName = new TextView(ctx);
                stopName.setLayoutParams(bPairLpText);
                stopName.setMaxLines(2);
                stopName.setText(intermediateStop.getLocalizedName(ctx.getString(R.string.app_lang)));
                packLay.addView(stopName);
                // endregion
            }
            // endregion
            pairsLayout.setOnClickListener(v -> {toggleStops(pairsLayout, iconSize, v);});

            parentWrapper.addView(pairsLayout);
        }
            // endregion

        // region FinalCat
        LinearLayout.LayoutParams finalLaypar = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout finalWrapper = new LinearLayout(ctx);
        finalWrapper.setLayoutParams(finalLaypar);
        finalWrapper.setOrientation(LinearLayout.HORIZONTAL);
        finalWrapper.setGravity(Gravity.CENTER_VERTICAL);

        // region lastIconBox
        LinearLayout.LayoutParams fimageBoxLp = new LinearLayout.LayoutParams(ViewUtils.dpToPx(ctx, 24), ViewUtils.dpToPx(ctx, 48));
        TripPointDot fimageBox = new TripPointDot(ctx);
        fimageBox.setLayoutParams(fimageBoxLp);
        fimageBox.setColor(isActive ? route.getColor() : inactiveColor);
        fimageBox.setLinePlace(TripPointDot.LinePlace.TOP);
        fimageBox.setSize(ViewUtils.dpToPx(ctx, 16));
        finalWrapper.addView(fimageBox);
        // endregion

        // region final name
        LinearLayout.LayoutParams flpText = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        flpText.weight = 1;
        TextView finalNameView = new TextView(ctx);
        finalNameView.setLayoutParams(flpText);
        finalNameView.setMaxLines(2);
        finalNameView.setText(toStation.getLocalizedName(ctx.getString(R.string.app_lang)));
        finalWrapper.addView(finalNameView);
        // endregion

        LinearLayout.LayoutParams flpTime = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView fTimeTextView = new TextView(ctx);
        fTimeTextView.setLayoutParams(flpTime);
        // endTime is startTime plus getDuration, so the end time follows the computed duration.
        fTimeTextView.setText(DateFormatter.formatTime(new Date(endTime)));
        finalWrapper.addView(fTimeTextView);
        parentWrapper.addView(finalWrapper);
        // endregion


        // region creaing background
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        // Card outline in the inactive grey whatever the state, with corners rounded to twice the
        // padding.
        background.setStroke(ViewUtils.dpToPx(ctx, 1), inactiveColor);
        background.setCornerRadius(pad * 2);
        parentWrapper.setBackground(background);
        parentWrapper.setPadding(pad, pad, pad, pad);
        // endregion

        return parentWrapper;
    }

    @Override
    public LatLng getStartLatLng() {
        return fromStation.getPosition();
    }

    @Override
    public Stop2 getToStop() {
        return toStop;
    }

    @Override
    public RouteLeg merge(RouteLeg other) {
        // Only another ride can be joined; any other leg type returns null, which findRoute reads
        // as no merge.
        if (other.type != LegType.RIDE) {
            return null;
        }
        RideLeg o = (RideLeg) other;
        // The merged leg runs from this leg's start to the other's end with summed distance, on
        // the route of this.fromStop. A→B of 2000 and B→C of 1500 give A→C of 3500 with
        // intermediate stations [B].
        RideLeg rslt = new RideLeg(new Edge(
                new StopRouteKey(this.fromStation, this.fromStop),
                new StopRouteKey(o.toStation, o.toStop),
                1, Edge.EdgeType.RIDE, o.distance + this.distance));
        rslt.intermediateStations.addAll(this.intermediateStations);
        // The station where the two legs meet goes between this leg's intermediate stations and
        // the other's.
        rslt.intermediateStations.add(this.toStation);
        rslt.intermediateStations.addAll(o.intermediateStations);

        return rslt;
    }

    @Override
    public void removeFromMap() {
        // The null check and reset let removal run before drawing or more than once.
        if (mapShape != null) mapShape.remove();
        mapShape = null;
    }

    @Override
    public void reset() {
        // Removes the markers placed by showStops.
        fromStation.removeMarkers();
        toStation.removeMarkers();

        for (Stop3 station : intermediateStations) {
            station.removeMarkers();
        }
    }
}
