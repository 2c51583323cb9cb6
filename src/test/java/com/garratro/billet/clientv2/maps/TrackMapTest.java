/*
 * A Robolectric test of the live tracking screen against the fresh server's moving buses. setUp
 * signs in by setting an access token straight from the server and clears the last map city. The
 * screen's single list changes adapters as the user goes down a level: RoutePagerAdapter for lines
 * near the user, BusStopAdapter for one line's buses, then StopListAdapter for one bus's stops.
 * pump waits for each of these changes by advancing the looper, with a 20 s deadline.
 */
package com.garratro.billet.clientv2.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.saptco.android.afct.R;
import com.saptco.android.afct.ScreenHost;
import com.saptco.android.afct.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.trip.leg.Trip;
import prefs.Prefs;
import routes.RouteOption;
import routes.RouteSnap;

/** Live trip tracking (ROUTES_MAP_TRACK, TrackMapFragment) against the server stand-in's moving buses. */
@RunWith(RobolectricTestRunner.class)
public class TrackMapTest {

    /**
     * Set by the test before list() is used; list() reads the list from this screen's view.
     */
    private TrackMapFragment screen;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshServer();
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
        // The first of the tokens the server issues for the test user becomes the app's access
        // token, so no sign-in screen is needed.
        App.setAccessToken(TestSupport.server().state.issueTokens(TestSupport.USER)[0]);
        Prefs.putString("mapLastCityId", "");
    }

    @Test
    public void theTrackScreenShowsTheBusesOfTheChosenLineAndFollowsOneAsItMoves() throws Exception {
        screen = TrackMapFragment.newInstance();
        ScreenHost host = ScreenHost.showing(screen);
        // The first bus poll lists the lines near the user, one card per line and stop.
        pump(() -> list().getAdapter() instanceof RoutePagerAdapter && list().getAdapter().getCount() > 0);

        // Choose line 2 by its card: the screen lists the line's buses coming to that stop.
        RouteSnap line2 = null;
        int row = -1;
        // The nested loops stop at the first option, and then the first leg in it, whose trip runs
        // on route 2; row remembers the option's index.
        for (int i = 0; i < list().getAdapter().getCount() && line2 == null; i++) {
            RouteOption option = (RouteOption) list().getAdapter().getItem(i);
            for (int j = 0; j < option.legs.size() && line2 == null; j++) {
                if (option.legs.get(j).trip.getRoute().getName().equals("2")) {
                    line2 = option.legs.get(j);
                    row = i;
                }
            }
        }
        assertNotNull(line2);
        RecyclerView cards = (RecyclerView) list().getAdapter().getView(row, null, list());
        RecyclerView.ViewHolder card = cards.getAdapter().createViewHolder(cards, 0);
        cards.getAdapter().bindViewHolder(card, ((RouteOption) list().getAdapter().getItem(row)).legs.indexOf(line2));
        assertEquals("2", ((TextView) card.itemView.findViewById(R.id.item_route_route)).getText().toString());
        card.itemView.findViewById(R.id.item_route_root).performClick();
        pump(() -> list().getAdapter() instanceof BusStopAdapter);
        List<String> buses = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            View bus = list().getAdapter().getView(i, null, list());
            buses.add(((TextView) bus.findViewById(R.id.item_transport_bus_stop_name)).getText().toString());
        }
        // Line 2's buses only (RY-201 and RY-202 run on it; one may just have passed the stop).
        assertFalse(buses.isEmpty());
        // Every listed bus must be RY-201 or RY-202, but not every one of them has to appear.
        assertTrue(buses.toString(), List.of("RY-201", "RY-202").containsAll(buses));

        // Choose the first bus: its stops ahead are listed and the map centres on it.
        Trip bus = (Trip) list().getAdapter().getItem(0);
        list().getAdapter().getView(0, null, list()).findViewById(R.id.item_route_root).performClick();
        pump(() -> list().getAdapter() instanceof StopListAdapter);
        GoogleMap map = ((MapView) screen.getView().findViewById(R.id.f_map_map)).getMap();
        assertEquals(bus.getPosition(), map.getCameraPosition().target);

        // The next polls move it along its line, and its marker goes with it.
        Marker marker = null;
        // The marker is matched by its tag being the very same Trip object.
        for (Marker m : map.markers) if (m.getTag() == bus) marker = m;
        assertNotNull(marker);
        LatLng before = marker.getPosition();
        final Marker followed = marker;
        // Waits for a later poll to move the marker.
        pump(() -> !followed.getPosition().equals(before));
        // The marker follows the bus's updated position and is the same marker object still on the
        // map, so it was moved rather than replaced.
        assertEquals(bus.getPosition(), followed.getPosition());
        assertTrue(map.markers.contains(followed));

        // Leaving the screen stops the polling.
        host.getParentFragmentManager().beginTransaction().remove(host).commitNow();
    }

    private ListView list() {
        return screen.getView().findViewById(R.id.debug_list);
    }

    /**
     * Each round advances the looper by 100 ms and sleeps 10 ms of real time. The loop fails with
     * "timed out" once 20 s of wall time have passed and the condition is still false.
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
