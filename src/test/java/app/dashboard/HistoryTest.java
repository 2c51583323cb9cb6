/*
 * Drives the bought-tickets screen under Robolectric against the test server, whose JSON state the
 * test both seeds and inspects. Setup makes the test user's token the app's access token, adds one
 * paid ticket for that user to the server's trainTickets list and clears FileProvider's static
 * root cache. The single test waits for that ticket's row and presses its buttons in order: the QR
 * dialog, the PDF share, then the refund with its confirmation. It checks both sides: the dialog
 * and intent the app produced, and the ticket status and payment records left in server state.
 */
package app.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.saptco.android.afct.R;
import com.saptco.android.afct.ScreenHost;
import com.saptco.android.afct.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stub.server.StubServer;

/** The bought train tickets (HistoryFragment): the list, a ticket's QR, a refund and the ticket PDF. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.freshServer();
        // The cache is cleared before the test as well as after it, so roots left by an earlier
        // test class that did not clear them are dropped too.
        forgetFileProviderRoots();
        // SettingsManager is reached through getInstance, so the city chosen here also replaces
        // whatever city an earlier test left selected.
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
        // The screen's requests carry this token, so they act as TestSupport.USER, the same owner
        // the seeded ticket below names.
        App.setAccessToken(server.state.issueTokens(TestSupport.USER)[0]);
        // A ticket bought earlier, as the train purchase leaves it in the stand-in's state.
        server.state.list("trainTickets").add(JsonParser.parseString("{\"owner\":\"" + TestSupport.USER + "\",\"id\":\"T900\","
                + "\"createdDate\":\"2026-12-01T10:00:00.000+0300\",\"act_status\":2,"
                + "\"from\":{\"id\":\"1\",\"name\":\"Riyadh\"},\"to\":{\"id\":\"2\",\"name\":\"Dammam\"},"
                + "\"timeStart\":\"2027-01-10T08:00:00.000+0300\",\"timeFinish\":\"2027-01-10T12:00:00.000+0300\","
                + "\"amount\":15000.0,\"params\":{\"cost\":\"15000\",\"qr\":\"TRAIN:T900\"},\"ordernumber\":\"O900\",\"seatKey\":\"S900\"}"));
        // The empty trainSeats object is added only when the key is absent, so seat data already
        // in the state is kept.
        if (!server.state.data.has("trainSeats")) {
            server.state.data.add("trainSeats", new JsonObject());
        }
    }

    @Test
    public void aTicketsQrAndPdfOpenAndItIsRefundedAfterTheQuoteIsConfirmed() throws Exception {
        ScreenHost host = ScreenHost.showing(HistoryFragment.newInstance());
        Fragment history = host.getChildFragmentManager().findFragmentById(ScreenHost.CONTAINER);
        ListView list = history.requireView().findViewById(R.id.f_history_list);
        // The list loads 200 ms after the screen is shown.
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        // Exactly one row is expected: the seeded ticket T900.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

        // The row is built straight from the adapter rather than taken from the ListView's
        // children, and its buttons come with their click handlers.
        View row = list.getAdapter().getView(0, null, list);
        // The ticket's QR opens in its dialog.
        row.findViewById(R.id.item_ticket_btn_select).performClick();
        ShadowLooper.idleMainLooper();
        // The dialog is found in the screen's child fragment manager under its simple class name.
        EventQrDialog qr = (EventQrDialog) history.getChildFragmentManager().findFragmentByTag(EventQrDialog.class.getSimpleName());
        // A non-null drawable shows that an image was set in the QR view.
        assertNotNull(((ImageView) qr.requireView().findViewById(R.id.d_event_qr_qr)).getDrawable());
        qr.dismiss();

        row.findViewById(R.id.item_ticket_btn_share).performClick();
        // Sharing is asynchronous, so the test waits until the application has recorded an
        // activity start.
        TestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // The recorded intent carries the viewing intent in EXTRA_INTENT, and the type and URI are
        // checked on that inner intent.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        // The path ends in the ticket_pdf root and a file name made of "ticket" plus the ticket
        // id, T900.
        assertTrue(view.getData().toString().endsWith("/ticket_pdf/ticketT900.pdf"));

        row.findViewById(R.id.item_ticket_btn_refund).performClick();
        // The refund first asks for confirmation: the test waits for a showing AlertDialog and
        // then presses its positive button.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The message text is read from resources, so the check follows the app's own string.
        String returned = history.getString(R.string.f_history_msg_ticket_returned);
        TestSupport.waitFor(() -> host.shown.contains(returned));
        // get(0) reads the first stored ticket, which the test expects to be T900; its act_status
        // must go from the seeded 2 to 5.
        JsonObject ticket = server.state.list("trainTickets").get(0).getAsJsonObject();
        assertEquals("the ticket is returned", 5, ticket.get("act_status").getAsInt());
        // The refund is found by scanning every trainPayments entry for ticket T900 with amount
        // -15000, the negative of the ticket's 15000; |= keeps the flag true once any entry
        // matches.
        boolean refunded = false;
        for (JsonElement e : server.state.list("trainPayments")) {
            refunded |= "T900".equals(e.getAsJsonObject().get("ticket").getAsString()) && e.getAsJsonObject().get("amount").getAsDouble() == -15000.0;
        }
        assertTrue("the money goes back", refunded);
    }

    @After
    public void tearDown() throws Exception {
        // Later tests (another temporary files folder) must not meet the roots this one resolved.
        forgetFileProviderRoots();
    }

    /** FileProvider keeps the roots it resolved (under the files folder of the test that ran first) in a static cache. */
    static void forgetFileProviderRoots() throws Exception {
        // The private static field sCache is read by reflection; if the library has no field by
        // that name, getDeclaredField throws NoSuchFieldException and the test fails in setUp.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }
}
