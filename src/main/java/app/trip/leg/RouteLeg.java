/*
 * Base type for one leg of a found trip: create picks a concrete leg for each graph edge, and
 * subclasses supply map drawing, views, bounds, duration and merging. Durations are in seconds;
 * setStartTime turns them into a millisecond end time, and getMinutes rounds them for display.
 */
package app.trip.leg;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.saptco.android.afct.R;

import java.util.List;

import com.google.android.gms.maps.GoogleMap;

public abstract class RouteLeg {
    public enum LegType {TO_FIRST_STOP, RIDE, TRANSFER_SAME_STOP,TRANSFER_WALK,  FROM_LAST_STOP}
    /**
     * Grey used by subclasses in place of the route colour when a leg is drawn or shown as
     * inactive.
     */
    protected final int inactiveColor = Color.parseColor("#d0d0d0");
    /**
     * Pixel sizes derived from the app context at construction, so each leg computes its own.
     */
    protected final int iconSize = ViewUtils.dpToPx(App.getContext(), 32);
    protected final int rowHeight = ViewUtils.dpToPx(App.getContext(), 48);

    public final LegType type;
    protected long startTime = 0L;
    protected long endTime = 0L;
    protected List<LatLng> path;
    public final int distance;


    //region Main methods

    static RouteLeg create(Edge edge) {
        // RIDE edges become RideLeg and TRANSFER_WALK edges TransferWalkSegment; every other edge
        // type, TRANSFER_SAME_STOP included, becomes SameStopLeg.
        return (edge.type == Edge.EdgeType.RIDE ? new RideLeg(edge) :
                (edge.type == Edge.EdgeType.TRANSFER_WALK ? new TransferWalkSegment(edge) : new SameStopLeg(edge)));
    }

    protected RouteLeg(LegType type, Edge edge) {
        this.type = type;
        this.distance = edge.distance;
    }


    protected RouteLeg(LegType type, int distance) {
        this.type = type;
        this.distance = distance;
    }


    public abstract LatLngBounds getBounds();

    public abstract long getDuration();

    public abstract View createSummaryView(Context ctx, boolean isActive);

    public abstract View createDetailView(Context ctx, boolean isActive);

    public abstract RouteLeg merge(RouteLeg other);

    public abstract void drawOnMap(GoogleMap map, boolean isActive);

    public abstract void removeFromMap();

    public abstract void showStops(GoogleMap map);

    /**
     * Legs without their own route stops keep this null default; RideLeg overrides both ends.
     */
    public Stop2 getFromStop() {
        return null;
    }

    public Stop2 getToStop() {
        return null;
    }

    public abstract LatLng getStartLatLng();

    public abstract LatLng getEndLatLng();

    public abstract void reset();

    public int getMinutes() {
        // Whole minutes rounded down with a floor of 1: 59 s shows as 1, 150 s as 2.
        long totalMinutes2 = getDuration() / 60L;
        return totalMinutes2 == 0L ? 1 : (int) totalMinutes2;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
        // Duration is in seconds and times in milliseconds, so 420 s after a start t gives t +
        // 420000; endTime stays 0 until this runs.
        this.endTime = startTime + getDuration() * 1000L;
    }

    public long getEndTime() {
        return endTime;
    }

    //endregion
    protected void openWalkingDirections(LatLng startPoint, LatLng endPoint) {
            // Opens walking directions in a maps app with the two points as start and destination.
            Uri gmmIntentUri = Uri.parse("http://maps.google.com/maps?saddr="+startPoint.latitude+","+startPoint.longitude+"&daddr="+endPoint.latitude+","+endPoint.longitude+"&directionsmode=walking");
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            // NEW_TASK is needed because the activity is started from the application context
            // rather than from an activity.
            mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The first attempt is limited to the maps app package; if that app is missing, the
            // catch retries without the limit so any app handling the link can open it.
            mapIntent.setPackage("com.google.android.apps.maps");
            try {
                App.getContext().startActivity(mapIntent);
            } catch (ActivityNotFoundException ex) {
                Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                unrestrictedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    App.getContext().startActivity(unrestrictedIntent);
                } catch (ActivityNotFoundException innerEx) {
                    // Neither intent found a handler, so only a short error message is shown.
                    Toast.makeText(App.getContext(), App.getContext().getString(R.string.err_no_maps_app),Toast.LENGTH_SHORT).show();
                }
            }
    }
}
