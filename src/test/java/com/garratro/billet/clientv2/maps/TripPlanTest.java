package com.garratro.billet.clientv2.maps;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.view.View;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.model.settings.BasicSettings;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.saptco.android.afct.R;
import com.saptco.android.afct.ScreenHost;
import com.saptco.android.afct.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.trip.leg.RouteHost;
import app.trip.leg.Stop3;
import prefs.Prefs;

/** The journey planner of the transit map (MAPS_EX, clientv2.maps.MapFragment) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TripPlanTest {

    private MapFragment screen;
    private ScreenHost host;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshServer();
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
        App.setAccessToken(TestSupport.server().state.issueTokens(TestSupport.USER)[0]);
        Prefs.putString("mapLastCityId", "");
        Prefs.putBoolean("mapNoticeSkip", true);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Field f = SettingsManager.class.getDeclaredField("activeSettings");
        f.setAccessible(true);
        ((BasicSettings) f.get(SettingsManager.getInstance())).allowPathFind = true;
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

        pump(() -> host.shown.contains(screen.getString(R.string.f_maps_err_no_route)));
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

        start.performClick();
        assertTrue(host.shown.contains(screen.getString(R.string.f_maps_err_no_start_point)));
        from.setStop(stop("Tahlia"));
        start.performClick();
        assertTrue(host.shown.contains(screen.getString(R.string.f_maps_err_no_end_point)));
        to.setStop(stop("Tahlia"));
        start.performClick();
        assertTrue(host.shown.contains(screen.getString(R.string.f_maps_err_equal_points)));
        assertFalse(host.shown.contains(screen.getString(R.string.f_maps_err_no_route)));
        host.getParentFragmentManager().beginTransaction().remove(host).commitNow();
    }

    private static Stop3 stop(String name) {
        for (Stop3 s : RouteHost.getInstance().getStops()) {
            if (s.getLocalizedName("en").equals(name)) return s;
        }
        return null;
    }

    private static void pump(BooleanSupplier until) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!until.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }
}
