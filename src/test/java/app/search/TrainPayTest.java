/*
 * Tests of the train purchase through TripSearchFragment, run under Robolectric. lockAndReview
 * feeds a searched trip and a passenger to the screen; AutoSeatDialog then locks a seat and
 * ReviewTicketsDialog opens. passSecurePage accepts the terms and presses purchase. It then does
 * the browser's part of 3-D Secure: it posts the payment form to the stub server over
 * HttpURLConnection and hands the final redirect URL to the WebView's client. The server flag
 * cardPaymentsPaid decides the outcome. The first run is unpaid, inside a ScreenHost. The second
 * is paid, inside the signed-in main activity, whose message then opens the ticket history. The
 * other test expires the lock before paying.
 */
package app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.garratro.billet.clientv2.ActivityMain;
import com.garratro.billet.clientv2.MainFragment;
import com.garratro.billet.clientv2.control.navigation.ItemType;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.Paged;
import com.garratro.billet.commonlib.data.dtotrain.TrainPerson;
import com.garratro.billet.commonlib.data.dtotrain.TrainResult;
import com.garratro.billet.commonlib.data.dtotrain.TrainTicket;
import com.garratro.billet.commonlib.data.dtotrain.TripResult;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.saptco.android.afct.R;
import com.saptco.android.afct.MainScreens;
import com.saptco.android.afct.TestSupport;
import com.saptco.android.afct.ScreenHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.dashboard.HistoryFragment;
import app.dashboard.PaymentWebDialog;
import app.dashboard.HtmlDialog;
import app.dashboard.ReviewTicketsDialog;
import stub.server.StubServer;

/**
 * Train purchase after the search (TripSearchFragment): the seats are locked, the tickets reviewed with the terms
 * accepted, paid on the 3-D Secure page (PaymentWebDialog) and confirmed by order number; the purchase's message
 * leads to the ticket history.
 */
@RunWith(RobolectricTestRunner.class)
public class TrainPayTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.freshServer();
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
        App.setAccessToken(server.state.issueTokens(TestSupport.USER)[0]);
    }

    @Test
    public void lockedTicketsReviewedAndPaidOnTheSecurePageAreBoughtOnlyWhenPaidAndTheMessageOpensTheHistory() throws Exception {
        // The card acquirer's stand-in answers unpaid: the server says so and nothing is bought.
        TripSearchFragment unpaidScreen = new TripSearchFragment();
        ScreenHost unpaid = ScreenHost.showing(unpaidScreen);
        passSecurePage(unpaidScreen);
        // When unpaid, the failure text reaches host.shown, no ticket is created, and the first
        // lock stays LOCKED.
        TestSupport.waitFor(() -> unpaid.shown.toString().contains("Card payment not completed"));
        assertEquals(0, server.state.list("trainTickets").size());
        assertEquals("LOCKED", server.state.list("trainLocks").get(0).getAsJsonObject().get("status").getAsString());

        // From here on the server treats card payments as paid.
        server.state.cardPaymentsPaid = true;
        // The second purchase runs in the full signed-in activity, reaching the search screen
        // through main navigation.
        ActivityMain activity = MainScreens.signedIn(server).get();
        MainFragment main = MainScreens.mainFragment(activity);
        main.navigateToItem(ItemType.TICKET_SEARCH, false);
        MainScreens.idle();
        TripSearchFragment screen = (TripSearchFragment) MainScreens.screen(main);
        passSecurePage(screen);

        TextView notice = activity.findViewById(R.id.bottom_message_bar);
        TestSupport.waitFor(() -> activity.getString(R.string.msg_tickets_purchased).equals(notice.getText().toString()));
        assertEquals(View.VISIBLE, notice.getVisibility());
        @SuppressWarnings("unchecked")
        List<TrainTicket> bought = ((Paged<TrainTicket>) TestSupport.<Paged<TrainTicket>>await(cb ->
                RetrofitClient.getInstance().getTrainTickets(cb))[0]).content;
        assertEquals(1, bought.size());
        assertEquals(1, server.state.list("trainTickets").size());
        // The second run created a second lock, at index 1, which is now SOLD; the first lock is
        // left as it was.
        assertEquals("SOLD", server.state.list("trainLocks").get(1).getAsJsonObject().get("status").getAsString());
        // The purchase message uses only the bottom bar.
        assertEquals(View.GONE, activity.findViewById(R.id.top_message_bar).getVisibility());

        // Tapping the message opens the ticket history.
        notice.performClick();
        // Idling lets the navigation triggered by the tap finish before the current screen is
        // checked.
        MainScreens.idle();
        assertTrue(String.valueOf(MainScreens.screen(main)), MainScreens.screen(main) instanceof HistoryFragment);
    }

    /** The tickets are locked, reviewed with the terms accepted and paid on the 3-D Secure page, which returns to the success URL. */
    private void passSecurePage(TripSearchFragment screen) throws Exception {
        // lockAndReview returns the review dialog's root view.
        View r = lockAndReview(screen);
        // The terms link opens the terms of carriage.
        r.findViewById(R.id.d_review_tickets_txt_terms).performClick();
        ShadowLooper.idleMainLooper();
        // The terms dialog is tagged with its simple class name, and its argHtml holds the terms
        // text.
        HtmlDialog terms = (HtmlDialog) review(screen).getChildFragmentManager().findFragmentByTag(HtmlDialog.class.getSimpleName());
        assertTrue(terms.requireArguments().getString("argHtml").contains(screen.getString(R.string.review_tickets_terms)));
        // The terms dialog is closed before the checkbox is used.
        terms.dismiss();
        ((CheckBox) r.findViewById(R.id.d_review_tickets_cb_agree)).setChecked(true);
        r.findViewById(R.id.d_review_tickets_btn_purchase).performClick();

        // The 3-D Secure page opens; the card holder enters the code and the page returns to the success URL.
        TestSupport.waitFor(() -> payment(screen) != null && payment(screen).getView() != null);
        PaymentWebDialog pay = payment(screen);
        // Posts argPostData to argUrl, as the WebView would load it; the answer page carries a
        // form field named order.
        String page = http(pay.requireArguments().getString("argUrl"), pay.requireArguments().getString("argPostData"));
        // Captures the value of the order field, everything between the quotes after value=.
        Matcher order = Pattern.compile("name=\"order\" value=\"([^\"]+)\"").matcher(page);
        assertTrue(page, order.find());
        // The stub server keeps the code that the card holder would type under threeDsCode.
        String code = server.state.data.get("threeDsCode").getAsString();
        String done = http(server.getUrl() + "/3ds/acs/submit", "order=" + order.group(1) + "&code=" + code);
        // Captures the text after url= up to the next quote, the address where the page sends the
        // browser back.
        Matcher target = Pattern.compile("url=([^\"]+)\"").matcher(done);
        assertTrue(done, target.find());
        WebView web = findWebView(pay.requireView());
        // Feeding that URL to the dialog's WebViewClient must return true, meaning the client
        // takes over the success URL instead of loading it.
        assertTrue(Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(target.group(1))));
    }

    @Test
    public void aLockThatExpiredBeforePaymentIsRefusedAndNoPageOpens() throws Exception {
        TripSearchFragment screen = new TripSearchFragment();
        ScreenHost host = ScreenHost.showing(screen);
        View r = lockAndReview(screen);
        // Moving the lock's expiry one millisecond into the past makes the server refuse the
        // purchase.
        server.state.list("trainLocks").get(0).getAsJsonObject().addProperty("expires", System.currentTimeMillis() - 1);
        ((CheckBox) r.findViewById(R.id.d_review_tickets_cb_agree)).setChecked(true);
        r.findViewById(R.id.d_review_tickets_btn_purchase).performClick();

        // The refusal text appears, and no payment dialog or ticket is created.
        TestSupport.waitFor(() -> host.shown.toString().contains("Ticket lock expired"));
        assertNull(payment(screen));
        assertEquals(0, server.state.list("trainTickets").size());
    }

    /** The search's trip is chosen, the app picks the seat (AutoSeatDialog), which locks it; the review opens. */
    @SuppressWarnings("unchecked")
    private static View lockAndReview(TripSearchFragment screen) throws Exception {
        // The screen's station list loads asynchronously; station "1" must be known before a trip
        // is selected.
        TestSupport.waitFor(() -> screen.findStation("1") != null);
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() + 86_400_000L));
        Object[] found = TestSupport.<List<TrainResult>>await(cb ->
                RetrofitClient.getInstance().searchTrainsDetailed("1", "2", day, false, true, false, cb));
        TripResult trip = TripResult.parseTrips((List<TrainResult>) found[0], t -> true, "en", false).get(0);
        TrainPerson sara = ((Paged<TrainPerson>) TestSupport.<Paged<TrainPerson>>await(cb ->
                RetrofitClient.getInstance().getPersons(cb))[0]).content.get(0);
        // These calls drive the screen as a user's trip choice and passenger confirmation would,
        // which opens AutoSeatDialog.
        screen.onTripSelected(trip);
        screen.onPassengersConfirmed(Collections.singletonList(sara), false);
        TestSupport.waitFor(() -> seats(screen) != null && seats(screen).getView() != null
                && ((ListView) seats(screen).requireView().findViewById(R.id.d_seats_list)).getAdapter() != null);
        seats(screen).requireView().findViewById(R.id.d_seats_btn_continue).performClick();
        TestSupport.waitFor(() -> review(screen) != null && review(screen).getView() != null);
        return review(screen).requireView();
    }

    /**
     * Each lookup uses the same tag form the screen shows the dialog under: simple names here and
     * for the payment dialog, the canonical name for the review.
     */
    private static AutoSeatDialog seats(TripSearchFragment screen) {
        return (AutoSeatDialog) screen.getChildFragmentManager().findFragmentByTag(AutoSeatDialog.class.getSimpleName());
    }

    private static ReviewTicketsDialog review(TripSearchFragment screen) {
        return (ReviewTicketsDialog) screen.getChildFragmentManager().findFragmentByTag(ReviewTicketsDialog.class.getCanonicalName());
    }

    private static PaymentWebDialog payment(TripSearchFragment screen) {
        return (PaymentWebDialog) screen.getChildFragmentManager().findFragmentByTag(PaymentWebDialog.class.getSimpleName());
    }

    /** What the WebView does with the page: a form post, the answer's text. */
    private static String http(String url, String form) throws Exception {
        // Sends form as an url-encoded POST body in UTF-8. getInputStream throws on an error
        // status, so a failed step fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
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
     * Depth-first search of the view tree; returns the first WebView found, or null when there is
     * none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static WebResourceRequest request(String url) {
        // A minimal main-frame GET redirect with no headers and no user gesture, the shape of the
        // page's return to the success URL.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
