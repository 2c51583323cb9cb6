/*
 * Exercises MapFragment inside a Host whose navigator is a real FragmentNavigator, against a fresh
 * server whose routes and stops the assertions name. setUp signs in for Riyadh, clears the route
 * registry and the stored map city, sets the notice skip flag and grants fine location. show()
 * then builds an activity and attaches a new host and map. pump() advances the main looper until a
 * condition holds, failing after 15 seconds with a dump from state(). The tests cover the route
 * list with bus dispatch, a two-stop path with a transfer, an unreachable path, and the transport
 * type of a persisted route.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.garratro.billet.clientv2.control.PathStopEdit;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.RouteDto;
import com.garratro.billet.commonlib.data.dto.Stop;
import com.garratro.billet.commonlib.model.settings.BasicSettings;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.saptco.android.afct.R;
import com.saptco.android.afct.ScreenHost;
import com.saptco.android.afct.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.network.RouteRegistry;
import app.ui.adapter.BusDispatchAdapter;
import app.ui.adapter.PathTransitAdapter;
import app.ui.adapter.RouteAdapter;
import hints.FragmentNavigator;
import prefs.Prefs;

/** The app.map transit map (ROUTES_MAP) against the server stand-in: routes and live buses, bus dispatch and the two-stop path search. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    /** A ScreenHost that plays hints on a real FragmentNavigator. */
    public static class Host extends ScreenHost {
        /**
         * One navigator per host, created with it, so any hint the map raises lands in a
         * FragmentNavigator that the host keeps.
         */
        final FragmentNavigator navigator = new FragmentNavigator();

        @Override public FragmentNavigator getNavigator() { return navigator; }
    }

    private MapFragment screen;
    private Host host;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshServer();
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
        App.setAccessToken(TestSupport.server().state.issueTokens(TestSupport.USER)[0]);
        // A route persisted by an earlier test, such as the one aStoredRouteKeepsItsTransportType
        // writes, must not be present when the map opens.
        RouteRegistry.clearAll();
        Prefs.putString("mapLastCityId", "");
        Prefs.putBoolean("mapNoticeSkip", true);
        // Location is granted up front, before any screen exists.
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Each call builds a fresh activity and replaces both host and screen; tests that need path
     * search flip the setting before calling this.
     */
    private void show() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host = new Host();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host).commitNow();
        screen = MapFragment.newInstance();
        host.getChildFragmentManager().beginTransaction().add(ScreenHost.CONTAINER, screen).commitNow();
    }

    private void pump(BooleanSupplier until) throws InterruptedException {
        // The deadline is wall-clock time, 15000 ms from entry, not looper time.
        long end = System.currentTimeMillis() + 15000;
        while (!until.getAsBoolean()) {
            assertTrue("timed out: " + state(), System.currentTimeMillis() < end);
            // Each round moves the looper's clock on by 100 ms so delayed posts run, then sleeps
            // 10 ms so background threads can deliver their results.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /**
     * Builds the timeout message from the list adapter's class and row count, the header text and
     * the host's shown messages, or names the view that is missing.
     */
    private String state() {
        if (screen.getView() == null) return "no view";
        ListView l = screen.getView().findViewById(R.id.f_maps_listview);
        if (l == null) return "no list";
        return (l.getAdapter() == null ? "no adapter" : l.getAdapter().getClass().getSimpleName() + " " + l.getAdapter().getCount())
                + " header=" + header() + " shown=" + host.shown;
    }

    private ListView list() {
        return screen.getView().findViewById(R.id.f_maps_listview);
    }

    private String header() {
        return ((TextView) screen.getView().findViewById(R.id.f_maps_bottom_sheet_header)).getText().toString();
    }

    /**
     * Scans every row by its route name text and throws rather than returning null, so inside a
     * pump condition a missing route ends the test at once instead of waiting out the deadline.
     */
    private View routeRow(String name) {
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.item_route_name)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no route row " + name);
    }

    @Test
    public void routesLoadAndBusDispatchListsTheRouteBuses() throws Exception {
        show();
        // The first clause keeps list() from running before the list view exists, and the header
        // text confirms that all four routes are shown rather than a single route.
        pump(() -> screen.getView().findViewById(R.id.f_maps_listview) != null
                && list().getAdapter() instanceof RouteAdapter && list().getAdapter().getCount() == 4
                && header().equals("All routes"));
        // The buses arrive after the routes; route 1 then offers its bus list.
        pump(() -> routeRow("1").findViewById(R.id.btn_bus).getVisibility() == View.VISIBLE);

        // The click swaps the list to the route's buses, and idling runs that posted update.
        routeRow("1").findViewById(R.id.btn_bus).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(list().getAdapter() instanceof BusDispatchAdapter);
        // Two buses run on route 1 in the server data, and the header gains a second line naming
        // the route.
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("Route 1\nBuses on the route", header());
    }

    @Test
    public void twoStopSearchFindsARideWithATransfer() throws Exception {
        // Path search depends on the allowPathFind setting, which is switched on here before the
        // screen is built.
        allowPathFind();
        show();
        pump(() -> screen.getView().findViewById(R.id.f_maps_navigation_point_a) != null);
        PathStopEdit from = screen.getView().findViewById(R.id.f_maps_navigation_point_a);
        PathStopEdit to = screen.getView().findViewById(R.id.f_maps_navigation_point_b);
        // Stops are taken from the screen's own registry, so the objects passed in are the ones
        // the path search holds.
        from.setStop(stop("1", "Olaya Street"));
        to.setStop(stop("3", "Al Wizarat"));

        screen.getView().findViewById(R.id.f_maps_navigation_btn_start).performClick();
        pump(() -> list().getAdapter() instanceof PathTransitAdapter);

        // Ride route 1 to Murabba, change to route 3 there, ride on to Al Wizarat.
        assertEquals("Found path", header());
        // Row index 1 is the middle row, the change between the two rides.
        assertEquals(3, list().getAdapter().getCount());
        View transfer = list().getAdapter().getView(1, null, list());
        assertEquals("Transfer", ((TextView) transfer.findViewById(R.id.item_path_transit_title)).getText().toString());
        assertEquals("Murabba", ((TextView) transfer.findViewById(R.id.item_path_transit_stop_name_start)).getText().toString());
    }

    @Test
    public void twoStopSearchBetweenUnconnectedStopsShowsTheError() throws Exception {
        allowPathFind();
        show();
        pump(() -> screen.getView().findViewById(R.id.f_maps_navigation_point_a) != null);
        PathStopEdit from = screen.getView().findViewById(R.id.f_maps_navigation_point_a);
        PathStopEdit to = screen.getView().findViewById(R.id.f_maps_navigation_point_b);
        // Rides only go forward along a route: back from Murabba to Olaya Street there is none.
        from.setStop(stop("1", "Murabba"));
        to.setStop(stop("1", "Olaya Street"));

        screen.getView().findViewById(R.id.f_maps_navigation_btn_start).performClick();
        // The failure shows up as a message on the host, and the list keeps its RouteAdapter
        // instead of switching to a path adapter.
        pump(() -> host.shown.contains("No path between these stops"));
        assertTrue(list().getAdapter() instanceof RouteAdapter);
    }

    @Test
    public void aStoredRouteKeepsItsTransportType() throws Exception {
        // The map shows the stored routes when it opens again.
        new RouteRegistry("{\"content\":[{\"id\":7,\"name\":\"7\",\"sortKey\":1,\"transportType\":\"trolleybus\"}]}").persist();
        assertEquals("trolleybus", new RouteRegistry().getRoute(7).transportType);
    }

    /**
     * Reads the private routeRegistry field by reflection, then matches the route by name and the
     * stop by its English name; a miss on either fails the test.
     */
    private Stop stop(String route, String name) throws Exception {
        Field f = MapFragment.class.getDeclaredField("routeRegistry");
        f.setAccessible(true);
        RouteRegistry registry = (RouteRegistry) f.get(screen);
        for (RouteDto r : registry.getRoutesSorted()) {
            if (!route.equals(r.name)) continue;
            for (Stop s : r.stops) {
                if (name.equals(s.getName("en"))) return s;
            }
        }
        throw new AssertionError("no stop " + name);
    }

    /**
     * Sets allowPathFind to true on the private activeSettings object of the SettingsManager
     * singleton, and the change lasts as long as that object does.
     */
    private static void allowPathFind() throws Exception {
        Field f = SettingsManager.class.getDeclaredField("activeSettings");
        f.setAccessible(true);
        ((BasicSettings) f.get(SettingsManager.getInstance())).allowPathFind = true;
    }
}
