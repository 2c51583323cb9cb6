/*
 * Exercises the wallet top-up in two ways. The first is the card form dialog: its local checks on
 * card number, amount and the per-city limit, and the order it then sends. The second is the web
 * payment page started from the cards screen. Each test uses the test server with the test user's
 * token, and the user's cards are copied into the local store beforehand. TopUpCardDialog is shown
 * under a Host fragment that implements its listener, while the web flow runs inside the signed-in
 * main activity. Because the payment side answers unpaid or cancelled, the tests check the order's
 * status and that account balances do not move.
 */
package app.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garratro.billet.clientv2.ActivityMain;
import com.garratro.billet.clientv2.MainFragment;
import com.garratro.billet.clientv2.control.navigation.ItemType;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.HostActivity;
import com.garratro.billet.commonlib.control.CommonMaskedNumber;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.data.common.TagRaw;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.utils.Credentials;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.saptco.android.afct.MainScreens;
import com.saptco.android.afct.R;
import com.saptco.android.afct.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.accounts.AccountStore;
import app.dialogs.TagsFragment;
import prefs.Prefs;
import stub.server.StubServer;

/**
 * Top-up of the wallet by card form (TopUpCardDialog) and through the Victoria page (VictoriaWebDialog). The card
 * acquirer and the Victoria provider can't be had: their stand-ins answer unpaid/cancelled, so no money moves.
 */
@RunWith(RobolectricTestRunner.class)
public class TopUpTest {

    private StubServer server;

    /**
     * The unchecked cast below is on the Object element of the array that await returns.
     */
    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        server = TestSupport.freshServer();
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
        App.setAccessToken(server.state.issueTokens(TestSupport.USER)[0]);
        // The server's tags are fetched and stored locally as NfcTag entities, so the local store
        // holds the user's cards before any dialog opens.
        for (TagRaw raw : (List<TagRaw>) TestSupport.<List<TagRaw>>await(RetrofitClient.getInstance()::getTags)[0]) {
            App.getBoxStore().boxFor(NfcTag.class).put(NfcTag.fromRaw(raw));
        }
    }

    @After
    public void tearDown() {
        // The city is put back after each test because one test switches to Jeddah, and the shared
        // setting would otherwise carry over.
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
    }

    @Test
    public void cardFormRefusesABadCardNumberThenSendsTheTopUpAndTheUnpaidAnswerLeavesTheBalance() throws Exception {
        Host host = Host.show();
        TopUpCardDialog dialog = TopUpCardDialog.newInstance();
        dialog.show(host.getChildFragmentManager(), "topup");
        ShadowLooper.idleMainLooper();
        View d = dialog.requireView();
        ((CommonText) d.findViewById(R.id.d_topup_stt_amount)).setText("100");
        ((CommonMaskedNumber) d.findViewById(R.id.d_topup_stt_pan)).setNumber("4111111111111112");
        ((CommonMaskedNumber) d.findViewById(R.id.d_topup_stt_expiry)).setNumber("1228");
        ((CommonMaskedNumber) d.findViewById(R.id.d_topup_stt_cvc)).setNumber("123");
        ((CommonText) d.findViewById(R.id.d_topup_stt_holder)).setText("SARA ALI");
        // This number differs from the one accepted later only in its last digit. The form rejects
        // it at once, since the assert follows without idling, and no order is made.
        d.findViewById(R.id.d_topup_stt_btn_pay).performClick();
        MessageBar error = d.findViewById(R.id.common_msg_error);
        assertEquals(dialog.getString(R.string.ac_addcard_err_pan), error.getText().toString());
        assertEquals(0, server.state.list("orders").size());

        ((CommonMaskedNumber) d.findViewById(R.id.d_topup_stt_pan)).setNumber("4111111111111111");
        // With a valid number the order is sent, and the dialog then shows the payment side's
        // refusal.
        d.findViewById(R.id.d_topup_stt_btn_pay).performClick();
        // The acquirer's stand-in refuses the unpaid payment: the dialog says so, no success is reported.
        TestSupport.waitFor(() -> error.getText().toString().contains("Payment not completed"));
        // onTopUpSucceeded never ran.
        assertFalse(host.succeeded);
        JsonObject order = server.state.list("orders").get(0).getAsJsonObject();
        // The entered 100 is stored in the order as "10000", which is 100 x 100.
        assertEquals("10000", order.get("amount").getAsString());
        assertEquals("UNPAID", order.get("status").getAsString());
        // Neither account moves: 101 stays at 2500 and 102 at 50000.
        assertEquals(2500, balance("101"));
        assertEquals(50000, balance("102"));
    }

    @Test
    public void aZeroAmountIsRefusedAndACardValidPast2030IsSent() throws Exception {
        Host host = Host.show();
        TopUpCardDialog dialog = TopUpCardDialog.newInstance();
        dialog.show(host.getChildFragmentManager(), "topup");
        ShadowLooper.idleMainLooper();
        View d = dialog.requireView();
        ((CommonText) d.findViewById(R.id.d_topup_stt_amount)).setText("0");
        ((CommonMaskedNumber) d.findViewById(R.id.d_topup_stt_pan)).setNumber("4111111111111111");
        ((CommonMaskedNumber) d.findViewById(R.id.d_topup_stt_expiry)).setNumber("0132");
        ((CommonMaskedNumber) d.findViewById(R.id.d_topup_stt_cvc)).setNumber("123");
        ((CommonText) d.findViewById(R.id.d_topup_stt_holder)).setText("SARA ALI");
        // The other fields are valid, so the amount of 0 is the check that fails: the sum error is
        // shown and no order is made.
        d.findViewById(R.id.d_topup_stt_btn_pay).performClick();
        MessageBar error = d.findViewById(R.id.common_msg_error);
        assertEquals(dialog.getString(R.string.ac_addcard_err_sum), error.getText().toString());
        assertEquals(0, server.state.list("orders").size());

        ((CommonText) d.findViewById(R.id.d_topup_stt_amount)).setText("100");
        // Changing only the amount lets the same form through, so the expiry 0132 is accepted.
        d.findViewById(R.id.d_topup_stt_btn_pay).performClick();
        // One order appears, which shows that the form was sent.
        TestSupport.waitFor(() -> server.state.list("orders").size() == 1);
    }

    @Test
    public void anAmountOverTheCityLimitIsRefusedAndTappingTheMessagePutsTheLimit() throws Exception {
        // Jeddah is selected before the dialog opens so that its limit applies, and tearDown
        // restores Riyadh.
        SettingsManager.getInstance().selectCity("SA", "Jeddah");
        Host host = Host.show();
        TopUpCardDialog dialog = TopUpCardDialog.newInstance();
        dialog.show(host.getChildFragmentManager(), "topup");
        ShadowLooper.idleMainLooper();
        View d = dialog.requireView();
        CommonText amount = d.findViewById(R.id.d_topup_stt_amount);
        // Only the amount is filled in; the limit message still appears and no order is made.
        amount.setText("600");
        d.findViewById(R.id.d_topup_stt_btn_pay).performClick();
        MessageBar error = d.findViewById(R.id.common_msg_error);
        assertTrue(error.getText().toString(), error.getText().toString().contains("over the limit"));
        // Tapping the message replaces 600 with the limit, 500.
        error.performClick();
        assertEquals("500", amount.getText());
        assertEquals(0, server.state.list("orders").size());
    }

    @Test
    public void victoriaTopUpOfACardMakesTheOrderOfItsAccountAndThePageCancelledByTheProviderLeavesTheBalance() throws Exception {
        // signedIn builds the main activity with the server's user signed in.
        ActivityMain activity = MainScreens.signedIn(server).get();
        MainFragment main = MainScreens.mainFragment(activity);
        main.navigateToItem(ItemType.CARDS_ALL, false);
        // Idling lets the navigation to the all-cards screen finish before that screen is read.
        MainScreens.idle();
        TagsFragment cards = (TagsFragment) MainScreens.screen(main);
        // Top-up mode 0's dialog stores the card (seed: card 201 on account 101) and hands on the amount (code 2: Victoria).
        Prefs.putLong("s1", 201);
        // Code 2 selects the web payment page, and 50.0 is the amount. The page's dialog appears
        // asynchronously among the cards screen's child fragments.
        cards.onValueConfirmed(2, 50.0);
        TestSupport.waitFor(() -> cards.getChildFragmentManager().findFragmentByTag(VictoriaWebDialog.class.getSimpleName()) != null);
        MainScreens.idle();
        VictoriaWebDialog dialog = (VictoriaWebDialog) cards.getChildFragmentManager().findFragmentByTag(VictoriaWebDialog.class.getSimpleName());
        // The order is made for account 101, the account of card 201 that was stored just before.
        JsonObject order = server.state.list("orders").get(0).getAsJsonObject();
        assertEquals("101", order.get("account").getAsString());

        // What the WebView does: it posts the form to the provider's page, which goes on to the fail URL.
        String page = post(server.getUrl() + "/victoria/pay?order=" + order.get("ordernumber").getAsString(), "");
        // The match takes the text after "url=" up to the next double quote, which is the address
        // the page forwards to.
        Matcher target = Pattern.compile("url=([^\"]+)\"").matcher(page);
        // If no address is found, the page body becomes the failure message.
        assertTrue(page, target.find());
        WebView web = dialog.requireView().findViewById(R.id.d_webview_webview);
        // The address is passed to the dialog's WebViewClient as a main-frame GET redirect, and
        // the client must return true for it.
        assertTrue(Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(target.group(1))));
        TextView top = activity.findViewById(R.id.top_message_bar);
        // The text of err_check_3ds must reach the activity's top message bar, and the dialog must
        // be removed.
        TestSupport.waitFor(() -> top.getText().toString().contains(activity.getString(R.string.err_check_3ds)) && !dialog.isAdded());
        // order is the JsonObject read from server state earlier, so it shows CANCELLED only if
        // the server changed that same record.
        assertEquals("CANCELLED", order.get("status").getAsString());
        assertEquals(2500, balance("101"));
    }

    /**
     * Searches the accounts by id and throws AssertionError when none matches, so a missing
     * account is never read as 0.
     */
    private long balance(String accountId) {
        for (JsonElement e : server.state.list("accounts")) {
            if (accountId.equals(e.getAsJsonObject().get("id").getAsString())) {
                return e.getAsJsonObject().get("balance").getAsLong();
            }
        }
        throw new AssertionError("no account " + accountId);
    }

    /**
     * Posts a url-encoded form and returns the whole response body decoded as UTF-8. For an error
     * status, getInputStream throws and the test fails.
     */
    private static String post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The body is written and its stream closed before the response is read.
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(body);
        }
        return body.toString(StandardCharsets.UTF_8);
    }

    /**
     * Builds a minimal request that reports a main-frame GET redirect with no user gesture and no
     * headers.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** The wallet screen's part: it signs the user in and hears how the card-form top-up went. */
    public static class Host extends Fragment implements TopUpCardDialog.TopUpListener {
        /**
         * This flag is set only by onTopUpSucceeded, so false means no success was reported.
         */
        boolean succeeded;
        /**
         * The dialog reaches the stored credentials through getAccount.
         */
        AccountStore account;

        /**
         * Saves the test user's credentials before the fragment is attached, then commits
         * synchronously and drains the looper before returning the host.
         */
        static Host show() {
            HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
            Host host = new Host();
            host.account = new AccountStore(activity);
            host.account.saveCredentials(Credentials.of(TestSupport.USER, TestSupport.PASSWORD.getBytes(StandardCharsets.UTF_8)), null);
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host).commitNow();
            ShadowLooper.idleMainLooper();
            return host;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            return new FrameLayout(inflater.getContext());
        }

        public void onTopUpSucceeded() { succeeded = true; }
        public AccountStore getAccount() { return account; }
        public void onDialogDismissed() { }
    }
}
