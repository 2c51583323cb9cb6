/*
 * Drives the trips screen against a fresh server holding one bought fare. The setup signs a user
 * in for Riyadh, empties the local event box and buys fare "302". The single test hosts
 * TripsFragment inside a ScreenHost on a bare activity and waits for the one event row. It opens
 * and closes that row's details sheet, then applies an action filter for taps and expects the list
 * to empty and the no-events message to show.
 */
package app.events.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonSpinner;
import com.garratro.billet.commonlib.data.dto.EventEntry;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.saptco.android.afct.R;
import com.saptco.android.afct.ScreenHost;
import com.saptco.android.afct.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stub.server.StubServer;

/** The Lipa trips screen (app.events.ui.TripsFragment, LIPA_EVENTS): the event list, its filter panel and the details sheet. */
@RunWith(RobolectricTestRunner.class)
public class LipaTripsTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // freshServer comes first so that the token issued two lines below belongs to this
        // server's state.
        server = TestSupport.freshServer();
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
        App.setAccessToken(server.state.issueTokens(TestSupport.USER)[0]);
        // With stored events cleared, the count of 1 below can only come from the server's
        // purchase and not from an earlier run.
        App.getBoxStore().boxFor(EventEntry.class).removeAll();
        // A day pass bought on the server: one payment event.
        TestSupport.buyFares("302");
    }

    @Test
    public void theEventsShowTheirDetailsSheetAndTheFilterNarrowsThem() throws Exception {
        TripsFragment trips = TripsFragment.newInstance();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ScreenHost host = new ScreenHost();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host).commitNow();
        // The host must be attached before its child manager can take the fragment, and commitNow
        // makes the views exist before the findViewById call that follows.
        host.getChildFragmentManager().beginTransaction().add(ScreenHost.CONTAINER, trips).commitNow();

        ListView list = trips.requireView().findViewById(R.id.f_trips_list);
        // The list loads asynchronously, so the test polls until the adapter exists and holds
        // exactly the one payment event.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        EventEntry event = (EventEntry) list.getAdapter().getItem(0);

        // A tap on the row opens the details sheet of that event.
        list.getAdapter().getView(0, null, list).performClick();
        // Idling the main looper runs the posted transaction that shows the sheet; without it
        // findFragmentByTag would return null.
        ShadowLooper.idleMainLooper();
        EventDetailsSheet sheet = (EventDetailsSheet) trips.getChildFragmentManager()
                .findFragmentByTag(EventDetailsSheet.class.getCanonicalName());
        // The sheet shows the event id as plain text, so the expected value is the id's string
        // form.
        assertEquals("" + event.getEventId(),
                ((TextView) sheet.getDialog().findViewById(R.id.item_trip_data_id)).getText().toString());
        sheet.dismiss();
        ShadowLooper.idleMainLooper();

        // The filter panel: taps only, which this purchase is not.
        trips.requireView().findViewById(R.id.f_trips_btn_filter).performClick();
        ShadowLooper.idleMainLooper();
        CommonSpinner actions = trips.requireView().findViewById(R.id.f_trips_filter_action);
        // A throwaway entry with action code TAP yields the localized label that the spinner
        // lists, so the selection matches the text the screen shows.
        EventEntry tap = new EventEntry();
        tap.setActionCode("TAP");
        actions.select(tap.getActionLabel(activity));
        trips.requireView().findViewById(R.id.f_trips_filter_btn_apply).performClick();
        // The only event is a purchase, so filtering to taps leaves zero rows.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(activity.getString(R.string.err_no_events_found),
                ((TextView) trips.requireView().findViewById(R.id.f_trips_label)).getText().toString());
    }
}
