/*
 * Tests of the seat dialogs and the review dialog, run under Robolectric and hosted by the Booking
 * fragment inside a HostActivity. Booking implements the dialogs' listener interfaces, so locked
 * tickets and the purchase confirmation land in its fields, which the tests poll. Each test
 * searches trains for tomorrow from station "1" to "2" and takes the first parsed trip and the
 * first person on the server. It then shows a dialog on Booking's child fragment manager and waits
 * for its seat list adapter. The manual test forces a refusal by marking every seat SOLD in the
 * server's trainSeats map, then clears the map. The automatic test locks a seat and then goes
 * through the review's terms checkbox.
 */
package app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.garratro.billet.clientv2.control.LabeledTextView;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.HostActivity;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.data.Paged;
import com.garratro.billet.commonlib.data.dtotrain.LockedTicket;
import com.garratro.billet.commonlib.data.dtotrain.TrainPerson;
import com.garratro.billet.commonlib.data.dtotrain.TrainResult;
import com.garratro.billet.commonlib.data.dtotrain.TripResult;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.saptco.android.afct.R;
import com.saptco.android.afct.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.dashboard.ReviewTicketsDialog;
import stub.server.StubServer;

/**
 * Seats (SeatSelectDialog, AutoSeatDialog) and the review (ReviewTicketsDialog), hosted by a stand-in for
 * TripSearchFragment: chosen or app-chosen seats are locked on the server, a seat taken meanwhile is refused,
 * and purchase needs the terms accepted.
 */
@RunWith(RobolectricTestRunner.class)
public class SeatsTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.freshServer();
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
        App.setAccessToken(server.state.issueTokens(TestSupport.USER)[0]);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void chosenSeatIsLockedAndASeatTakenMeanwhileIsRefused() throws Exception {
        // Tomorrow's date in the form yyyy-MM-dd: 86_400_000 ms is one day, and the US locale
        // keeps the digits ASCII.
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() + 86_400_000L));
        Object[] found = TestSupport.<List<TrainResult>>await(cb ->
                RetrofitClient.getInstance().searchTrainsDetailed("1", "2", day, false, true, false, cb));
        // The filter accepts every train, and the first trip parsed is booked.
        Booking host = Booking.show(TripResult.parseTrips((List<TrainResult>) found[0], t -> true, "en", false).get(0));
        Object[] persons = TestSupport.<Paged<TrainPerson>>await(cb -> RetrofitClient.getInstance().getPersons(cb));
        // content is the page's list of persons; the first one travels.
        TrainPerson sara = ((Paged<TrainPerson>) persons[0]).content.get(0);

        // Only the trip's first leg is offered, for the single passenger.
        SeatSelectDialog dialog = SeatSelectDialog.newInstance(host.trip.getStepsCopy().get(0), Collections.singletonList(sara), false);
        dialog.show(host.getChildFragmentManager(), "seats");
        TestSupport.waitFor(() -> dialog.getView() != null);
        // The seat list fills asynchronously after the view exists, so the test waits for its
        // adapter as well.
        TestSupport.waitFor(() -> ((android.widget.ListView) dialog.requireView().findViewById(R.id.d_seats_list)).getAdapter() != null);
        // The header shows the leg's departure and arrival times.
        LabeledTextView departure = dialog.requireView().findViewById(R.id.d_seats_departure);
        // Label comparison: getLabel returns a CharSequence.
        assertEquals(host.trip.getStepsCopy().get(0).getDepartureTimeText(), departure.getLabel().toString());

        // Someone else takes every seat of the train before the passenger confirms.
        JsonObject seats = takeAllSeats(day);
        dialog.requireView().findViewById(R.id.d_seats_btn_continue).performClick();
        MessageBar error = dialog.requireView().findViewById(R.id.common_msg_error);
        // The refusal text contains "already taken"; locked stays null because onTicketsLocked is
        // never called.
        TestSupport.waitFor(() -> error.getText().length() > 0);
        assertTrue(error.getText().toString(), error.getText().toString().contains("already taken"));
        assertNull(host.locked);

        // The seats are free again: the same choice is locked for the passenger.
        for (String key : new ArrayList<>(seats.keySet())) {
            seats.remove(key);
        }
        // The test waits until the button can be pressed again after the failed attempt.
        TestSupport.waitFor(() -> dialog.requireView().findViewById(R.id.d_seats_btn_continue).isEnabled());
        dialog.requireView().findViewById(R.id.d_seats_btn_continue).performClick();
        TestSupport.waitFor(() -> host.locked != null);
        // One ticket comes back, and the server map now holds exactly one entry, the new lock,
        // whose status is LOCKED.
        assertEquals(1, host.locked.size());
        assertEquals(1, seats.size());
        assertEquals("LOCKED", seats.entrySet().iterator().next().getValue().getAsJsonObject().get("status").getAsString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void lettingTheAppChooseLocksAFreeSeatAndTheReviewNeedsTheTermsAccepted() throws Exception {
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() + 86_400_000L));
        Object[] found = TestSupport.<List<TrainResult>>await(cb ->
                RetrofitClient.getInstance().searchTrainsDetailed("1", "2", day, false, true, false, cb));
        Booking host = Booking.show(TripResult.parseTrips((List<TrainResult>) found[0], t -> true, "en", false).get(0));
        Object[] persons = TestSupport.<Paged<TrainPerson>>await(cb -> RetrofitClient.getInstance().getPersons(cb));
        TrainPerson sara = ((Paged<TrainPerson>) persons[0]).content.get(0);

        AutoSeatDialog dialog = AutoSeatDialog.newInstance(host.trip.getStepsCopy().get(0), Collections.singletonList(sara));
        dialog.show(host.getChildFragmentManager(), "auto");
        TestSupport.waitFor(() -> dialog.getView() != null
                && ((android.widget.ListView) dialog.requireView().findViewById(R.id.d_seats_list)).getAdapter() != null);
        dialog.requireView().findViewById(R.id.d_seats_btn_continue).performClick();
        MessageBar error = dialog.requireView().findViewById(R.id.common_msg_error);
        // Waiting for either outcome lets a refusal show up as a failed assertion on its text
        // rather than as a timeout.
        TestSupport.waitFor(() -> host.locked != null || error.getText().length() > 0);
        assertEquals("", error.getText().toString());
        assertEquals(1, host.locked.size());
        // The automatic choice adds exactly one entry to the server's seat map.
        assertEquals(1, server.state.data.getAsJsonObject("trainSeats").size());

        // The locked tickets are reviewed as TripSearchFragment.onTicketsLocked shows them.
        ReviewTicketsDialog review = ReviewTicketsDialog.newInstance(new ArrayList<>(host.locked));
        review.show(host.getChildFragmentManager(), ReviewTicketsDialog.class.getCanonicalName());
        TestSupport.waitFor(() -> review.getView() != null
                && ((android.widget.ListView) review.requireView().findViewById(R.id.d_review_tickets_list)).getAdapter() != null);
        View purchase = review.requireView().findViewById(R.id.d_review_tickets_btn_purchase);
        // Purchase stays disabled until the terms checkbox is checked.
        assertFalse(purchase.isEnabled());
        ((CheckBox) review.requireView().findViewById(R.id.d_review_tickets_cb_agree)).setChecked(true);
        assertTrue(purchase.isEnabled());
        purchase.performClick();
        // Clicking purchase calls Booking.onConfirmed straight away.
        assertTrue(host.confirmed);
    }

    /**
     * Marks every place of every train trip on the given day as SOLD. Each key is the trip id, a
     * hyphen, the day without hyphens, then the coach id and the place number separated by bars.
     * For example, trip 7, coach 3 and place 12 give 7-yyyyMMdd|3|12. The refusal in the first
     * test depends on these keys taking the places the dialog tries to lock.
     */
    private JsonObject takeAllSeats(String day) {
        // The map is created here when no seat has been locked yet.
        if (!server.state.data.has("trainSeats")) {
            server.state.data.add("trainSeats", new JsonObject());
        }
        JsonObject seats = server.state.data.getAsJsonObject("trainSeats");
        for (JsonElement t : server.state.list("trainTrips")) {
            JsonObject trip = t.getAsJsonObject();
            for (JsonElement c : trip.getAsJsonArray("coaches")) {
                JsonObject coach = c.getAsJsonObject();
                for (JsonElement p : coach.getAsJsonArray("places")) {
                    String key = trip.get("id").getAsString() + "-" + day.replace("-", "") + "|"
                            + coach.get("id").getAsString() + "|" + p.getAsJsonObject().get("number").getAsString();
                    JsonObject taken = new JsonObject();
                    taken.addProperty("status", "SOLD");
                    seats.add(key, taken);
                }
            }
        }
        return seats;
    }

    /** Stands where TripSearchFragment stands: keeps the booking and receives the locked tickets. */
    public static class Booking extends Fragment implements SeatSelectDialog.SeatDialogListener, ReviewTicketsDialog.ReviewListener {
        /**
         * Returned by getBookingState.
         */
        TripResult trip;
        /**
         * Null until onTicketsLocked delivers the tickets; the tests poll it.
         */
        List<LockedTicket> locked;
        /**
         * Set only by onConfirmed, when the review's purchase is pressed.
         */
        boolean confirmed;

        public void onConfirmed() { confirmed = true; }

        static Booking show(TripResult trip) {
            // setup takes the activity through its start so it is resumed. commitNow attaches
            // Booking synchronously, so its child fragment manager can show dialogs as soon as
            // show returns.
            HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
            Booking host = new Booking();
            host.trip = trip;
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host).commitNow();
            return host;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            // An empty view is enough, because the dialogs only need an attached parent fragment.
            return new FrameLayout(inflater.getContext());
        }

        /**
         * Passenger assignment is ignored; these tests pass the passenger in directly.
         */
        public void onPersonsAssigned(List<TrainPerson> persons) { }
        public void onTicketsLocked(List<LockedTicket> tickets) { locked = tickets; }
        public TripResult getBookingState() { return trip; }
    }
}
