/*
 * Runs the fare-buying flow under Robolectric against a StubServer. Setup starts a fresh server,
 * selects a city and sets an access token issued for the test user. It then clears stored tickets
 * and copies the server's tags and accounts into the local store through RetrofitClient. Each test
 * shows the tickets fragment, opens the fare market from its floating button and picks a fare by
 * name. It then checks the checkout dialog, the warning or the error text, comparing the screen
 * with the server's in-memory state, which tests read and edit as JsonObject rows.
 */
package app.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.common.AccountRaw;
import com.garratro.billet.commonlib.data.common.TagRaw;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.data.dto.Ticket;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.saptco.android.afct.R;
import com.saptco.android.afct.ScreenHost;
import com.saptco.android.afct.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import stub.server.StubServer;

/** Buying a fare for a card: tickets screen, fare market, checkout (app.dashboard.TicketsFragment, FareMarketDialog, CheckoutDialog). */
@RunWith(RobolectricTestRunner.class)
public class FaresTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.freshServer();
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
        // issueTokens returns an array, and only its first element is set as the app's access
        // token.
        App.setAccessToken(server.state.issueTokens(TestSupport.USER)[0]);
        // Removing stored tickets keeps tickets from earlier tests out of the local store.
        App.getBoxStore().boxFor(Ticket.class).removeAll();
        // await returns an array whose first element is the call's result, which is cast to the
        // list type; each raw item goes through fromRaw before it is put.
        for (TagRaw raw : (List<TagRaw>) TestSupport.<List<TagRaw>>await(RetrofitClient.getInstance()::getTags)[0]) {
            App.getBoxStore().boxFor(NfcTag.class).put(NfcTag.fromRaw(raw));
        }
        for (AccountRaw raw : (List<AccountRaw>) TestSupport.<List<AccountRaw>>await(RetrofitClient.getInstance()::getAccounts)[0]) {
            App.getBoxStore().boxFor(Account.class).put(Account.fromRaw(raw));
        }
    }

    @Test
    public void aFareBoughtFromTheMarketIsPaidFromTheAccountAndShowsAmongTheTickets() throws Exception {
        ScreenHost host = ScreenHost.showing(TicketsFragment.newInstance());
        FareMarketDialog market = openMarket(host);

        chooseFare(market, "Day pass");
        CheckoutDialog checkout = (CheckoutDialog) find(market, CheckoutDialog.class);
        assertNotNull("the checkout opens for an affordable fare", checkout);
        checkout.getDialog().findViewById(R.id.d_checkout_btn_proceed).performClick();
        // Proceed raises a confirmation AlertDialog, and idling the main looper shows it so
        // getLatestDialog can return it.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        String purchased = host.getString(R.string.msg_ticket_purchased_refreshing);
        // The purchase finishes asynchronously, so the test polls until the host has recorded the
        // purchased message.
        TestSupport.waitFor(() -> host.shown.contains(purchased));
        // The refusal test expects 2500 left untouched, so 2500 − 1500 = 1000 units is the "10
        // SAR" named in the message.
        assertEquals("10 SAR debited", 1500, account("101").get("balance").getAsLong());
        boolean bought = false;
        for (JsonElement e : server.state.list("tickets")) {
            // Scans every server ticket for one with fare id 302, and the |= keeps the flag true
            // once one matches.
            bought |= "302".equals(e.getAsJsonObject().getAsJsonObject("fare").get("id").getAsString());
        }
        assertTrue("the server holds the new ticket", bought);
        // The local list refreshes after the purchase, so it is polled for a row whose local name
        // reads 1D.
        TestSupport.waitFor(() -> listShows(host, "1D"));
    }

    @Test
    public void aFareDearerThanTheAccountsBalanceIsRefusedWithTheNotEnoughMoneyMessage() throws Exception {
        ScreenHost host = ScreenHost.showing(TicketsFragment.newInstance());
        FareMarketDialog market = openMarket(host);

        chooseFare(market, "10 trips");

        TextView warning = market.getDialog().findViewById(R.id.common_msg_warning);
        assertEquals(host.getString(R.string.err_not_enough_money), warning.getText().toString());
        // find returns null here because no CheckoutDialog was added to the market's child
        // fragments.
        assertEquals(null, find(market, CheckoutDialog.class));
        assertEquals("nothing is debited", 2500, account("101").get("balance").getAsLong());
    }

    @Test
    public void anUnpaidGooglePayAndAPurchaseTheServerRefusesKeepTheCheckoutOpenWithTheErrorAndBuyNothing() throws Exception {
        ScreenHost host = ScreenHost.showing(TicketsFragment.newInstance());
        FareMarketDialog market = openMarket(host);
        chooseFare(market, "Day pass");
        CheckoutDialog checkout = (CheckoutDialog) find(market, CheckoutDialog.class);
        assertNotNull(checkout);
        // Google Pay is offered; its stand-in never pays, and the checkout says so.
        checkout.getDialog().findViewById(R.id.d_checkout_btn_google_pay).performClick();
        ShadowLooper.idleMainLooper();
        TextView error = checkout.getDialog().findViewById(R.id.f_common_msg_error);
        // Pressing the pay button leaves this checkout open with the pay error text, and the test
        // goes on with the same dialog.
        assertEquals(host.getString(R.string.d_topup_error_pay), error.getText().toString());
        // The account was spent elsewhere since the app last synced it.
        account("101").addProperty("balance", 300);
        // The server balance has just been lowered to 300 behind the locally synced one, and the
        // ticket count taken here shows nothing was added after the refused purchase.
        int tickets = server.state.list("tickets").size();

        checkout.getDialog().findViewById(R.id.d_checkout_btn_proceed).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The server's refusal shows as the network error text in the same error view, reached by
        // polling.
        TestSupport.waitFor(() -> host.getString(R.string.err_network).equals(error.getText().toString()));
        assertTrue("the checkout stays open", checkout.isAdded());
        assertEquals(300, account("101").get("balance").getAsLong());
        assertEquals(tickets, server.state.list("tickets").size());
    }

    @Test
    public void aFareWithNoEndDateIsListedAndChosenBesideATicketOfIt() throws Exception {
        // Seed ticket 401 is of the 10 trips fare.
        TestSupport.row(server, "fares", "301").remove("endDate");
        // With endDate removed from fare 301, the market must still list it, and choosing it
        // reaches the balance check and shows the not-enough-money warning.
        ScreenHost host = ScreenHost.showing(TicketsFragment.newInstance());
        FareMarketDialog market = openMarket(host);

        chooseFare(market, "10 trips");

        TextView warning = market.getDialog().findViewById(R.id.common_msg_warning);
        assertEquals(host.getString(R.string.err_not_enough_money), warning.getText().toString());
    }

    /**
     * Clicks the floating button only once it is visible. It then polls the market list for up to
     * 20 seconds, idling the looper in 100 ms steps and sleeping 10 ms so background loading can
     * deliver, until four fares are listed.
     */
    private FareMarketDialog openMarket(ScreenHost host) throws Exception {
        Fragment tickets = host.getChildFragmentManager().findFragmentById(ScreenHost.CONTAINER);
        View fab = tickets.requireView().findViewById(R.id.f_tickets_fab);
        TestSupport.waitFor(() -> fab.getVisibility() == View.VISIBLE);
        fab.performClick();
        ShadowLooper.idleMainLooper();
        FareMarketDialog market = (FareMarketDialog) find(tickets, FareMarketDialog.class);
        assertNotNull(market);
        ListView list = market.getDialog().findViewById(R.id.d_market_list);
        long end = System.currentTimeMillis() + 20_000;
        while (list.getAdapter().getCount() < 4 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertEquals("the four fares (the virtual card's too) are on sale", 4, list.getAdapter().getCount());
        return market;
    }

    /**
     * Builds each row view and clicks the container of the first row whose name matches, throwing
     * AssertionError if none does so that a wrong name fails the test.
     */
    private static void chooseFare(FareMarketDialog market, String name) {
        ListView list = market.getDialog().findViewById(R.id.d_market_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.item_fare_name)).getText().toString())) {
                row.findViewById(R.id.item_fare_container).performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no fare " + name);
    }

    /**
     * Returns the first child fragment of the given type, or null if there is none, which lets the
     * refusal test assert that no checkout was added.
     */
    private static Fragment find(Fragment parent, Class<?> type) {
        for (Fragment f : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        return null;
    }

    /**
     * Builds each row of the tickets list and compares its local-name text with the given text,
     * returning false if no row matches.
     */
    private static boolean listShows(ScreenHost host, String text) {
        Fragment tickets = host.getChildFragmentManager().findFragmentById(ScreenHost.CONTAINER);
        ListView list = tickets.requireView().findViewById(R.id.f_tickets_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text.equals(((TextView) row.findViewById(R.id.item_ticket_name_local)).getText().toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the accounts row with this id from the server state through TestSupport.row; the third
     * test writes a new balance into the returned object.
     */
    private JsonObject account(String id) {
        return TestSupport.row(server, "accounts", id);
    }
}
