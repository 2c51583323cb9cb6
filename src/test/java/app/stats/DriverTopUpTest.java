/*
 * Covers the driver wallet's top-up to a phone. setUp seeds a fresh StubServer, signs the test
 * user in, hosts WalletFragment inside DriverWalletTest's AccountsHost and waits for the 525.00
 * total, so each test starts from a loaded wallet. open() reaches TopUpDialogFragment through the
 * wallet's popup menu. Amount entry, confirmation and the error text come from DriverWalletTest's
 * shared static helpers. Results are read from the host's shown messages and from the server's
 * accounts and phoneTopups rows, whose amounts are kept in hundredths.
 */
package app.stats;

import static app.stats.DriverWalletTest.confirm;
import static app.stats.DriverWalletTest.enterAmount;
import static app.stats.DriverWalletTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.PopupMenu;
import android.widget.TextView;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.google.gson.JsonObject;
import com.saptco.android.afct.R;
import com.saptco.android.afct.ScreenHost;
import com.saptco.android.afct.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.concurrent.TimeUnit;

import stub.server.StubServer;

/**
 * The driver wallet's top-up to a phone (TopUpDialogFragment, the wallet menu's second item)
 * against the server stand-in: the first listed account (Main account, 25.00 of the wallet's
 * 525.00) pays.
 */
@RunWith(RobolectricTestRunner.class)
public class DriverTopUpTest {

    private StubServer server;
    private DriverWalletTest.AccountsHost host;
    private WalletFragment wallet;

    @Before
    public void setUp() throws Exception {
        // The server is kept so the tests can read the accounts and phoneTopups rows after each
        // action.
        server = TestSupport.freshServer();
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
        App.setAccessToken(server.state.issueTokens(TestSupport.USER)[0]);
        host = new DriverWalletTest.AccountsHost();
        ScreenHost.showing(host);
        wallet = WalletFragment.newInstance();
        // commitNow adds the wallet synchronously, so requireView works right after.
        host.getChildFragmentManager().beginTransaction().add(ScreenHost.CONTAINER, wallet).commitNow();
        // Runs main-looper work posted up to 400 ms ahead before the balance is awaited.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        TextView balance = wallet.requireView().findViewById(R.id.text_balance);
        TestSupport.waitFor(() -> balance.getText().toString().startsWith("525.00"));
    }

    @Test
    public void theWalletTopsUpThePhoneFromTheAccount() throws Exception {
        TopUpDialogFragment dialog = open();
        enterAmount(dialog, "10");
        confirm(dialog);
        TestSupport.waitFor(() -> host.shown.contains("The top-up was sent"));
        // Account 101 held 25.00 = 2500 hundredths; entering "10" sends 1000, leaving 2500 − 1000
        // = 1500.
        assertEquals(1500, account("101").get("balance").getAsLong());
        JsonObject topup = server.state.list("phoneTopups").get(0).getAsJsonObject();
        // The msisdn is the login AccountsHost's AccountStore reports, that is TestSupport.USER.
        assertEquals(TestSupport.USER, topup.get("msisdn").getAsString());
        assertEquals(1000, topup.get("amount").getAsLong());
    }

    @Test
    public void tooMuchIsRefused() throws Exception {
        TopUpDialogFragment dialog = open();
        // Above the wallet's total: refused before anything is sent.
        enterAmount(dialog, "600");
        assertEquals("The amount is greater than the balance", message(dialog));

        // Within the total but above the paying account's 25.00: the server refuses, nothing moves,
        // and confirm can be pressed again.
        enterAmount(dialog, "30");
        confirm(dialog);
        // 30.00 = 3000 hundredths passes the 525.00 wallet check but exceeds account 101's 2500,
        // so the refusal comes back from the server.
        TestSupport.waitFor(() -> message(dialog).contains("Insufficient funds"));
        assertEquals(2500, account("101").get("balance").getAsLong());
        assertEquals(0, server.state.list("phoneTopups").size());
        // After the server's refusal the next button is enabled again, so the user can retry with
        // a new amount.
        assertTrue(dialog.requireView().findViewById(R.id.btn_next).isEnabled());
    }

    private TopUpDialogFragment open() {
        wallet.requireView().findViewById(R.id.btn_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // findItem takes the menu item id, here 2. The shadow's listener is called directly in
        // place of a tap on the popup.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(2));
        ShadowLooper.idleMainLooper();
        // The dialog is looked up by the tag it is shown under, its class's canonical name.
        return (TopUpDialogFragment) wallet.getChildFragmentManager()
                .findFragmentByTag(TopUpDialogFragment.class.getCanonicalName());
    }

    private JsonObject account(String id) {
        return TestSupport.row(server, "accounts", id);
    }
}
