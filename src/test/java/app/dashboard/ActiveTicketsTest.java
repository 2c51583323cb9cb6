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
import com.garratro.billet.commonlib.data.dtotrain.TrainTicket;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.google.gson.JsonParser;
import com.saptco.android.afct.R;
import com.saptco.android.afct.TestSupport;
import com.saptco.android.afct.MainScreens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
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
        seedTicket("T900", System.currentTimeMillis() + 86_400_000L);
        // A ticket whose train arrived three hours ago is no longer active.
        seedTicket("T800", System.currentTimeMillis() - 18_000_000L);

        // The purchase's message leads to the ticket history, then the user opens the active tickets.
        main.navigateToItem(ItemType.TICKETS_HISTORY, false);
        TestSupport.waitFor(() -> App.getBoxStore().boxFor(TrainTicket.class).count() == 2);
        main.navigateToItem(ItemType.TICKETS_ACTIVE, false);
        MainFragment shown = main;
        TestSupport.waitFor(() -> screen(shown) instanceof ActiveTicketsFragment && screen(shown).getView() != null
                && ((ListView) screen(shown).requireView().findViewById(R.id.f_tickets_list)).getAdapter() != null);

        ListView list = screen(main).requireView().findViewById(R.id.f_tickets_list);
        assertEquals(1, list.getAdapter().getCount());
        TrainTicket ticket = (TrainTicket) list.getAdapter().getItem(0);
        assertEquals("T900", ticket.id);
        assertEquals("TRAIN:T900", ticket.params.qr);
        assertEquals(2, ticket.act_status);
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertTrue(texts(row).contains(activity.getResources().getStringArray(R.array.enr_ticket_states)[2]));
        assertTrue(texts(row).contains(ticket.from.name));

        // Tapping the ticket shows its QR in the banner below the list.
        row.findViewById(R.id.item_ticket_btn_select).performClick();
        android.widget.ImageView qr = screen(main).requireView().findViewById(R.id.c_qr_image);
        TestSupport.waitFor(() -> qr.getDrawable() != null);
        assertEquals(android.view.View.VISIBLE, screen(main).requireView().findViewById(R.id.f_tickets_banner).getVisibility());
    }

    /** A ticket bought earlier (TrainPayTest drives the purchase), as the train purchase leaves it in the stand-in's state. */
    private void seedTicket(String id, long start) {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        server.state.list("trainTickets").add(JsonParser.parseString("{\"owner\":\"" + TestSupport.USER + "\",\"id\":\"" + id + "\","
                + "\"createdDate\":\"" + iso.format(new Date()) + "\",\"act_status\":2,"
                + "\"from\":{\"id\":\"1\",\"name\":\"Riyadh\"},\"to\":{\"id\":\"2\",\"name\":\"Al Majmaah\"},"
                + "\"timeStart\":\"" + iso.format(new Date(start)) + "\",\"timeFinish\":\"" + iso.format(new Date(start + 7_200_000L)) + "\","
                + "\"amount\":15000,\"params\":{\"cost\":\"15000\",\"qr\":\"TRAIN:" + id + "\"},\"ordernumber\":\"O" + id + "\",\"seatKey\":\"S" + id + "\"}"));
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
}
