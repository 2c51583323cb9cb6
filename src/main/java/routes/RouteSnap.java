/*
 * One card of the live-tracking route list: a line's stop near the user, the trip that comes to it
 * next (null when none), that trip's time to the stop in seconds, and the stop the trip is at now.
 */
package routes;

import app.trip.leg.Stop2;
import app.trip.leg.Trip;

public class RouteSnap {

    public final Stop2 stop;
    public final Trip trip;
    public final int seconds;
    public final Stop2 previousStop;

    public RouteSnap(Stop2 stop, Trip trip, int seconds) {
        this.stop = stop;
        this.trip = trip;
        this.seconds = seconds;
        this.previousStop = trip == null ? null : trip.getStop();
    }
}
