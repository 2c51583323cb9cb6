/*
 * Robolectric tests of the event history against a fresh stub server. setUp signs in as
 * TestSupport.USER and stores the user's tags and accounts in the local box store. It then buys
 * subscription 302 for account 101 on card 201, so each test starts with one purchase event. The
 * first test queries the events endpoint with and without filters. The other two store that event,
 * open EventDetailsDialog as a child of Host inside a bare AppCompatActivity, and drive its QR,
 * receipt PDF and receipt-menu actions. Index 0 of each TestSupport.await result is read as the
 * value.
 */
package trips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.Paged;
import com.garratro.billet.commonlib.data.common.AccountRaw;
import com.garratro.billet.commonlib.data.common.TagRaw;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.EventEntry;
import com.garratro.billet.commonlib.data.dto.EventEntryRaw;
import com.garratro.billet.commonlib.data.dto.Fare;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.data.common.SubscriptionRaw;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.saptco.android.afct.R;
import com.saptco.android.afct.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.dashboard.EventQrDialog;
import app.dashboard.HtmlDialog;
import stub.server.StubServer;

/** The trip and payment history: events from the server, one event's details with its QR and its receipt PDF (trips.EventDetailsDialog). */
@RunWith(RobolectricTestRunner.class)
public class TripsTest {

    private StubServer server;

    /** Hosts the details sheet the way the trips screen does: as its child, told about appeals and dismissal. */
    public static class Host extends Fragment implements EventDetailsDialog.FromDialogEventDetails {
        /**
         * Set by the details sheet through setActive; the QR test expects it to be true while the
         * QR dialog is open.
         */
        boolean active;

        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            // An empty layout is enough, because the sheet shows as a dialog and the host only
            // needs to be an attached fragment whose child manager can hold it.
            return new FrameLayout(inflater.getContext());
        }

        @Override public void onAppeal(long eventId) { }
        @Override public void setActive(boolean active) { this.active = active; }
        @Override public void onDismissed(long eventId) { }
    }

    @Before
    public void setUp() throws Exception {
        server = TestSupport.freshServer();
        // Also cleared before the test, in case an earlier test class left roots that point at its
        // own files folder.
        forgetFileProviderRoots();
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
        // The first of the issued tokens becomes the access token for every request below.
        App.setAccessToken(server.state.issueTokens(TestSupport.USER)[0]);
        NfcTag card = null;
        // Every tag is stored locally; card keeps the one with server id 201, the card the
        // purchase is made on.
        for (TagRaw raw : (List<TagRaw>) TestSupport.<List<TagRaw>>await(RetrofitClient.getInstance()::getTags)[0]) {
            NfcTag tag = NfcTag.fromRaw(raw);
            App.getBoxStore().boxFor(NfcTag.class).put(tag);
            card = "201".equals(raw.id) ? tag : card;
        }
        Account main = null;
        // Accounts are handled the same way: all are stored and account 101 becomes the payer.
        for (AccountRaw raw : (List<AccountRaw>) TestSupport.<List<AccountRaw>>await(RetrofitClient.getInstance()::getAccounts)[0]) {
            Account account = Account.fromRaw(raw);
            App.getBoxStore().boxFor(Account.class).put(account);
            main = "101".equals(raw.id) ? account : main;
        }
        Fare dayPass = null;
        for (SubscriptionRaw raw : (List<SubscriptionRaw>) TestSupport.<List<SubscriptionRaw>>await(cb -> RetrofitClient.getInstance().getSubscriptions(null, null, cb))[0]) {
            // Subscriptions are only searched, not stored; the one with id 302 becomes the fare,
            // and the fare stays null if there is none.
            dayPass = "302".equals(raw.id) ? Fare.fromRaw(null, raw) : dayPass;
        }
        // Effectively final copies, since the lambda below cannot capture main, card or dayPass,
        // which the loops reassign.
        Account payer = main;
        NfcTag onCard = card;
        Fare fare = dayPass;
        Object[] bought = TestSupport.<com.garratro.billet.commonlib.data.common.TicketRaw>await(cb -> RetrofitClient.getInstance().purchaseFare(payer, onCard, fare, cb));
        // setUp fails unless index 1 of the purchase result is null; the tests then rely on this
        // purchase being the only event.
        assertEquals(null, bought[1]);
    }

    @Test
    public void theHistoryPagesAndFiltersTheEvents() throws Exception {
        // With no filters, this page of at most 20 holds every event, which is just the purchase.
        Object[] all = TestSupport.<Paged<EventEntryRaw>>await(cb -> RetrofitClient.getInstance().getEventsPaged(null, null, null, 20, cb));
        Paged<EventEntryRaw> page = (Paged<EventEntryRaw>) all[0];
        assertEquals(1, page.totalElements);
        assertEquals("Day pass", page.content.get(0).fareName);

        // The second argument filters by event type and the third by card ids, and each filter
        // used here excludes the one purchase.
        Object[] trips = TestSupport.<Paged<EventEntryRaw>>await(cb -> RetrofitClient.getInstance().getEventsPaged(null, Collections.singletonList("AUTHORIZATION"), null, 20, cb));
        assertEquals("no ride was taken", 0, ((Paged<EventEntryRaw>) trips[0]).content.size());
        Object[] otherCard = TestSupport.<Paged<EventEntryRaw>>await(cb -> RetrofitClient.getInstance().getEventsPaged(null, null, Arrays.asList(202L), 20, cb));
        assertEquals("the purchase was on card 201", 0, ((Paged<EventEntryRaw>) otherCard[0]).content.size());
    }

    @Test
    public void anEventsDetailsShowItsFareItsQrAndItsReceiptPdf() throws Exception {
        Paged<EventEntryRaw> page = (Paged<EventEntryRaw>) TestSupport.<Paged<EventEntryRaw>>await(
                cb -> RetrofitClient.getInstance().getEventsPaged(null, null, null, 20, cb))[0];
        // Stored in the box store because the details dialog is handed only the stored event's id.
        EventEntry event = EventEntry.fromRaw(page.content.get(0));
        App.getBoxStore().boxFor(EventEntry.class).put(event);

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Host host = new Host();
        // commitNow attaches the host at once, so its child fragment manager can show the dialog
        // on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host).commitNow();
        EventDetailsDialog details = EventDetailsDialog.newInstance(event.getId(), true);
        details.show(host.getChildFragmentManager(), "details");
        // Runs the pending show transaction so that getDialog() and its views exist below.
        ShadowLooper.idleMainLooper();

        View sheet = details.getDialog().findViewById(R.id.d_event_details_container);
        assertEquals("Day pass", ((TextView) sheet.findViewById(R.id.item_trip_data_fare)).getText().toString());

        sheet.findViewById(R.id.item_event_action_qr).performClick();
        // Polls until the QR dialog is attached under its simple class name, instead of idling
        // only once.
        TestSupport.waitFor(() -> details.getChildFragmentManager().findFragmentByTag(EventQrDialog.class.getSimpleName()) != null);
        EventQrDialog qr = (EventQrDialog) details.getChildFragmentManager().findFragmentByTag(EventQrDialog.class.getSimpleName());
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.d_event_qr_show),
                ((TextView) qr.requireView().findViewById(R.id.d_event_qr_txt_bottom)).getText().toString());
        assertNotNull("the QR is drawn", ((ImageView) qr.requireView().findViewById(R.id.d_event_qr_qr)).getDrawable());
        assertTrue("the details sheet is told the QR is showing", host.active);
        qr.dismiss();
        ShadowLooper.idleMainLooper();

        sheet.findViewById(R.id.d_show_html_btn_open).performClick();
        // The receipt is expected in the files folder as pdf/receipt plus the event id plus .pdf;
        // the test waits until the file exists.
        File pdf = new File(activity.getFilesDir(), "pdf/receipt" + event.getId() + ".pdf");
        TestSupport.waitFor(pdf::exists);
        // ISO-8859-1 maps each byte to one char, so the binary %PDF header can be compared as
        // text.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
        // The app started a chooser, and the view intent it wraps is carried in EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        // The file is shared as a content URI from the FileProvider authority under the ticket_pdf
        // root, not as a file path.
        assertEquals(Uri.parse("content://com.saptco.android.afct.provider/ticket_pdf/receipt" + event.getId() + ".pdf"), view.getData());
    }

    @Test
    public void theReceiptChosenFromTheEventsMenuShowsInTheHtmlDialog() throws Exception {
        Paged<EventEntryRaw> page = (Paged<EventEntryRaw>) TestSupport.<Paged<EventEntryRaw>>await(
                cb -> RetrofitClient.getInstance().getEventsPaged(null, null, null, 20, cb))[0];
        EventEntry event = EventEntry.fromRaw(page.content.get(0));
        App.getBoxStore().boxFor(EventEntry.class).put(event);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Host host = new Host();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host).commitNow();
        EventDetailsDialog details = EventDetailsDialog.newInstance(event.getId(), true);
        details.show(host.getChildFragmentManager(), "details");
        ShadowLooper.idleMainLooper();

        // Clicking the action icon opens a popup menu, which the shadow keeps as the latest one.
        details.getDialog().findViewById(R.id.item_event_action_icon).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(activity.getString(R.string.menu_entry_receipt), menu.getMenu().findItem(2).getTitle().toString());
        // Item id 2 is the receipt entry; the click goes straight to the menu's listener, since
        // nothing taps a shadowed popup.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(2));
        TestSupport.waitFor(() -> details.getChildFragmentManager().findFragmentByTag(HtmlDialog.class.getSimpleName()) != null);
        ShadowLooper.idleMainLooper();

        HtmlDialog receipt = (HtmlDialog) details.getChildFragmentManager().findFragmentByTag(HtmlDialog.class.getSimpleName());
        WebView page2 = receipt.requireView().findViewById(R.id.d_show_html_webview);
        // The WebView's last loaded data is base64, so it is decoded before the search for the
        // order id and fare name.
        String shown = new String(android.util.Base64.decode(shadowOf(page2).getLastLoadData().data, android.util.Base64.DEFAULT), "UTF-8");
        assertTrue(shown, shown.contains("Receipt " + event.getOrderId()) && shown.contains("Day pass"));
    }

    @After
    public void tearDown() throws Exception {
        // Later tests (another temporary files folder) must not meet the roots this one resolved.
        forgetFileProviderRoots();
    }

    /** FileProvider keeps the roots it resolved (under the files folder of the test that ran first) in a static cache. */
    static void forgetFileProviderRoots() throws Exception {
        // Reflects on FileProvider's private static sCache and empties its map, so the next URI
        // lookup resolves its roots again.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }
}
