/*
 * Holds candidate journeys, each a non-empty list of route legs, and reshapes, filters, ranks and
 * renders them. Callers add journeys through addJourney. They can then wrap each journey with
 * walking transfers to or from a hub stop, drop journeys whose walking legs are too long, and pick
 * the shortest by summed leg minutes. fetchWalkLegsAsync collects the walking legs of a given
 * journey list and requests walking directions for them on a new background thread, then runs a
 * callback on that thread. createJourneyView lays out one journey as a row of leg views separated
 * by chevrons, with a start-to-end time range and the total minutes.
 */
package app.route;

import com.google.maps.DirectionsApiRequest;
import com.google.maps.GeoApiContext;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.google.android.gms.maps.model.LatLng;
import com.saptco.android.afct.R;

import app.trip.leg.RouteLeg;
import app.trip.leg.Stop2;
import app.trip.leg.Stop3;
import app.trip.leg.WalkLeg;
import app.trip.leg.WalkToFirstStopSegment;

import com.google.maps.errors.ApiException;
import com.google.maps.model.DirectionsResult;
import com.google.maps.model.DirectionsRoute;
import com.google.maps.model.TravelMode;
import com.google.maps.model.Unit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class JourneyList {

    /**
     * Shared by every method; each inner list is one journey whose legs run in travel order.
     * addJourney never adds null or empty lists, which prependTransfers and appendTransfers rely
     * on when they read the first and last leg.
     */
    public final List<List<RouteLeg>> journeys = new ArrayList<>();

    private List<RouteLeg> cheapestJourney(){
        // Sorts the shared list in place, so after this call journeys is ordered by ascending
        // total minutes (legs of 5, 20 and 7 count as 32). When no journey was added, get(0)
        // throws IndexOutOfBoundsException.
        Collections.sort(journeys, (l1, l2) -> compareByDuration(l1,l2));

        return journeys.get(0);
    }

    private int compareByDuration(List<RouteLeg> l1, List<RouteLeg> l2){
        return Integer.compare(totalDuration(l1),totalDuration(l2));
    }

    private int totalDuration(List<RouteLeg> legs){
        int total = 0;
        for (RouteLeg l: legs){
            total += l.getMinutes();
        }

        return total;
    }

    /**
     * Each journey gains a walk from hubStop to the hub of its first stop. Journeys whose first
     * leg has no from-stop, or whose from-stop has no hub, are left unchanged.
     */
    public void prependTransfers(Stop3 hubStop) {
        for (List<RouteLeg> journey : journeys) {
            Stop2 firstStop = journey.get(0).getFromStop();
            Stop3 hubOrigin = firstStop == null ? null : firstStop.getHub();
            if (hubOrigin == null) continue;

            RouteLeg transferLeg = new WalkLeg(hubStop, hubOrigin, firstStop);
            // When the walk and the first leg can merge, the merged leg replaces the first leg;
            // otherwise the walk is inserted ahead of it and the journey grows by one leg.
            RouteLeg merged = transferLeg.merge(journey.get(0));
            if (merged != null) {
                journey.remove(0);
                journey.add(0, merged);
            } else {
                journey.add(0, transferLeg);
            }
        }
    }

    public void appendTransfers(Stop3 hubStop){
        for (List<RouteLeg> journey : journeys) {

            int lastLegIndex = journey.size()-1;

            Stop2 lastStop = journey.get(lastLegIndex).getToStop();
            Stop3 hubOrigin = lastStop == null ? null : lastStop.getHub();
            if (hubOrigin == null) continue;

            RouteLeg transferLeg = new WalkToFirstStopSegment(hubOrigin, lastStop, hubStop);
            // Merge order is reversed from prependTransfers, last leg first and then the transfer,
            // so the walk to hubStop stays after the final leg.
            RouteLeg merged = journey.get(lastLegIndex).merge(transferLeg);
            if (merged != null) {
                journey.remove(lastLegIndex);
                journey.add(merged);
            } else {
                journey.add(transferLeg);
            }
        }
    }

    public void addJourney(List<RouteLeg> legs){
        if (legs != null && legs.size() > 0) {
            this.journeys.add(legs);
        }
    }

    /**
     * Reads the journeys argument rather than the shared field. Only TRANSFER_WALK, TO_FIRST_STOP
     * and FROM_LAST_STOP legs are collected, into a separate list built on the caller's thread
     * before the new thread starts, so legs added to the journeys afterwards are not fetched.
     */
    public void fetchWalkLegsAsync(List<List<RouteLeg>> journeys, Runnable runnable) {
        List<RouteLeg> legs = new ArrayList<>();

        for (List<RouteLeg> journey : journeys) {
            for (RouteLeg leg : journey) {
                if (leg.type == RouteLeg.LegType.TRANSFER_WALK ||
                        leg.type == RouteLeg.LegType.TO_FIRST_STOP ||
                        leg.type == RouteLeg.LegType.FROM_LAST_STOP) {

                    legs.add(leg);
                }
            }
        }

        Runnable r = () -> fetchThenRun(legs, runnable);

        new Thread(r).start();
    }


    /**
     * The callback runs on the background thread, not the caller's, after fetchWalkingDirections
     * returns; a null callback is skipped.
     */
    private void fetchThenRun(List<RouteLeg> legs, Runnable runnable) {
        fetchWalkingDirections(legs);

        if (runnable != null) runnable.run();
    }

    private void fetchWalkingDirections(List<RouteLeg> legs) {
        // One client is built per call and shared by every request below. Each leg gets its own
        // request from its start and end LatLng, in WALKING mode with METRIC units, and await
        // blocks this background thread until the answer arrives.
        GeoApiContext geoClient = new GeoApiContext.Builder()
                .apiKey("YOUR_GOOGLE_MAPS_API_KEY")
                .disableRetries()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();

        for (RouteLeg leg : legs) {
            DirectionsApiRequest directions = new DirectionsApiRequest(geoClient);
            directions.alternatives(false);
            directions.mode(TravelMode.WALKING);
            LatLng origin = leg.getStartLatLng();
            directions.origin(new com.google.maps.model.LatLng(origin.latitude, origin.longitude));
            LatLng destination = leg.getEndLatLng();
            directions.destination(new com.google.maps.model.LatLng(destination.latitude, destination.longitude));
            directions.units(Unit.METRIC);

            try {
                DirectionsResult walkingRoutes = directions.await();

                if (walkingRoutes.routes.length > 0) {
                    DirectionsRoute preferredRoute = walkingRoutes.routes[0];
                    // A found walking route is taken no further: the leg keeps the line it was drawn with.
                }
            } catch (IOException | InterruptedException | ApiException | IllegalStateException e) {
                // An IOException, InterruptedException or ApiException for one leg, or an
                // IllegalStateException when the client refuses the request before sending it (the
                // placeholder API key), is logged, and the loop moves on to the next leg.
                ViewUtils.logException(e);
            }
        }

        geoClient.shutdown();
    }

    /**
     * Leg start times are chained from the current time: each leg starts at the previous leg's
     * getEndTime. Because setStartTime is called on the legs themselves, building the view changes
     * the journey's legs.
     */
    public View createJourneyView(Context context, List<RouteLeg> journey, ViewGroup root){
        View v = LayoutInflater.from(context).inflate(R.layout.item_path_compact_view, root, false);
        if (root != null) root.addView(v);

        ViewGroup scrollViewLayout=  v.findViewById(R.id.icon_holder);
        Date startDate = new Date();
        long startTime = startDate.getTime();
        boolean firstItem = true;
        int duration = 0;
        int arrowWidth = ViewUtils.dpToPx(context, 40);
        int marging = ViewUtils.dpToPx(context, 8);

        for (RouteLeg leg: journey){
            // A chevron goes before every leg except the first, so n legs get n-1 chevrons, each
            // 40dp square with 8dp padding and tinted with the theme color.
            if (!firstItem) {

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(arrowWidth,
                        arrowWidth);

                ImageView image = new ImageView(context);
                image.setLayoutParams(lp);
                image.setPadding(marging, marging,marging, marging);
                image.setImageResource(R.drawable.ic_chevron_right_black_24dp);
                image.setColorFilter(SettingsManager.getInstance().getAccentColor());
                image.setClickable(false);

                scrollViewLayout.addView(image);
            } else {
                firstItem = false;
            }

            leg.setStartTime(startTime);
            startTime = leg.getEndTime();
            duration += leg.getMinutes();

            // RIDE, TRANSFER_WALK and TRANSFER_SAME_STOP legs are drawn as public transport; walks
            // to the first stop or from the last stop are not.
            boolean isPublicTransport = leg.type == RouteLeg.LegType.RIDE ||
                    leg.type == RouteLeg.LegType.TRANSFER_WALK ||
                    leg.type == RouteLeg.LegType.TRANSFER_SAME_STOP;

            View legView = leg.createSummaryView(context, isPublicTransport);
            legView.setClickable(false);
            scrollViewLayout.addView(legView);
         }

        // The end time comes from the summed minutes, not from the chained leg end times. For
        // example, legs of 5, 20 and 7 minutes give 32, so end = start + 1,920,000 ms.
        Date endDate = new Date(startDate.getTime() + (duration * 60 * 1000L));

        String intervalText;
        // When the app_lang string is "ar", the range is written end time first, then start time.
        if ("ar".equals(context.getString(R.string.app_lang))) {
            intervalText = DateFormatter.formatTime(endDate) + " - " + DateFormatter.formatTime(startDate);
        } else {
            intervalText = DateFormatter.formatTime(startDate) + " - " + DateFormatter.formatTime(endDate);
        }
        ((TextView)v.findViewById(R.id.time_interval)).setText(intervalText);
        ((TextView)v.findViewById(R.id.time_minutes)).setText(context.getString(R.string.trip_plan_duration, ""+ duration)); // minutes

        return v;
    }

    /**
     * Returns a one-element list holding the shortest journey. It reorders journeys as a side
     * effect and throws when journeys is empty.
     */
    public List<List<RouteLeg>> getBestJourneys(){
        List<List<RouteLeg>> list = new ArrayList<>();
        list.add(cheapestJourney());

        return list;
    }

    /**
     * Keeps a journey only if its longest walking-leg distance is under 2500; walks of 800 and
     * 3000, for example, drop it. A journey with no walking legs keeps Integer.MIN_VALUE and
     * always survives.
     */
    public void removeLongJourneys() {
        List<List<RouteLeg>> journeys = new ArrayList<>();
        for (List<RouteLeg> journey : this.journeys) {
            int maxDistance = Integer.MIN_VALUE;
            for (RouteLeg leg : journey) {
                if (leg.type == RouteLeg.LegType.FROM_LAST_STOP || leg.type == RouteLeg.LegType.TO_FIRST_STOP
                        || leg.type == RouteLeg.LegType.TRANSFER_WALK) {
                    maxDistance = Integer.max(leg.distance, maxDistance);
                }
            }

            if (maxDistance < 2500) {
                journeys.add(journey);
            }
        }

        // Clearing and refilling keeps the same final list object, which callers may already hold.
        this.journeys.clear();
        this.journeys.addAll(journeys);
    }
}
