/*
 * Runs the trips and payments screen inside a ScreenHost subclass that supplies a
 * FragmentNavigator. Setup points the app at the test server as the test user, empties the local
 * event store, copies the user's tags and accounts into it and buys two fares, so the list starts
 * with two payment events. The tests then drive the filter panel, where a fare filter leaves one
 * row and an action filter leaves none. They also drive the row tap that opens EventDetailsDialog,
 * and the chart panel, whose pie drills from routes to fares and whose levels canDismiss climbs
 * one at a time.
 */
package app.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonButtonImage;
import com.garratro.billet.commonlib.control.CommonSpinner;
import com.garratro.billet.commonlib.data.common.AccountRaw;
import com.garratro.billet.commonlib.data.common.TagRaw;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.EventEntry;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.saptco.android.afct.R;
import com.saptco.android.afct.ScreenHost;
import com.saptco.android.afct.TestSupport;

import app.ui.adapter.EventAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import hints.FragmentNavigator;
import stub.server.StubServer;
import trips.EventDetailsDialog;

/** The trip and payment history screen (app.dashboard.TripsFragment, the EVENTS menu item). */
@RunWith(RobolectricTestRunner.class)
public class TripsScreenTest {

    /** The app's screen host, with the hint sequence the main screen hands its screens. */
    public static class Host extends ScreenHost {
        /**
         * Each host holds one navigator and returns it on every getNavigator call.
         */
        private final FragmentNavigator navigator = new FragmentNavigator();

        @Override public FragmentNavigator getNavigator() { return navigator; }
    }

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.freshServer();
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
        App.setAccessToken(server.state.issueTokens(TestSupport.USER)[0]);
        // Clearing kept events makes the list depend only on the server's events, and lets the
        // chart test add its own.
        App.getBoxStore().boxFor(EventEntry.class).removeAll();
        // The user's tags and accounts are copied into the local store before the screen is built.
        for (TagRaw raw : (List<TagRaw>) TestSupport.<List<TagRaw>>await(RetrofitClient.getInstance()::getTags)[0]) {
            App.getBoxStore().boxFor(NfcTag.class).put(NfcTag.fromRaw(raw));
        }
        for (AccountRaw raw : (List<AccountRaw>) TestSupport.<List<AccountRaw>>await(RetrofitClient.getInstance()::getAccounts)[0]) {
            App.getBoxStore().boxFor(Account.class).put(Account.fromRaw(raw));
        }
        // Two purchases on the server: a day pass and a single ride, each a payment event.
        TestSupport.buyFares("302", "303");
    }

    @Test
    public void theHistoryListsTheServersEventsFiltersThemAndATapOpensTheDetails() throws Exception {
        TripsFragment trips = TripsFragment.newInstance();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Host host = new Host();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host).commitNow();
        host.getChildFragmentManager().beginTransaction().add(ScreenHost.CONTAINER, trips).commitNow();

        ListView list = trips.requireView().findViewById(R.id.f_trips_list);
        // Two rows are expected, one for each purchase made in setUp.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        // The filter panel: only the day pass.
        CommonButtonImage filter = trips.requireView().findViewById(R.id.f_trips_btn_filter);
        // Opening the filter panel checks the filter button.
        filter.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(filter.isChecked());
        CommonSpinner fares = trips.requireView().findViewById(R.id.f_trips_filter_tag);
        // Choosing the Day pass fare and applying leaves one of the two rows.
        fares.select("Day pass");
        trips.requireView().findViewById(R.id.f_trips_filter_btn_apply).performClick();
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Day pass", ((EventEntry) list.getAdapter().getItem(0)).getFareName());
        // Applying closes the panel, and the test waits for the button to uncheck.
        TestSupport.waitFor(() -> !filter.isChecked());

        // A tap on the row opens its details, also when the row's view last showed the open-tap group.
        EventAdapter adapter = (EventAdapter) list.getAdapter();
        // A made-up open-tap group entry is inserted, rendered and removed, so groupRow is a view
        // built for a group row.
        EventEntry openTaps = new EventEntry();
        openTaps.isOpenTapGroup = true;
        openTaps.setActionCode("AUTHORIZATION");
        adapter.insert(openTaps, 0);
        View groupRow = adapter.getView(0, null, list);
        adapter.remove(openTaps);
        // groupRow is handed back as the recycled view for the Day pass row, and the click on it
        // must still open that row's details.
        View row = adapter.getView(0, groupRow, list);
        row.performClick();
        ShadowLooper.idleMainLooper();
        EventDetailsDialog details = (EventDetailsDialog) trips.getChildFragmentManager()
                .findFragmentByTag(EventDetailsDialog.class.getSimpleName());
        View sheet = details.getDialog().findViewById(R.id.d_event_details_container);
        // The details sheet shows the fare of the tapped row.
        assertEquals("Day pass", ((TextView) sheet.findViewById(R.id.item_trip_data_fare)).getText().toString());
    }

    @Test
    public void aFilterThatMatchesNothingSaysSo() throws Exception {
        TripsFragment trips = TripsFragment.newInstance();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Host host = new Host();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host).commitNow();
        host.getChildFragmentManager().beginTransaction().add(ScreenHost.CONTAINER, trips).commitNow();
        ListView list = trips.requireView().findViewById(R.id.f_trips_list);
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        trips.requireView().findViewById(R.id.f_trips_btn_filter).performClick();
        ShadowLooper.idleMainLooper();
        CommonSpinner actions = trips.requireView().findViewById(R.id.f_trips_filter_action);
        // The label comes from a scratch EventEntry with action TAP, so the selected text is the
        // app's own label for that action.
        EventEntry trip = new EventEntry();
        trip.setActionCode("TAP");
        actions.select(trip.getActionLabel(activity));
        trips.requireView().findViewById(R.id.f_trips_filter_btn_apply).performClick();
        // Both events from setUp are payments, so this filter leaves no rows.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 0);
        // With no rows, the screen's label shows the no-events message.
        assertEquals(activity.getString(R.string.err_no_events_found),
                ((TextView) trips.requireView().findViewById(R.id.f_trips_label)).getText().toString());
    }

    @Test
    public void theChartsDrillDownFromRoutesAndBackGoesUpALevel() throws Exception {
        // Two card payments kept from an earlier visit, on one route.
        for (String fare : new String[] { "Day pass", "Single ride" }) {
            // Each event is a DEBIT of 10 on Route 7, one per fare, with both dates set to now.
            EventEntry paid = new EventEntry();
            paid.action = "DEBIT";
            paid.amount = 10;
            paid.serviceName = "Route 7";
            paid.fareName = fare;
            paid.eventDate = paid.sortDate = new java.util.Date();
            App.getBoxStore().boxFor(EventEntry.class).put(paid);
        }
        TripsFragment trips = TripsFragment.newInstance();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Host host = new Host();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host).commitNow();
        host.getChildFragmentManager().beginTransaction().add(ScreenHost.CONTAINER, trips).commitNow();
        // The test waits until the chart button is present and visible before using it.
        TestSupport.waitFor(() -> trips.requireView().findViewById(R.id.f_trips_btn_chart) != null
                && trips.requireView().findViewById(R.id.f_trips_btn_chart).getVisibility() == View.VISIBLE);
        CommonButtonImage chart = trips.requireView().findViewById(R.id.f_trips_btn_chart);

        chart.performClick();
        // Opening the chart panel must produce exactly one chart view.
        TestSupport.waitFor(() -> trips.requireView().findViewById(R.id.f_trips_chart_charts) != null
                && ((android.view.ViewGroup) trips.requireView().findViewById(R.id.f_trips_chart_charts)).getChildCount() == 1);
        TextView title = trips.requireView().findViewById(R.id.f_trips_chart_title);
        // The top level of the chart groups by route.
        assertEquals(activity.getString(R.string.chart_title_trips_by_route), title.getText().toString());
        lecho.lib.hellocharts.view.PieChartView pie = (lecho.lib.hellocharts.view.PieChartView)
                ((android.view.ViewGroup) trips.requireView().findViewById(R.id.f_trips_chart_charts)).getChildAt(0);
        // Both events are on Route 7, so there is one slice worth 10 + 10 = 20.
        assertEquals(1, pie.getPieChartData().getValues().size());
        assertEquals(20f, pie.getPieChartData().getValues().get(0).getValue(), 0.01f);

        // A tap on the route shows its fares; back goes up to the routes, and back again closes the panel.
        pie.getOnValueTouchListener().onValueSelected(0, pie.getPieChartData().getValues().get(0));
        // Selecting the slice drills into that route and appends " / Route 7" to the title.
        assertEquals(activity.getString(R.string.chart_title_trips_by_route) + " / Route 7", title.getText().toString());
        // The first canDismiss call returns true and steps back up to the route title.
        assertTrue(trips.canDismiss());
        assertEquals(activity.getString(R.string.chart_title_trips_by_route), title.getText().toString());
        // The second call also returns true and closes the chart panel, which unchecks the chart
        // button.
        assertTrue(trips.canDismiss());
        assertTrue(!chart.isChecked());
    }
}
