package app.trip.leg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garratro.billet.commonlib.data.common.RouteRaw;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.route.JourneyList;

/** RouteFinder's rules (rides merge, same-stop and walking transfers, the 1 km walking limit) and JourneyList's ranking and walking filter. */
@RunWith(RobolectricTestRunner.class)
public class RouteFinderTest {

    private static final double LAT = 24.70;
    /** About 100 m of longitude at this latitude. */
    private static final double M100 = 0.000988;

    /** A straight east-bound line with a stop every 500 m from lng0; stop ids base+1, base+2, ... */
    private static RouteRaw line(long id, String name, double lat, double lng0, int stops, long base) {
        RouteRaw r = new RouteRaw();
        r.id = id;
        r.shortName = name;
        r.points = new ArrayList<>();
        r.stops = new ArrayList<>();
        for (int i = 0; i < stops; i++) {
            RouteRaw.LatLon ll = new RouteRaw.LatLon();
            ll.lat = lat;
            ll.lon = lng0 + i * 5 * M100;
            RouteRaw.RoutePoint p = new RouteRaw.RoutePoint();
            p.id = id * 100 + i;
            p.order = i;
            p.stopId = base + i + 1;
            p.latlon = ll;
            r.points.add(p);
            RouteRaw.RouteStop s = new RouteRaw.RouteStop();
            s.id = base + i + 1;
            s.name = name + "/" + (i + 1);
            s.latlon = ll;
            r.stops.add(s);
        }
        return r;
    }

    private static RouteHost network(RouteRaw... routes) {
        RouteHost host = new RouteHost();
        List<RouteRaw> list = new ArrayList<>();
        for (RouteRaw r : routes) list.add(r);
        host.setRoutes(list);
        return host;
    }

    private static Stop3 stop(RouteHost host, String name) {
        for (Stop3 s : host.getStops()) if (s.getLocalizedName("en").equals(name)) return s;
        throw new AssertionError(name);
    }

    @Test
    public void consecutiveRidesOnOneLineMergeIntoOneLeg() throws Exception {
        RouteHost host = network(line(1, "A", LAT, 46.60, 5, 100));
        List<RouteLeg> legs = new RouteFinder(host).findRoute(stop(host, "A/1"), stop(host, "A/5"));
        assertEquals(1, legs.size());
        assertEquals(RouteLeg.LegType.RIDE, legs.get(0).type);
        // 2000 m of track between the two ends
        assertTrue(Math.abs(legs.get(0).distance - 2000) < 20);
    }

    @Test
    public void aNearbyStopOfAnotherLineIsReachedOnFootButNotBeyondAKilometre() throws Exception {
        // B runs 300 m north of A's last stop; C runs 1.5 km north
        RouteHost near = network(line(1, "A", LAT, 46.60, 3, 100), line(2, "B", LAT + 0.0027, 46.60 + 10 * M100, 3, 200));
        List<RouteLeg> legs = new RouteFinder(near).findRoute(stop(near, "A/1"), stop(near, "B/3"));
        assertEquals(3, legs.size());
        assertEquals(RouteLeg.LegType.TRANSFER_WALK, legs.get(1).type);
        assertTrue(legs.get(1).distance > 0 && legs.get(1).distance < 1000);
        // Its walking directions can't be had (the placeholder key is refused before any request):
        // the leg is skipped and the fetch finishes.
        CountDownLatch fetched = new CountDownLatch(1);
        new JourneyList().fetchWalkLegsAsync(List.of(legs), fetched::countDown);
        assertTrue(fetched.await(20, TimeUnit.SECONDS));

        RouteHost far = network(line(1, "A", LAT, 46.60, 3, 100), line(3, "C", LAT + 0.0135, 46.60 + 10 * M100, 3, 300));
        List<RouteLeg> none = new RouteFinder(far).findRoute(stop(far, "A/1"), stop(far, "C/3"));
        assertTrue(none.isEmpty());
        JourneyList journeys = new JourneyList();
        journeys.addJourney(none);
        assertTrue(journeys.journeys.isEmpty());
    }

    @Test
    public void theShortestJourneyComesFirstAndLongWalksAreDropped() throws Exception {
        RouteHost host = network(line(1, "A", LAT, 46.60, 6, 100));
        RouteFinder finder = new RouteFinder(host);
        JourneyList journeys = new JourneyList();
        List<RouteLeg> longer = finder.findRoute(stop(host, "A/1"), stop(host, "A/6"));
        List<RouteLeg> shorter = finder.findRoute(stop(host, "A/2"), stop(host, "A/3"));
        journeys.addJourney(longer);
        journeys.addJourney(shorter);
        assertEquals(shorter, journeys.getBestJourneys().get(0));

        // A walk of about 800 m to the first stop is kept, one of about 3 km is not
        journeys.journeys.clear();
        journeys.addJourney(new ArrayList<>(shorter));
        journeys.prependTransfers(Stop3.fromLocation(new LatLng(LAT + 0.0072, 46.60 + 5 * M100), "near"));
        assertEquals(RouteLeg.LegType.TO_FIRST_STOP, journeys.journeys.get(0).get(0).type);
        journeys.removeLongJourneys();
        assertEquals(1, journeys.journeys.size());

        journeys.journeys.clear();
        journeys.addJourney(new ArrayList<>(shorter));
        journeys.prependTransfers(Stop3.fromLocation(new LatLng(LAT + 0.027, 46.60 + 5 * M100), "far"));
        journeys.removeLongJourneys();
        assertTrue(journeys.journeys.isEmpty());
    }
}
