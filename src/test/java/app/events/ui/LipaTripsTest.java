package app.events.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonSpinner;
import com.garratro.billet.commonlib.data.common.AccountRaw;
import com.garratro.billet.commonlib.data.common.SubscriptionRaw;
import com.garratro.billet.commonlib.data.common.TagRaw;
import com.garratro.billet.commonlib.data.common.TicketRaw;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.EventEntry;
import com.garratro.billet.commonlib.data.dto.Fare;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.saptco.android.afct.R;
import com.saptco.android.afct.ScreenHost;
import com.saptco.android.afct.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import stub.server.StubServer;

/** The Lipa trips screen (app.events.ui.TripsFragment, LIPA_EVENTS): the event list, its filter panel and the details sheet. */
@RunWith(RobolectricTestRunner.class)
public class LipaTripsTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.freshServer();
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
        App.setAccessToken(server.state.issueTokens(TestSupport.USER)[0]);
        App.getBoxStore().boxFor(EventEntry.class).removeAll();
        NfcTag card = null;
        for (TagRaw raw : (List<TagRaw>) TestSupport.<List<TagRaw>>await(RetrofitClient.getInstance()::getTags)[0]) {
            card = "201".equals(raw.id) ? NfcTag.fromRaw(raw) : card;
        }
        Account main = null;
        for (AccountRaw raw : (List<AccountRaw>) TestSupport.<List<AccountRaw>>await(RetrofitClient.getInstance()::getAccounts)[0]) {
            main = "101".equals(raw.id) ? Account.fromRaw(raw) : main;
        }
        // A day pass bought on the server: one payment event.
        for (SubscriptionRaw raw : (List<SubscriptionRaw>) TestSupport.<List<SubscriptionRaw>>await(cb -> RetrofitClient.getInstance().getSubscriptions(null, null, cb))[0]) {
            if ("302".equals(raw.id)) {
                Fare fare = Fare.fromRaw(null, raw);
                Account payer = main;
                NfcTag onCard = card;
                assertEquals(null, TestSupport.<TicketRaw>await(cb -> RetrofitClient.getInstance().purchaseFare(payer, onCard, fare, cb))[1]);
            }
        }
    }

    @Test
    public void theEventsShowTheirDetailsSheetAndTheFilterNarrowsThem() throws Exception {
        TripsFragment trips = TripsFragment.newInstance();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ScreenHost host = new ScreenHost();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host).commitNow();
        host.getChildFragmentManager().beginTransaction().add(ScreenHost.CONTAINER, trips).commitNow();

        ListView list = trips.requireView().findViewById(R.id.f_trips_list);
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        EventEntry event = (EventEntry) list.getAdapter().getItem(0);

        // A tap on the row opens the details sheet of that event.
        list.getAdapter().getView(0, null, list).performClick();
        ShadowLooper.idleMainLooper();
        EventDetailsSheet sheet = (EventDetailsSheet) trips.getChildFragmentManager()
                .findFragmentByTag(EventDetailsSheet.class.getCanonicalName());
        assertEquals("" + event.getEventId(),
                ((TextView) sheet.getDialog().findViewById(R.id.item_trip_data_id)).getText().toString());
        sheet.dismiss();
        ShadowLooper.idleMainLooper();

        // The filter panel: taps only, which this purchase is not.
        trips.requireView().findViewById(R.id.f_trips_btn_filter).performClick();
        ShadowLooper.idleMainLooper();
        CommonSpinner actions = trips.requireView().findViewById(R.id.f_trips_filter_action);
        EventEntry tap = new EventEntry();
        tap.setActionCode("TAP");
        actions.select(tap.getActionLabel(activity));
        trips.requireView().findViewById(R.id.f_trips_filter_btn_apply).performClick();
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(activity.getString(R.string.err_no_events_found),
                ((TextView) trips.requireView().findViewById(R.id.f_trips_label)).getText().toString());
    }
}
