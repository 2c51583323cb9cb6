/*
 * Robolectric tests of the journey planner on the transit map, run against a fresh server. setUp
 * signs in with a token issued by the server, grants fine location, clears the last map city and
 * skips the map notice. Then one test opens the planner from the drawer menu and checks the listed
 * journey and its drawn lines. The other two check the no-route message and the order of input
 * errors. stop and line look up stops and lines by name in RouteHost, and pump advances the looper
 * until a condition holds or 20 s pass.
 */
package com.garratro.billet.clientv2.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garratro.billet.clientv2.ActivityMain;
import com.garratro.billet.clientv2.control.navigation.ItemType;
import com.garratro.billet.clientv2.control.navigation.NavigationPanel;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.saptco.android.afct.MainScreens;
import com.saptco.android.afct.R;
import com.saptco.android.afct.ScreenHost;
import com.saptco.android.afct.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.trip.leg.GeoUtils;
import app.trip.leg.RouteHost;
import app.trip.leg.Stop3;
import prefs.Prefs;

/** The journey planner of the transit map (MAPS_EX and TRIP_PLAN, clientv2.maps.MapFragment) against the server stand-in, with the shipped settings (path finding on). */
@RunWith(RobolectricTestRunner.class)
public class TripPlanTest {

    /**
     * Set by each test; stop lookups and the pump conditions read its view.
     */
    private MapFragment screen;
    /**
     * Only the tests that show the screen in a ScreenHost set this; host.shown holds the messages
     * the screen showed.
     */
    private ScreenHost host;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshServer();
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
        App.setAccessToken(TestSupport.server().state.issueTokens(TestSupport.USER)[0]);
        Prefs.putString("mapLastCityId", "");
        // The map notice is skipped, so no notice dialog sits over the planner.
        Prefs.putBoolean("mapNoticeSkip", true);
        // Fine location is granted before any screen asks for it.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void fromTheMenuAJourneyWithAChangeIsListedAndDrawnOnTheMap() throws Exception {
        ActivityController<ActivityMain> controller = MainScreens.signedIn(TestSupport.server());
        NavigationPanel drawer = controller.get().findViewById(R.id.nav_header_panel);
        // The drawer must offer TRIP_PLAN before the test navigates to it.
        assertTrue(drawer.hasItem(ItemType.TRIP_PLAN));
        MainScreens.mainFragment(controller.get()).navigateToItem(ItemType.TRIP_PLAN, false);
        MainScreens.idle();
        screen = (MapFragment) MainScreens.screen(MainScreens.mainFragment(controller.get()));
        CommonButtonLight start = screen.getView().findViewById(R.id.f_maps_navigation_btn_start);
        // Ready means the stops are loaded, so the lookup is no longer null, and the start button
        // has its click listener.
        pump(() -> stop("King Abdullah Park") != null && start.hasOnClickListeners());
        assertEquals(screen.getString(R.string.btn_ok), start.getText().toString());
        // The map's Trip planner button opens the planner panel, as its arrow does.
        View panel = screen.getView().findViewById(R.id.f_maps_container_nav);
        // The planner panel starts collapsed at height 0 and has height after the button and 500
        // ms of animation time.
        assertEquals(0, panel.getHeight());
        screen.getView().findViewById(R.id.btn_trip_plan).performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(panel.getHeight() > 0);
        GoogleMap map = ((MapView) screen.getView().findViewById(R.id.f_map_map)).getMap();

        ((PathStopEditEx) screen.getView().findViewById(R.id.f_maps_navigation_point_a)).setStop(stop("Olaya Street"));
        ((PathStopEditEx) screen.getView().findViewById(R.id.f_maps_navigation_point_b)).setStop(stop("King Abdullah Park"));
        start.performClick();
        LinearLayout results = screen.getView().findViewById(R.id.f_trip_plan_search_result_container);
        pump(() -> results.getChildCount() > 0);

        // One journey: line 1, the change at the interchange, line 2, with a chevron between each.
        assertEquals(1, results.getChildCount());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(results.getChildAt(0).getHeight() > 0);
        assertTrue(results.getChildAt(0).isShown());
        assertEquals(5, ((ViewGroup) results.findViewById(R.id.icon_holder)).getChildCount());
        // The time reads as digits and then " min", for example "23 min".
        assertTrue(((TextView) results.findViewById(R.id.time_minutes)).getText().toString().matches("\\d+ min"));
        // Its two rides are drawn in their lines' colours: to the interchange, then on to King Abdullah Park.
        assertTrue(drawn(map, line("1"), "Olaya Street", "King Fahd Interchange"));
        assertTrue(drawn(map, line("2"), "King Fahd Interchange", "King Abdullah Park"));
        // and the search is over.
        assertTrue(start.isEnabled());
        assertEquals(screen.getString(R.string.f_maps_navigation_btn_clear),
                ((CommonButtonLightAccent) screen.getView().findViewById(R.id.f_maps_navigation_btn_cancel)).getText().toString());
        // The activity is taken through pause, stop and destroy so it does not outlive the test.
        controller.pause().stop().destroy();
    }

    @Test
    public void aJourneyToAnUnconnectedLineShowsThatThereIsNoRoute() throws Exception {
        screen = MapFragment.newInstance();
        host = ScreenHost.showing(screen);
        pump(() -> stop("Wadi Hanifah") != null && screen.getView().findViewById(R.id.f_maps_navigation_btn_start).hasOnClickListeners());

        // Line 5 shares no stop with the others and lies too far to walk to.
        PathStopEditEx from = screen.getView().findViewById(R.id.f_maps_navigation_point_a);
        PathStopEditEx to = screen.getView().findViewById(R.id.f_maps_navigation_point_b);
        from.setStop(stop("Olaya Street"));
        to.setStop(stop("Wadi Hanifah"));
        View start = screen.getView().findViewById(R.id.f_maps_navigation_btn_start);
        start.performClick();

        // The search ends with the no-route message among those the host recorded.
        pump(() -> host.shown.contains(screen.getString(R.string.f_maps_err_no_route)));
        // After the failed search the start button is enabled again.
        assertTrue(start.isEnabled());
        host.getParentFragmentManager().beginTransaction().remove(host).commitNow();
    }

    @Test
    public void thePlannerAsksForBothEndsAndForTwoDifferentStops() throws Exception {
        screen = MapFragment.newInstance();
        host = ScreenHost.showing(screen);
        pump(() -> stop("Tahlia") != null && screen.getView().findViewById(R.id.f_maps_navigation_btn_start).hasOnClickListeners());
        PathStopEditEx from = screen.getView().findViewById(R.id.f_maps_navigation_point_a);
        PathStopEditEx to = screen.getView().findViewById(R.id.f_maps_navigation_point_b);
        View start = screen.getView().findViewById(R.id.f_maps_navigation_btn_start);

        // The checks come in order: a missing start is reported first, then a missing end, then
        // equal stops.
        start.performClick();
        assertTrue(host.shown.contains(screen.getString(R.string.f_maps_err_no_start_point)));
        from.setStop(stop("Tahlia"));
        start.performClick();
        assertTrue(host.shown.contains(screen.getString(R.string.f_maps_err_no_end_point)));
        to.setStop(stop("Tahlia"));
        start.performClick();
        assertTrue(host.shown.contains(screen.getString(R.string.f_maps_err_equal_points)));
        // Equal stops are rejected before any search, so the no-route message never appears.
        assertFalse(host.shown.contains(screen.getString(R.string.f_maps_err_no_route)));
        host.getParentFragmentManager().beginTransaction().remove(host).commitNow();
    }

    private static Stop3 stop(String name) {
        // Linear search by English name; null when no stop matches, which the pump conditions read
        // as not loaded yet.
        for (Stop3 s : RouteHost.getInstance().getStops()) {
            if (s.getLocalizedName("en").equals(name)) return s;
        }
        return null;
    }

    private static boolean drawn(GoogleMap map, GeoUtils line, String from, String to) {
        for (Polyline p : map.polylines) {
            List<LatLng> points = p.getPoints();
            // Only the first and last points are compared, exactly, with equals, together with the
            // line's colour.
            if (p.getColor() == line.getColor() && points.get(0).equals(stop(from).getPosition())
                    && points.get(points.size() - 1).equals(stop(to).getPosition())) return true;
        }
        return false;
    }

    private static GeoUtils line(String name) {
        for (GeoUtils r : RouteHost.getInstance().getRoutes()) {
            if (r.getName().equals(name)) return r;
        }
        // A missing line fails the test with its name instead of returning null.
        throw new AssertionError("no line " + name);
    }

    /**
     * Each round advances the looper by 100 ms and sleeps 10 ms of real time. The loop fails with
     * "timed out" once 20 s of wall time have passed.
     */
    private static void pump(BooleanSupplier until) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!until.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }
}
