/*
 * Robolectric tests that drive the signed-in main activity through its pay screens and check both
 * the views and the stub server's recorded state. Each test starts from setUp, which swaps in a
 * fresh StubServer and selects the city before any activity is built. Each test then navigates the
 * main fragment to a screen, works its buttons and dialogs, and waits on asynchronous results with
 * TestSupport.waitFor and idle. The private helpers act as the user (picking a fare, confirming a
 * dialog) or read the server's lists: the newest QR token, the newest ride event and an account's
 * balance in hundredths.
 */
package com.garratro.billet.clientv2;

import static com.saptco.android.afct.MainScreens.mainFragment;
import static com.saptco.android.afct.MainScreens.screen;
import static com.saptco.android.afct.MainScreens.idle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garratro.billet.clientv2.control.navigation.ItemType;
import com.garratro.billet.commonlib.AlertDialogFragment;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.LabeledSpinner;
import com.garratro.billet.commonlib.data.dto.MenuTile;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.saptco.android.afct.R;
import com.saptco.android.afct.TestSupport;
import com.saptco.android.afct.MainScreens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import app.dashboard.EventQrDialog;
import app.payment.PayCodeDialog;
import app.payment.PayQrDialog;
import app.payment.TagsListFragment;
import com.garratro.billet.clientv2.tiles.MenuTileList;
import prefs.Prefs;
import stub.server.StubServer;
import trips.EventDetailsDialog;

/**
 * The pay screens reached from the main screen's menu: the payment QR and NFC pay, paying a
 * validator's ride by its scanned QR or a typed code, the wallet, and the Lipa (M-Pesa) payment and
 * wallet.
 */
@RunWith(RobolectricTestRunner.class)
public class PayScreensTest {

    /**
     * Replaced before every test, so no test sees tokens, events or balances left by another.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // The server and city are set here because every test builds its signed-in activity only
        // afterwards.
        server = TestSupport.freshServer();
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
    }

    @Test
    public void showQrDrawsTheCardsTokenAndNfcPayOffersAFreshTokenToATap() throws Exception {
        // The splash's NFC probe found card emulation (HCE) on this device; the shipped settings allow NFC pay.
        Prefs.putInt("s7", 2);
        ActivityMain activity = MainScreens.signedIn(server).get();
        MainFragment main = mainFragment(activity);

        main.navigateToItem(ItemType.SHOW_QR, false);
        idle();
        Fragment qrScreen = screen(main);
        assertTrue(String.valueOf(qrScreen), qrScreen instanceof app.payment.ShowQrFragment);
        ImageView qr = qrScreen.requireView().findViewById(R.id.c_qr_image);
        // The QR image is set only once the token has arrived, so the drawable is polled for
        // rather than read at once.
        TestSupport.waitFor(() -> qr.getDrawable() != null);
        // The bitmap is decoded back to text with ZXing and compared to the newest token the
        // server issued, which proves the screen encodes the latest token and not an earlier one.
        assertEquals(lastToken(), decode(((BitmapDrawable) qr.getDrawable()).getBitmap()));
        TextView balance = qrScreen.requireView().findViewById(R.id.f_wallet_balance_value);
        // The total shown here is the sum of the stub's seeded accounts; the wallet test below
        // uses the same 525.00.
        assertEquals("525.00", balance.getText().toString());
        // The QR size slider stays hidden until the third long press on the balance.
        View slider = qrScreen.requireView().findViewById(R.id.c_qr_btn_bat_scale);
        balance.performLongClick();
        balance.performLongClick();
        // After two presses the slider must still be hidden, which pins the threshold at exactly
        // three rather than "at least one".
        assertEquals(View.GONE, slider.getVisibility());
        balance.performLongClick();
        assertEquals(View.VISIBLE, slider.getVisibility());

        main.navigateToItem(ItemType.SHOW_NFC, false);
        idle();
        Fragment nfcScreen = screen(main);
        assertTrue(String.valueOf(nfcScreen), nfcScreen instanceof app.payment.TicketsFragment);
        // A fresh token is fetched for the card and offered to the next tap.
        TestSupport.waitFor(() -> server.state.list("qrTokens").size() == 2);
        // Idled so the views reflect the token response before they are checked.
        idle();
        assertEquals(View.VISIBLE, nfcScreen.requireView().findViewById(R.id.c_nfc_logo).getVisibility());
        assertEquals(activity.getString(R.string.nfc_msg_apply_phone),
                ((TextView) nfcScreen.requireView().findViewById(R.id.c_nfc_error)).getText().toString());
    }

    @Test
    public void aScannedValidatorsRideIsPaidInItsDialogAndTheRideIsBought() throws Exception {
        ActivityMain activity = MainScreens.signedIn(server).get();
        MainFragment main = mainFragment(activity);
        main.navigateToItem(ItemType.CARDS_LIST, false);
        idle();
        TagsListFragment cards = (TagsListFragment) screen(main);

        // The scan dialog hands the validator's code (validator BUS-0042 sells fare 303) to the screen.
        cards.onQrScanned("BUS-0042;303", 24.71, 46.67);
        // The dialog is added to the cards screen's child manager under its simple class name;
        // idle afterwards lets its view be created before it is read.
        TestSupport.waitFor(() -> cards.getChildFragmentManager().findFragmentByTag(PayQrDialog.class.getSimpleName()) != null);
        idle();
        PayQrDialog dialog = (PayQrDialog) cards.getChildFragmentManager().findFragmentByTag(PayQrDialog.class.getSimpleName());
        LabeledSpinner<?> fare = dialog.requireView().findViewById(R.id.d_pay_code_fare);
        // With this code the fare spinner must open on the fare the validator sells, without any
        // user choice.
        assertEquals("Single ride", ((com.garratro.billet.commonlib.data.dto.Fare) fare.getItem()).getName());

        dialog.requireView().findViewById(R.id.d_pay_code_pay).performClick();
        // Paying first raises a confirmation dialog, and confirm() presses its positive button.
        confirm();
        // The event QR dialog appears only after the purchase succeeds, so the balance and event
        // checks below run after the server has answered.
        TestSupport.waitFor(() -> cards.getChildFragmentManager().findFragmentByTag(EventQrDialog.class.getSimpleName()) != null);

        // Balances are stored in hundredths: 2500 (25.00) less the 2.50 fare (250) leaves 2250.
        assertEquals("2.50 SAR debited", 2250, balance("101"));
        // The newest event is the ride just bought: an authorization recorded against the scanned
        // validator's device number.
        JsonObject ride = lastEvent();
        assertEquals("AUTHORIZATION", ride.get("action").getAsString());
        assertEquals("BUS-0042", ride.get("deviceNumber").getAsString());
    }

    @Test
    public void aTypedCodeIsPaidFromTheTileAndTooLittleMoneyGivesTheCodesMessageAndTheLastTripTileShowsTheRide() throws Exception {
        // The test relies on the two tiles being added before the activity is built and in this
        // order, because the grid is clicked by position: child 0 is pay-by-code and child 1 is
        // the last trip.
        MenuTileList tiles = new MenuTileList();
        MenuTile byCode = new MenuTile();
        byCode.actionType = MenuTile.MenuTileAction.PAY_BY_CODE.name();
        byCode.description = "Pay by code";
        tiles.addTile(byCode);
        MenuTile lastTrip = new MenuTile();
        lastTrip.actionType = MenuTile.MenuTileAction.SHOW_LAST_TRIP.name();
        lastTrip.description = "Last trip";
        tiles.addTile(lastTrip);
        ActivityMain activity = MainScreens.signedIn(server).get();
        MainFragment main = mainFragment(activity);
        Fragment home = screen(main);
        RecyclerView grid = home.requireView().findViewById(R.id.f_tiles_recycler_view);
        grid.getChildAt(0).performClick();
        idle();
        PayCodeDialog dialog = (PayCodeDialog) home.getChildFragmentManager().findFragmentByTag(PayCodeDialog.class.getSimpleName());
        assertNotNull(dialog);

        CommonText code = dialog.requireView().findViewById(R.id.d_pay_code_code);
        View pay = dialog.requireView().findViewById(R.id.d_pay_code_pay);
        TextView error = dialog.requireView().findViewById(R.id.common_msg_error);
        // A code no validator has is refused with the code's message.
        code.setText("BUS-9999");
        pay.performClick();
        // The expected text is the resource formatted with the code as its argument, trailing
        // space included, and it is compared exactly.
        TestSupport.waitFor(() -> activity.getString(R.string.err_transport_code_not_found, "BUS-9999 ").equals(error.getText().toString()));

        code.setText("BUS-0042");
        pay.performClick();
        LabeledSpinner<?> fares = dialog.requireView().findViewById(R.id.d_pay_code_fare);
        LabeledSpinner<?> cards = dialog.requireView().findViewById(R.id.d_pay_code_tag);
        // A known code makes the dialog load the validator's fares; the wait holds until the
        // spinner has both an index and an item.
        TestSupport.waitFor(() -> fares.getItemIndex() >= 0 && fares.getItem() != null);

        // The ten-trip fare (50.00) is dearer than the card's account (25.00): the server refuses it.
        select(fares, "10 trips");
        pay.performClick();
        confirm();
        // The refusal shows the generic server error, not a message about the amount.
        TestSupport.waitFor(() -> activity.getString(R.string.err_server_neutral).equals(error.getText().toString()));
        // A refused payment leaves the account at 2500.
        assertEquals("nothing is debited", 2500, balance("101"));

        select(fares, "Single ride");
        assertEquals("Transport card", ((com.garratro.billet.commonlib.data.dto.NfcTag) cards.getItem()).getName());
        pay.performClick();
        confirm();
        // A successful payment closes the dialog, so the debit is checked only after that.
        TestSupport.waitFor(() -> !dialog.isAdded());
        assertEquals(2250, balance("101"));
        assertEquals("BUS-0042", lastEvent().get("deviceNumber").getAsString());
        TextView notice = activity.findViewById(R.id.bottom_message_bar);
        // Only the prefix is compared because the rest of the notice is not fixed by this test.
        TestSupport.waitFor(() -> notice.getText().toString().startsWith("Paid 2.50"));

        // The last-trip tile opens the ride just paid, at the fare's price.
        grid.getChildAt(1).performClick();
        // The last-trip tile opens its details dialog in the home screen's child manager; it is
        // looked up only after it has been added.
        TestSupport.waitFor(() -> home.getChildFragmentManager().findFragmentByTag(EventDetailsDialog.class.getSimpleName()) != null);
        idle();
        android.app.Dialog details = ((EventDetailsDialog) home.getChildFragmentManager()
                .findFragmentByTag(EventDetailsDialog.class.getSimpleName())).getDialog();
        assertEquals("Single ride", ((TextView) details.findViewById(R.id.item_trip_data_fare)).getText().toString());
        // The amount is the 2.50 just paid: the 250 hundredths debited from account 101.
        assertEquals("2.50", ((TextView) details.findViewById(R.id.item_trip_data_amount)).getText().toString());
    }

    @Test
    public void theWalletShowsTheSumOfTheAccountsAndLeadsToTheTransactionsAndTheCards() throws Exception {
        ActivityMain activity = MainScreens.signedIn(server).get();
        MainFragment main = mainFragment(activity);
        // A substring check on the menu setting; the Lipa test below splits the same setting on
        // commas and matches whole entries.
        assertTrue(SettingsManager.getInstance().getMenuContent().contains("WALLET"));
        main.navigateToItem(ItemType.WALLET, false);
        idle();
        app.payment.WalletFragment wallet = (app.payment.WalletFragment) screen(main);
        TextView balance = wallet.requireView().findViewById(R.id.f_wallet_balance_value);
        // Polled because the balance is loaded asynchronously after the screen opens.
        TestSupport.waitFor(() -> "525.00".equals(balance.getText().toString()));

        // A top-up elsewhere shows after a reload.
        server.state.list("accounts").get(0).getAsJsonObject().addProperty("balance", 7500);
        wallet.requireView().findViewById(R.id.f_wallet_btn_balance_reload).performClick();
        // The new total appears only after the reload button fetches the accounts again.
        TestSupport.waitFor(() -> "575.00".equals(balance.getText().toString()));

        // TOP UP opens the shipped top-up mode's dialog: the first account is topped up by Moja card, which answers unpaid.
        wallet.requireView().findViewById(R.id.f_wallet_btn_topup).performClick();
        idle();
        topup.TopupDialog topUp = (topup.TopupDialog) wallet.getChildFragmentManager().findFragmentByTag(topup.TopupDialog.class.getSimpleName());
        ((CommonText) topUp.requireView().findViewById(R.id.d_account_topup_amount)).setText("20");
        topUp.requireView().findViewById(R.id.d_account_topup_btn_pay).performClick();
        TextView refused = topUp.requireView().findViewById(R.id.common_msg_error);
        // The top-up is refused by the stub, and the dialog shows that in its own error line.
        TestSupport.waitFor(() -> refused.getText().toString().contains("Payment not completed"));
        // Dismissed so the dialog is closed before the wallet's other buttons are used.
        topUp.dismiss();

        wallet.requireView().findViewById(R.id.f_wallet_btn_transactions).performClick();
        idle();
        // Transactions replaces the wallet with the trips screen.
        assertTrue(String.valueOf(screen(main)), screen(main) instanceof app.dashboard.TripsFragment);
        // The wallet is opened again because the transactions button left it.
        main.navigateToItem(ItemType.WALLET, false);
        idle();
        screen(main).requireView().findViewById(R.id.f_wallet_btn_add_card).performClick();
        idle();
        // The add-card button leads to the cards list.
        assertTrue(String.valueOf(screen(main)), screen(main) instanceof TagsListFragment);
    }

    @Test
    public void lipaPaymentFromTheAccountIsDebitedThroughMpesaIsReportedUnpaidAndTheLipaWalletsTopUpToo() throws Exception {
        ActivityMain activity = MainScreens.signedIn(server).get();
        MainFragment main = mainFragment(activity);
        // The shipped market settings list the Lipa screens in the menu.
        assertTrue(Arrays.asList(SettingsManager.getInstance().getMenuContent().split(",")).contains(ItemType.LIPA_MAIN.name()));
        main.navigateToItem(ItemType.LIPA_MAIN, false);
        idle();
        app.events.ui.LipaPaymentFragment lipa = (app.events.ui.LipaPaymentFragment) screen(main);
        ((EditText) lipa.requireView().findViewById(R.id.f_lipa_main_pay_code)).setText("0042");
        // 600 is more than the card's account holds, so the payment goes to M-Pesa.
        ((EditText) lipa.requireView().findViewById(R.id.f_lipa_main_amount)).setText("600");
        lipa.requireView().findViewById(R.id.f_lipa_main_btn_pay).performClick();
        // The Lipa screens tag their dialogs with the canonical class name, unlike the simple
        // names used by the screens above.
        TestSupport.waitFor(() -> lipa.getChildFragmentManager().findFragmentByTag(AlertDialogFragment.class.getCanonicalName()) != null);
        AlertDialogFragment prompt = (AlertDialogFragment) lipa.getChildFragmentManager()
                .findFragmentByTag(AlertDialogFragment.class.getCanonicalName());
        idle();
        String text = ((TextView) prompt.requireView().findViewById(com.garratro.billet.commonlib.ViewIds.messageId)).getText().toString();
        // The code typed as 0042 is expected in the prompt as 42, without its leading zeros.
        assertTrue(text, text.contains("for transport code 42"));

        prompt.requireView().findViewById(com.garratro.billet.commonlib.ViewIds.okButtonId).performClick();
        TextView errorBar = activity.findViewById(R.id.top_message_bar);
        String unpaid = activity.getString(com.garratro.billet.commonlib.ResourceIds2.general_error_d, "M-Pesa payment not completed (402)");
        // The expected bar text is the general error resource wrapped around the stub's refusal
        // message, and it is compared exactly.
        TestSupport.waitFor(() -> unpaid.equals(errorBar.getText().toString()));
        // The payment was sent elsewhere, so account 101 keeps its 2500.
        assertEquals(2500, balance("101"));

        // 10 is within the account of the virtual card (Savings, 500.00): paid from it, which is debited.
        Thread.sleep(2100); // the pay button takes one tap in two seconds
        ((EditText) lipa.requireView().findViewById(R.id.f_lipa_main_pay_code)).setText("0042");
        ((EditText) lipa.requireView().findViewById(R.id.f_lipa_main_amount)).setText("10");
        lipa.requireView().findViewById(R.id.f_lipa_main_btn_pay).performClick();
        // An amount within the account opens the payment dialog instead of the confirmation
        // prompt.
        TestSupport.waitFor(() -> lipa.getChildFragmentManager().findFragmentByTag(app.events.ui.PaymentDialogFragment.class.getCanonicalName()) != null);
        idle();
        lipa.getChildFragmentManager().findFragmentByTag(app.events.ui.PaymentDialogFragment.class.getCanonicalName())
                .requireView().findViewById(R.id.btn_pay).performClick();
        // The first prompt may still be found under the same tag, so the wait needs a different
        // fragment instance and not merely any one.
        TestSupport.waitFor(() -> lipa.getChildFragmentManager().findFragmentByTag(AlertDialogFragment.class.getCanonicalName()) != null
                && lipa.getChildFragmentManager().findFragmentByTag(AlertDialogFragment.class.getCanonicalName()) != prompt);
        // The server has answered: the account is debited and the payment recorded.
        assertEquals(49000, balance("102"));
        assertEquals("PAYMENT", lastEvent().get("action").getAsString());
        // The recorded payment carries the same 1000 hundredths that were debited.
        assertEquals(1000, lastEvent().get("amount").getAsLong());

        main.navigateToItem(ItemType.LIPA_WALLET, false);
        idle();
        app.events.ui.WalletFragment wallet = (app.events.ui.WalletFragment) screen(main);
        TextView balance = wallet.requireView().findViewById(R.id.f_lipa_wallet_balance_value);
        // Polled because the Lipa wallet loads its balance after opening.
        TestSupport.waitFor(() -> balance.getText().toString().contains("525"));
        // Cleared because the same refusal text is already on the bar; without this, the wait at
        // the end would pass on the old message.
        errorBar.setText("");
        // The amount dialog hands 100 on; the commission is asked and shown for confirmation.
        wallet.onValueConfirmed(3, 100);
        // The top-up asks the server for the commission before showing its confirmation, so the
        // dialog appears asynchronously.
        TestSupport.waitFor(() -> wallet.getChildFragmentManager().findFragmentByTag(AlertDialogFragment.class.getCanonicalName()) != null);
        idle();
        AlertDialogFragment topUp = (AlertDialogFragment) wallet.getChildFragmentManager()
                .findFragmentByTag(AlertDialogFragment.class.getCanonicalName());
        String topUpText = ((TextView) topUp.requireView().findViewById(com.garratro.billet.commonlib.ViewIds.messageId)).getText().toString();
        assertTrue(topUpText, topUpText.contains("Commission"));
        topUp.requireView().findViewById(com.garratro.billet.commonlib.ViewIds.okButtonId).performClick();
        // The top-up goes through M-Pesa too and is refused with the same unpaid message.
        TestSupport.waitFor(() -> unpaid.equals(errorBar.getText().toString()));
    }

    /** The user picks the fare from the spinner's list. */
    private static void select(LabeledSpinner<?> fares, String name) throws Exception {
        // Scans the inner Spinner's positions, compares each Fare's name, selects the first match
        // and idles so the selection's listeners run before returning.
        android.widget.Spinner list = spinnerIn(fares);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (name.equals(((com.garratro.billet.commonlib.data.dto.Fare) item).getName())) {
                list.setSelection(i);
                idle();
                return;
            }
        }
        // Fails the test with the name that is absent from the list.
        throw new AssertionError("no fare " + name);
    }

    /**
     * Searches the view tree depth-first and returns the first Spinner found, or null if the tree
     * has none.
     */
    private static android.widget.Spinner spinnerIn(android.view.ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof android.widget.Spinner) {
                return (android.widget.Spinner) child;
            }
            // A child group that holds a spinner is searched once to find it and then again to
            // return it.
            if (child instanceof android.view.ViewGroup && spinnerIn((android.view.ViewGroup) child) != null) {
                return spinnerIn((android.view.ViewGroup) child);
            }
        }
        return null;
    }

    /** The user confirms the payment in the confirmation dialog. */
    private static void confirm() throws Exception {
        // Idled first so a dialog raised by the previous click is already showing.
        idle();
        AlertDialog confirm = null;
        // The loop keeps overwriting its pick, so the last open AlertDialog in the shown order is
        // the one confirmed.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof AlertDialog && shown.isShowing()) {
                confirm = (AlertDialog) shown;
            }
        }
        assertNotNull(confirm);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idled so the work started by the confirmation runs before the caller's next check.
        idle();
    }

    /**
     * Returns the token of the newest entry in the server's qrTokens list; an empty list throws
     * rather than returning null.
     */
    private String lastToken() {
        com.google.gson.JsonArray tokens = server.state.list("qrTokens");
        return tokens.get(tokens.size() - 1).getAsJsonObject().get("token").getAsString();
    }

    /**
     * Returns the newest recorded event from the server's uevents list; it is read after the
     * action under test has finished.
     */
    private JsonObject lastEvent() {
        com.google.gson.JsonArray events = server.state.list("uevents");
        return events.get(events.size() - 1).getAsJsonObject();
    }

    /**
     * Returns the account's balance in hundredths by matching its id as a string, and fails the
     * test if no account has that id.
     */
    private long balance(String account) {
        for (JsonElement e : server.state.list("accounts")) {
            if (account.equals(e.getAsJsonObject().get("id").getAsString())) {
                return e.getAsJsonObject().get("balance").getAsLong();
            }
        }
        throw new AssertionError("no account " + account);
    }

    /**
     * Copies every ARGB pixel row by row (the stride equals the width), converts it to luminance
     * and binarizes it; QRCodeReader throws if it finds no code, which fails the test.
     */
    private static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }
}
