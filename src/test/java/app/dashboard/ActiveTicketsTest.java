package app.dashboard;

import static com.saptco.android.afct.MainScreens.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garratro.billet.clientv2.ActivityMain;
import com.garratro.billet.clientv2.MainFragment;
import com.garratro.billet.clientv2.control.navigation.ItemType;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.Check3dsRequestENR;
import com.garratro.billet.commonlib.data.Paged;
import com.garratro.billet.commonlib.data.dtotrain.Check3dsResponse;
import com.garratro.billet.commonlib.data.dtotrain.LockTicketsRequest;
import com.garratro.billet.commonlib.data.dtotrain.LockedTicket;
import com.garratro.billet.commonlib.data.dtotrain.TicketsConfirmRequest;
import com.garratro.billet.commonlib.data.dtotrain.TrainPerson;
import com.garratro.billet.commonlib.data.dtotrain.TrainResult;
import com.garratro.billet.commonlib.data.dtotrain.TrainTicket;
import com.garratro.billet.commonlib.data.dtotrain.TripResult;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.saptco.android.afct.R;
import com.saptco.android.afct.TestSupport;
import com.saptco.android.afct.MainScreens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import stub.server.StubServer;

/**
 * The active tickets screen (TICKETS_ACTIVE) lists the train tickets the user bought and shows a ticket's QR: the purchase ends on the
 * ticket history (TICKETS_HISTORY), which keeps the server's tickets in the TrainTicket box the active screen reads.
 */
@RunWith(RobolectricTestRunner.class)
public class ActiveTicketsTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.freshServer();
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
    }

    @Test
    public void aBoughtTicketIsListedOnTheActiveTicketsScreen() throws Exception {
        ActivityMain activity = MainScreens.signedIn(server).get();
        MainFragment main = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainFragment) {
                main = (MainFragment) f;
            }
        }
        assertNotNull(main);
        buyTicket();

        // The purchase's message leads to the ticket history, then the user opens the active tickets.
        main.navigateToItem(ItemType.TICKETS_HISTORY, false);
        waitFor(() -> App.getBoxStore().boxFor(TrainTicket.class).count() == 1);
        main.navigateToItem(ItemType.TICKETS_ACTIVE, false);
        MainFragment shown = main;
        waitFor(() -> screen(shown) instanceof ActiveTicketsFragment && screen(shown).getView() != null
                && ((ListView) screen(shown).requireView().findViewById(R.id.f_tickets_list)).getAdapter() != null);

        ListView list = screen(main).requireView().findViewById(R.id.f_tickets_list);
        assertEquals(1, list.getAdapter().getCount());
        TrainTicket ticket = (TrainTicket) list.getAdapter().getItem(0);
        String id = server.state.list("trainTickets").get(0).getAsJsonObject().get("id").getAsString();
        assertEquals(id, ticket.id);
        assertEquals("TRAIN:" + id, ticket.params.qr);
        assertEquals(2, ticket.act_status);
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertTrue(texts(row).contains(activity.getResources().getStringArray(R.array.enr_ticket_states)[2]));
        assertTrue(texts(row).contains(ticket.from.name));

        // Tapping the ticket shows its QR in the banner below the list.
        row.findViewById(R.id.item_ticket_btn_select).performClick();
        android.widget.ImageView qr = screen(main).requireView().findViewById(R.id.c_qr_image);
        waitFor(() -> qr.getDrawable() != null);
        assertEquals(android.view.View.VISIBLE, screen(main).requireView().findViewById(R.id.f_tickets_banner).getVisibility());
    }

    /** The server path of a purchase (TrainPayTest drives it through the screens): lock, 3-D Secure, confirm. */
    @SuppressWarnings("unchecked")
    private void buyTicket() throws Exception {
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() + 86_400_000L));
        List<TrainResult> found = (List<TrainResult>) TestSupport.<List<TrainResult>>await(cb ->
                RetrofitClient.getInstance().searchTrainsDetailed("1", "2", day, false, true, false, cb))[0];
        TripResult trip = TripResult.parseTrips(found, t -> true, "en", false).get(0);
        TrainPerson sara = ((Paged<TrainPerson>) TestSupport.<Paged<TrainPerson>>await(cb ->
                RetrofitClient.getInstance().getPersons(cb))[0]).content.get(0);
        // What AutoSeatDialog picks: the first coach's first seat.
        sara.coach = trip.getStepsCopy().get(0).coaches.get(0);
        sara.seat = sara.coach.getSeatList().get(0);
        trip.assignPersons(Collections.singletonList(sara), true);
        List<LockedTicket> locks = (List<LockedTicket>) TestSupport.<List<LockedTicket>>await(cb ->
                RetrofitClient.getInstance().lockTickets(LockTicketsRequest.autoSeats(trip.getStepsCopy()), cb))[0];
        Check3dsResponse check = (Check3dsResponse) TestSupport.<Check3dsResponse>await(cb ->
                RetrofitClient.getInstance().check3ds(new Check3dsRequestENR(locks), cb))[0];
        post(server.getUrl() + "/3ds/acs/submit",
                "order=" + check.ordernumber + "&code=" + server.state.data.get("threeDsCode").getAsString());
        Object[] confirmed = TestSupport.<com.garratro.billet.commonlib.data.dtotrain.TicketsConfirmResponse>await(cb ->
                RetrofitClient.getInstance().confirmTickets(new TicketsConfirmRequest(check.ordernumber), cb));
        assertNotNull(String.valueOf(confirmed[1]), confirmed[0]);
        assertEquals(1, server.state.list("trainTickets").size());
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static String texts(android.view.View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    private static void post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        c.getInputStream().close();
    }
}
