/*
 * Exercises RouteHost's transit network as loaded from StubServer for id 1. setUp asks the shared
 * RouteHost instance to load routes and waits until its listener reports, treating a null error as
 * success. The tests read the loaded routes and stops, draw a route and its stops on a MapView's
 * map, and poll live buses through pollBuses. They also build stop and bus schedule adapters from
 * the polled trips, and plan a journey with RouteFinder that JourneyList renders. route() and
 * stop() look items up by name and fail the test when a name is absent.
 */
package app.trip.leg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonElement;
import com.saptco.android.afct.R;
import com.saptco.android.afct.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import app.route.JourneyList;
import com.garratro.billet.clientv2.maps.BusStopAdapter;
import com.garratro.billet.clientv2.maps.ScheduleAdapter;
import com.garratro.billet.clientv2.maps.StopListAdapter;
import com.garratro.billet.clientv2.maps.StopScheduleAdapter;
import stub.server.StubServer;

/** The transit network from the server stand-in (RouteHost, PolylineRoute, StopMarker, BusMarker) and the journey planner on it. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    private StubServer server;
    private RouteHost host;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.freshServer();
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
        App.setAccessToken(server.state.issueTokens(TestSupport.USER)[0]);
        // The shared instance is used, so the loaded routes are the ones the tests below read.
        host = RouteHost.getInstance();
        // "pending" marks that no callback has arrived yet, which a null error, meaning success,
        // could not signal.
        AtomicReference<String> error = new AtomicReference<>("pending");
        host.loadRoutes(1L, new RouteHost.BusLoadListener() {
            @Override
            public Context getHostContext() {
                return App.getContext();
            }

            @Override
            public void onRoutesLoaded(RouteHost h, String e) {
                error.set(e);
            }
        });
        TestSupport.waitFor(() -> !"pending".equals(error.get()));
        // A null error is the listener's signal that the routes loaded.
        assertEquals(null, error.get());
    }

    private GeoUtils route(String name) {
        for (GeoUtils r : host.getRoutes()) {
            // Returns the first route whose name matches exactly.
            if (r.getName().equals(name)) return r;
        }
        throw new AssertionError("no route " + name);
    }

    private Stop3 stop(String name) {
        for (Stop3 s : host.getStops()) {
            // Stops are matched by their English name.
            if (s.getLocalizedName("en").equals(name)) return s;
        }
        throw new AssertionError("no stop " + name);
    }

    @Test
    public void routesAndStopsLoadAndShowOnTheMapWithARoutesStopsInOrder() {
        // The city's four routes (Jeddah's is filtered out), and the interchange is one stop on two lines
        assertEquals(4, host.getRoutes().size());
        // The interchange is a single stop object listing both lines.
        assertEquals(2, stop("King Fahd Interchange").getLines().size());
        assertEquals("تقاطع الملك فهد", stop("King Fahd Interchange").getLocalizedName("ar"));

        GoogleMap map = new MapView(App.getContext()).getMap();
        GeoUtils line2 = route("2");
        line2.drawOnMap(map);
        for (Stop3 s : host.getRouteStops(line2)) s.addToMap(map);
        // Drawing one route adds one polyline, and each of its four stops adds one marker.
        assertEquals(1, map.polylines.size());
        assertEquals(0xFF1E88E5, map.polylines.get(0).getColor());
        assertEquals(4, map.markers.size());

        List<String> names = new ArrayList<>();
        for (Stop2 p : line2.getTransferStopGroups().get(0)) names.add(p.getHub().getLocalizedName("en"));
        assertEquals(List.of("Sulaimaniyah", "King Fahd Interchange", "King Abdullah Park", "Malaz"), names);

        line2.removeFromMap();
        // removeFromMap takes the route's polyline back off the map.
        assertEquals(0, map.polylines.size());
    }

    private Set<Trip> pollBuses() throws InterruptedException {
        // Stays null until the callback arrives; the callback's error is ignored.
        AtomicReference<Set<Trip>> trips = new AtomicReference<>();
        host.loadBuses(1L, new RouteHost.BusDataListener() {
            @Override
            public Context getHostContext() {
                return App.getContext();
            }

            @Override
            public void onBusesLoaded(RouteHost h, Set<Trip> t, String error) {
                trips.set(t);
            }
        });
        TestSupport.waitFor(() -> trips.get() != null);
        return trips.get();
    }

    @Test
    public void liveBusesMoveOnEveryPollAndTheirMarkersFollow() throws Exception {
        // RY-202 of route 2 is first seen coming into the interchange, which route 1 runs through too.
        for (JsonElement e : server.state.list("mapBuses")) {
            // Moves RY-202 to point 1 of its track before the first poll.
            if (e.getAsJsonObject().get("number").getAsString().equals("RY-202")) e.getAsJsonObject().addProperty("point", 1);
        }
        Set<Trip> first = pollBuses();
        // Every bus of the city runs on the route the server's device list names for it.
        assertEquals(8, first.size());
        for (Trip t : first) {
            for (JsonElement e : server.state.list("mapBuses")) {
                if (e.getAsJsonObject().get("number").getAsString().equals(t.getName())) {
                    // The bus name is the assertion message, so a failure names the bus.
                    assertEquals(t.getName(), e.getAsJsonObject().get("serviceId").getAsLong(), t.getRoute().getId());
                }
            }
        }
        Trip bus = null;
        for (Trip t : first) if (t.getName().equals("RY-101")) bus = t;
        assertNotNull(bus);
        assertEquals("1", bus.getRoute().getName());
        assertTrue(bus.isAtStop());
        GoogleMap map = new MapView(App.getContext()).getMap();
        bus.addMarkers(map);
        // Idling one bus period lets the marker's movement run before the position is read.
        ShadowLooper.idleMainLooper(RouteHost.BUS_PERIOD, TimeUnit.SECONDS);
        LatLng before = bus.getPosition();
        LatLng reported = bus.getOrigin();

        pollBuses();
        // The origin read before the second poll must be the bus's destination after it.
        assertEquals(reported, bus.getDestination());
        ShadowLooper.idleMainLooper(RouteHost.BUS_PERIOD, TimeUnit.SECONDS);
        // A larger longitude means the bus moved east along its track.
        assertTrue(bus.getPosition().longitude > before.longitude);
        // The bus's marker is the map's first marker and sits at the bus's current position.
        assertEquals(bus.getPosition(), map.markers.get(0).getPosition());
        // The server moved the first listed bus on to point 2 of its track.
        assertEquals(2, server.state.list("mapBuses").get(0).getAsJsonObject().get("point").getAsInt());
    }

    @Test
    public void aStopsScheduleListsTheBusesComingSoonestFirst() throws Exception {
        pollBuses();
        Stop3 tahlia = stop("Tahlia");
        ListView list = new ListView(App.getContext());
        // The schedule is built from Tahlia's entries for route 1 only, with a no-op click
        // handler.
        list.setAdapter(new StopScheduleAdapter(App.getContext(), trip -> { }, tahlia.getSortedEntries(route("1")), "en"));
        FrameLayout parent = new FrameLayout(App.getContext());
        // Both buses of line 1 call at Tahlia; RY-101, just behind it, comes first
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, parent);
        assertEquals("RY-101", ((TextView) row.findViewById(R.id.name_view)).getText().toString());
        // The time shows as whole minutes, such as "3 min".
        assertTrue(((TextView) row.findViewById(R.id.time_view)).getText().toString().matches("\\d+ min"));
        View next = list.getAdapter().getView(1, null, parent);
        assertEquals("RY-102", ((TextView) next.findViewById(R.id.name_view)).getText().toString());

        // and RY-101's own schedule starts with Tahlia
        Trip bus = list.getAdapter().getItem(0) instanceof Trip ? (Trip) list.getAdapter().getItem(0) : null;
        assertNotNull(bus);
        ScheduleAdapter ahead = new ScheduleAdapter(App.getContext(), (s, r) -> { }, bus.getStopInfo(), "en");
        View first = ahead.getView(0, null, parent);
        assertEquals("Tahlia", ((TextView) first.findViewById(R.id.item_stop_name)).getText().toString());
        // the same two schedules as timelines
        View timelineStop = new BusStopAdapter(App.getContext(), tahlia.getSortedEntries(route("1")), t -> { }).getView(0, null, parent);
        assertEquals("RY-101", ((TextView) timelineStop.findViewById(R.id.item_transport_bus_stop_name)).getText().toString());
        View timelineBus = new StopListAdapter(App.getContext(), bus.getStopInfo(), (s, r) -> { }, "en").getView(0, null, parent);
        assertEquals("Tahlia", ((TextView) timelineBus.findViewById(R.id.item_transport_bus_stop_name)).getText().toString());
    }

    @Test
    public void theJourneyPlannerRidesToTheInterchangeAndChangesLines() throws Exception {
        RouteFinder finder = new RouteFinder(host);
        List<RouteLeg> legs = finder.findRoute(stop("Olaya Street"), stop("King Abdullah Park"));
        assertEquals(3, legs.size());
        assertEquals(RouteLeg.LegType.RIDE, legs.get(0).type);
        assertEquals("1", legs.get(0).getFromStop().getRoute().getName());
        assertEquals(RouteLeg.LegType.TRANSFER_SAME_STOP, legs.get(1).type);
        assertEquals(RouteLeg.LegType.RIDE, legs.get(2).type);
        assertEquals("2", legs.get(2).getToStop().getRoute().getName());

        JourneyList journeys = new JourneyList();
        journeys.addJourney(legs);
        FrameLayout root = new FrameLayout(App.getContext());
        View row = journeys.createJourneyView(App.getContext(), journeys.getBestJourneys().get(0), root);
        int minutes = 0;
        // The row's time is the sum of each leg's minutes, shown as "N min".
        for (RouteLeg l : legs) minutes += l.getMinutes();
        assertEquals(minutes + " min", ((TextView) row.findViewById(R.id.time_minutes)).getText().toString());
    }
}
