/*
 * Drives three card flows under Robolectric against a fresh StubServer, reading its state lists
 * ("idtags", "orders", "accounts") directly to check the outcome. A rename goes through
 * CardEditDialog on a bare Host fragment. A bank card is added through NfcCardDialog: the test
 * waits for its WebViewDialog, fetches the issuer page over HTTP itself to learn where it leads,
 * and hands that URL to the web view's client as a redirect. A virtual card is bought from a menu
 * tile on the signed-in home screen. setUp gives each test its own server, a city and an access
 * token.
 */
package app.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garratro.billet.clientv2.ActivityMain;
import com.garratro.billet.clientv2.tiles.MenuTileList;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.HostActivity;
import com.garratro.billet.commonlib.control.CommonMaskedNumber;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.LabeledSpinner;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.data.common.TagRaw;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.MenuTile;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.saptco.android.afct.MainScreens;
import com.saptco.android.afct.R;
import com.saptco.android.afct.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.dialogs.AddVirtualCardDialog;
import stub.server.StubServer;

/** Transport card rename (CardEditDialog), a bank card added with 3-D Secure (NfcCardDialog, WebViewDialog) and a virtual card bought (AddVirtualCardDialog). */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.freshServer();
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
        // Element 0 of issueTokens is set as the app's access token, so RetrofitClient calls are
        // authorised without a sign-in through the screens.
        App.setAccessToken(server.state.issueTokens(TestSupport.USER)[0]);
    }

    @Test
    public void renamingACardSavesTheNewNameAndATakenNameIsRefused() throws Exception {
        // await hands back the callback's arguments as an array, and element 0 is the tag list.
        // Each tag is put in the local box because the dialog and the last assertion read it
        // there.
        Object[] loaded = TestSupport.<List<TagRaw>>await(RetrofitClient.getInstance()::getTags);
        NfcTag card = null;
        for (TagRaw raw : (List<TagRaw>) loaded[0]) {
            NfcTag tag = NfcTag.fromRaw(raw);
            App.getBoxStore().boxFor(NfcTag.class).put(tag);
            if ("Transport card".equals(tag.getName())) {
                card = tag;
            }
        }
        assertNotNull(card);

        Host host = Host.show();
        DialogFragment dialog = CardEditDialog.newInstance(card);
        dialog.show(host.getChildFragmentManager(), "edit");
        // Lets the show transaction and layout run so requireView has a view.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        View d = dialog.requireView();
        CommonText name = d.findViewById(R.id.d_editcard_name);
        assertEquals("Transport card", name.getText());

        // A name the dialog must refuse as taken: the duplicate-name message appears, and tag 201
        // on the server keeps its old name.
        name.setText("virtual CARD");
        d.findViewById(R.id.d_editcard_btn_save).performClick();
        MessageBar error = d.findViewById(R.id.common_msg_error);
        assertEquals(dialog.getString(R.string.err_saving_tag_duplicate_name), error.getText().toString());
        assertEquals("Transport card", serverTag("201").get("name").getAsString());

        name.setText("Daily bus");
        d.findViewById(R.id.d_editcard_btn_save).performClick();
        // The save completes asynchronously. After it, the listener, server row 201 and the local
        // box must all hold the new name.
        TestSupport.waitFor(() -> !host.saved.isEmpty());
        assertEquals("Daily bus", host.saved.get(0).getName());
        assertEquals("Daily bus", serverTag("201").get("name").getAsString());
        assertEquals("Daily bus", App.getBoxStore().boxFor(NfcTag.class).get(host.saved.get(0).getId()).getName());
    }

    @Test
    public void bankCardIsAddedAfterPassingThe3DSecurePage() throws Exception {
        Host host = Host.show();
        NfcCardDialog dialog = openIssuerPage(host);
        WebView webView = webView(dialog);

        // What the page does when the person types the code: the issuer sends it on to the return URL.
        String returnUrl = followPage("/3ds/acs/submit", "order=" + pendingCardOrder() + "&code=123456");
        assertTrue(returnUrl, returnUrl.startsWith(server.getUrl() + "/payment/success"));
        // A true result means the dialog's web client handled the return URL itself rather than
        // loading it, and that is what completes the card.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(returnUrl)));

        // Cards arrive through Host.onCardSelected once the card has been saved.
        TestSupport.waitFor(() -> !host.cards.isEmpty());
        assertTrue(host.cards.get(0).isBankCard());
        JsonObject stored = bankCard();
        assertNotNull(stored);
        // The server keeps a masked alias alongside the full number.
        assertEquals("4111 **** **** 1111", stored.get("alias").getAsString());
        assertEquals("4111111111111111", stored.get("key").getAsString());
    }

    @Test
    public void cancelledThe3DSecurePageAddsNoCardAndSaysSo() throws Exception {
        Host host = Host.show();
        NfcCardDialog dialog = openIssuerPage(host);
        WebView webView = webView(dialog);

        // With a null form the cancel link is fetched with a plain GET, the order number
        // travelling in the query.
        String failUrl = followPage("/3ds/acs/cancel?order=" + pendingCardOrder(), null);
        assertTrue(failUrl, failUrl.startsWith(server.getUrl() + "/payment/fail"));
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(failUrl)));
        // Lets the failure handling post its message before the message bar is read.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);

        MessageBar error = dialog.requireView().findViewById(R.id.common_msg_error);
        assertEquals(dialog.getString(R.string.err_3ds_check_fail_common), error.getText().toString());
        // A cancelled check leaves nothing on either side: no card reaches the host and no bank
        // card row exists on the server.
        assertTrue(host.cards.isEmpty());
        assertEquals(null, bankCard());
    }

    @Test
    public void aVirtualCardFromItsTileIsBoughtAtTheFaresPriceAndLinkedToTheAccount() throws Exception {
        MenuTile add = new MenuTile();
        add.actionType = MenuTile.MenuTileAction.ADD_VIRTUAL_CARD.name();
        add.description = "Virtual card";
        // The tile is added before the activity is created, so it is the home screen's first tile,
        // clicked below as child 0.
        new MenuTileList().addTile(add);
        ActivityMain activity = MainScreens.signedIn(server).get();
        Fragment home = MainScreens.screen(MainScreens.mainFragment(activity));
        ((RecyclerView) home.requireView().findViewById(R.id.f_tiles_recycler_view)).getChildAt(0).performClick();
        // The dialog is shown asynchronously in the home fragment's child manager under its
        // class's simple name.
        TestSupport.waitFor(() -> home.getChildFragmentManager().findFragmentByTag(AddVirtualCardDialog.class.getSimpleName()) != null);
        MainScreens.idle();
        AddVirtualCardDialog dialog = (AddVirtualCardDialog) home.getChildFragmentManager().findFragmentByTag(AddVirtualCardDialog.class.getSimpleName());
        View d = dialog.requireView();
        Account payer = ((LabeledSpinner<Account>) d.findViewById(R.id.d_add_vcard_pay_from)).getItem();
        Account linked = ((LabeledSpinner<Account>) d.findViewById(R.id.d_add_vcard_account)).getItem();
        // The payer's balance before buying, kept for the debit check at the end.
        long before = account(String.valueOf(payer.getId())).get("balance").getAsLong();
        // The fare row shows the fare's price (3 is SpinnerFare's id for the amount).
        assertEquals("15.00 SAR", ((android.widget.TextView) d.findViewById(R.id.d_add_vcard_vcard).findViewById(3)).getText().toString());
        ((CommonText) d.findViewById(R.id.d_add_vcard_name)).setText("Bus pass");
        d.findViewById(R.id.d_add_vcard_btn_buy).performClick();
        MainScreens.idle();
        // Buying first asks for confirmation; the latest dialog is that prompt, and its positive
        // button confirms.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The dialog leaving its host marks the purchase as finished.
        TestSupport.waitFor(() -> !dialog.isAdded());
        // The bought card is the newest row in "idtags".
        JsonObject card = server.state.list("idtags").get(server.state.list("idtags").size() - 1).getAsJsonObject();
        assertEquals("Bus pass", card.get("name").getAsString());
        assertEquals("virtual_card", card.get("type").getAsString());
        assertEquals(String.valueOf(linked.getId()), card.getAsJsonObject("account").get("id").getAsString());
        // Balances are kept in hundredths, so the 15.00 fare is a debit of 1500.
        assertEquals("the fare's 15.00 is debited", before - 1500, account(String.valueOf(payer.getId())).get("balance").getAsLong());
    }

    private JsonObject account(String id) {
        return TestSupport.row(server, "accounts", id);
    }

    /** Fills the bank-card form and saves: the check makes an order and the issuer's page opens in the web view. */
    private NfcCardDialog openIssuerPage(Host host) throws Exception {
        NfcCardDialog dialog = NfcCardDialog.newInstance("Travel Visa", false);
        dialog.show(host.getChildFragmentManager(), "card");
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        View d = dialog.requireView();
        ((CommonMaskedNumber) d.findViewById(R.id.f_card_form_pan)).setNumber("4111111111111111");
        ((CommonMaskedNumber) d.findViewById(R.id.f_card_form_expiry)).setNumber("1230");
        ((CommonMaskedNumber) d.findViewById(R.id.f_card_form_cvc)).setNumber("123");
        ((CommonText) d.findViewById(R.id.f_card_form_holder)).setText("OMAR NASSER");
        // Saving runs the card check, which makes a PENDING "card" order and opens WebViewDialog
        // in the dialog's child manager.
        d.findViewById(R.id.d_card_new_btn_save).performClick();
        TestSupport.waitFor(() -> dialog.getChildFragmentManager().findFragmentByTag(WebViewDialog.class.getSimpleName()) != null);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return dialog;
    }

    private static WebView webView(NfcCardDialog dialog) {
        // Assumes the page dialog is present, as openIssuerPage waited for it.
        WebViewDialog page = (WebViewDialog) dialog.getChildFragmentManager().findFragmentByTag(WebViewDialog.class.getSimpleName());
        return page.requireView().findViewById(R.id.d_webview_webview);
    }

    private JsonObject bankCard() {
        for (JsonElement e : server.state.list("idtags")) {
            // Returns the first row of type "bank_card", or null when there is none.
            if ("bank_card".equals(e.getAsJsonObject().get("type").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject serverTag(String id) {
        return TestSupport.row(server, "idtags", id);
    }

    private String pendingCardOrder() {
        for (JsonElement e : server.state.list("orders")) {
            JsonObject order = e.getAsJsonObject();
            // The first order of kind "card" still PENDING is the one the check made. Having none
            // fails the test with a plain message.
            if ("card".equals(order.get("kind").getAsString()) && "PENDING".equals(order.get("status").getAsString())) {
                return order.get("ordernumber").getAsString();
            }
        }
        throw new AssertionError("no 3-D Secure order");
    }

    /** Opens an issuer page link (form is posted when given) and returns the URL the page then goes on to. */
    private String followPage(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + path).openConnection();
        // A form turns the request into a url-encoded POST; without one the connection stays a
        // GET.
        if (form != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        String html;
        try (InputStream in = c.getInputStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Captures the text after "url=" up to the next double quote. In content="0;url=X" it
        // yields X.
        Matcher m = Pattern.compile("url=([^\"]+)\"").matcher(html);
        // The page body is the failure message, so an unexpected page shows up in the report.
        assertTrue(html, m.find());
        return m.group(1);
    }

    private static WebResourceRequest request(String url) {
        // A minimal main-frame GET redirect with no gesture and no headers, enough for
        // shouldOverrideUrlLoading.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    /** The card list screen's part: it receives saved and selected cards. */
    public static class Host extends Fragment implements CardEditDialog.OnCardSavedListener, NfcCardDialog.CardDialogListener {
        /**
         * saved is filled by onCardSaved2 and cards by onCardSelected; the tests poll these lists.
         */
        final List<NfcTag> saved = new ArrayList<>();
        final List<NfcTag> cards = new ArrayList<>();

        static Host show() {
            HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
            Host host = new Host();
            // commitNow adds the fragment synchronously, so its child fragment manager can show
            // dialogs at once.
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host).commitNow();
            ShadowLooper.idleMainLooper();
            return host;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            // An empty layout is enough, since the fragment only hosts dialogs in its child
            // manager.
            return new FrameLayout(inflater.getContext());
        }

        public void onCardSaved2(NfcTag card) { saved.add(card); }
        public void onCardSelected(NfcTag nfcTag) { cards.add(nfcTag); }
        public void onDialogDismissed2() { }
    }
}
