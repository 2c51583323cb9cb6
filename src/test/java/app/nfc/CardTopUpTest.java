package app.nfc;

import static com.saptco.android.afct.MainScreens.screen;
import static com.saptco.android.afct.MainScreens.idle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garratro.billet.clientv2.ActivityMain;
import com.garratro.billet.clientv2.MainFragment;
import com.garratro.billet.clientv2.control.navigation.ItemType;
import com.garratro.billet.commonlib.InputDialogFragment;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.google.gson.JsonObject;
import com.saptco.android.afct.R;
import com.saptco.android.afct.TestSupport;
import com.saptco.android.afct.MainScreens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import app.dashboard.TopUpCardDialog;
import app.dashboard.VictoriaWebDialog;
import app.dialogs.TagsFragment;
import prefs.Prefs;
import stub.server.StubServer;

/**
 * Top-ups on the main screen: a card top-up paid from the user's account (TopUpHelper.startCardTopUp) moves the
 * money on the server or is refused, from every screen that offers it; an online (checkout) top-up is confirmed by the server when the checkout returns
 * through its deep link, and the server's answer is reported.
 */
@RunWith(RobolectricTestRunner.class)
public class CardTopUpTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.freshServer();
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
    }

    @Test
    public void cardTopUpFromTheAccountMovesTheMoneyTooMuchIsRefusedAndEveryScreenRoutesTheChosenPayment() throws Exception {
        ActivityMain activity = MainScreens.signedIn(server).get();
        MainFragment main = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainFragment) {
                main = (MainFragment) f;
            }
        }
        assertNotNull(main);
        main.navigateToItem(ItemType.CARDS_ALL, false);
        idle();
        TagsFragment cards = (TagsFragment) screen(main);

        // The top-up dialog of the transport card (seed: card 201 on account 101) stores the card and hands on the
        // amount the user typed (type 5: paid from the account).
        Prefs.putLong("s1", 201);
        cards.onValueConfirmed(5, 300.0);
        TextView bottom = activity.findViewById(R.id.bottom_message_bar);
        TestSupport.waitFor(() -> activity.getString(R.string.msg_stt_topup_success).equals(bottom.getText().toString()));
        // 300.00 typed is 30000 in the minor units the server counts.
        assertEquals(2500 + 30000, account("101").get("balance").getAsLong());
        assertEquals(50000 - 30000, account("102").get("balance").getAsLong());

        // More than the paying account holds: the server's refusal is shown and no money moves.
        cards.onValueConfirmed(5, 10_000_000.0);
        TextView top = activity.findViewById(R.id.top_message_bar);
        TestSupport.waitFor(() -> top.getText().toString().contains("Insufficient funds"));
        assertEquals(2500 + 30000, account("101").get("balance").getAsLong());
        assertEquals(50000 - 30000, account("102").get("balance").getAsLong());

        // Every screen with a top-up routes the amount dialog's codes as the cards screen does: 5 pays from the
        // account, 2 opens the Victoria page.
        long balance = 2500 + 30000;
        for (ItemType item : new ItemType[] {ItemType.CARDS_LIST, ItemType.TILES, ItemType.SHOW_QR, ItemType.SHOW_NFC}) {
            main.navigateToItem(item, false);
            idle();
            Fragment shown = screen(main);
            ((InputDialogFragment.InputListener) shown).onValueConfirmed(5, 10.0);
            long expected = balance += 1000;
            TestSupport.waitFor(() -> account("101").get("balance").getAsLong() == expected);
            ((InputDialogFragment.InputListener) shown).onValueConfirmed(2, 10.0);
            TestSupport.waitFor(() -> shown.getChildFragmentManager().findFragmentByTag(VictoriaWebDialog.class.getSimpleName()) != null);
        }

        // Top-up mode 2: the wallet's top-up button opens the card form on the wallet screen.
        Field mode = TopUpHelper.class.getDeclaredField("cachedMode");
        mode.setAccessible(true);
        mode.set(null, 2);
        try {
            main.navigateToItem(ItemType.WALLET, false);
            idle();
            Fragment wallet = screen(main);
            wallet.requireView().findViewById(R.id.f_wallet_btn_topup).performClick();
            idle();
            Fragment form = wallet.getChildFragmentManager().findFragmentByTag(TopUpCardDialog.class.getSimpleName());
            assertTrue(String.valueOf(form), form instanceof TopUpCardDialog && form.getView() != null);
        } finally {
            mode.set(null, null);
        }
    }

    @Test
    public void theCheckoutsReturnLinkHasTheServerConfirmTheOrderAndItsAnswerIsReported() throws Exception {
        ActivityController<ActivityMain> controller = MainScreens.signedIn(server);
        ActivityMain activity = controller.get();
        MainFragment main = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainFragment) {
                main = (MainFragment) f;
            }
        }
        assertNotNull(main);
        main.navigateToItem(ItemType.WALLET, false);
        idle();
        ((app.payment.WalletFragment) screen(main)).onKhalesOpened(50, "MADA", 0);
        TestSupport.waitFor(() -> !Prefs.getString("s0").isEmpty());

        // The checkout (the provider's screen) goes back to the app through the return address TopUpHelper gave;
        // the app asks the server to confirm the order, and the stand-in's checkout was never paid.
        controller.pause();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.saptco.android.afct.hyperpay.scheme://result")));
        controller.resume();
        TextView top = activity.findViewById(R.id.top_message_bar);
        String prefix = activity.getString(R.string.err_topup_confirm_error, "");
        TestSupport.waitFor(() -> top.getText().toString().startsWith(prefix));
        assertTrue(top.getText().toString(), top.getText().toString().contains("Payment cancelled"));
        assertEquals("", Prefs.getString("s0"));
    }

    private JsonObject account(String id) {
        return TestSupport.row(server, "accounts", id);
    }

}
