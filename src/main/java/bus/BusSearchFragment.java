/*
 * Bus ticket search (TICKET_SEARCH_BUS): departure and destination by name and a travel date
 * (today unless changed); the trips found are listed with departure, arrival and price, and
 * tapping one opens the bus ticket payment (PayMojaDialogFragment) for one adult ticket.
 */
package bus;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.garratro.billet.commonlib.control.CommonButtonRightIcon;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.data.dtotrain.SearchResultMoja;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.saptco.android.afct.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.payment.PayMojaDialogFragment;

/**
 * Implements PayMojaDialogFragment.PaymentListener, and onPaymentDone reports the purchase outcome
 * in the same message line that search errors and empty results use.
 */
public class BusSearchFragment extends Fragment implements PayMojaDialogFragment.PaymentListener {

    /** The fare every ticket bought here is sold at. */
    static final String FARE_KIND = "ADULT";

    private CommonText fromText;
    private CommonText toText;
    private CommonText dateText;
    private CommonButtonRightIcon searchButton;
    private TextView messageView;
    private ArrayAdapter<SearchResultMoja> adapter;

    public static BusSearchFragment newInstance() {
        return new BusSearchFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_bus_search, container, false);
        fromText = root.findViewById(R.id.f_bus_search_from);
        toText = root.findViewById(R.id.f_bus_search_to);
        dateText = root.findViewById(R.id.f_bus_search_date);
        // Prefills the date in the same yyyy-MM-dd shape that search() checks with its regex, so
        // an untouched field passes that check. Locale.US keeps the digits ASCII whatever the
        // device locale is.
        dateText.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
        searchButton = root.findViewById(R.id.f_bus_search_btn);
        searchButton.setOnClickListener(v -> search());
        messageView = root.findViewById(R.id.f_bus_search_message);

        ListView list = root.findViewById(R.id.f_bus_search_list);
        // simple_list_item_2 is used with text1 as the field ArrayAdapter fills. super.getView
        // writes the item's toString there, and getView below then overwrites text1 and fills
        // text2 itself.
        adapter = new ArrayAdapter<SearchResultMoja>(inflater.getContext(), android.R.layout.simple_list_item_2, android.R.id.text1, new ArrayList<>()) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                SearchResultMoja trip = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(
                        trip.from + " " + time(trip.departureDate) + " \u2192 " + trip.to + " " + time(trip.arrivalDate));
                ((TextView) view.findViewById(android.R.id.text2)).setText(
                        DateFormatter.formatDecimalWithUnit(trip.getAmount(), 2, trip.getCurrency()));
                return view;
            }
        };
        list.setAdapter(adapter);
        // The adapter item at the clicked position is the trip shown in that row, so a tap opens
        // payment for exactly that trip.
        list.setOnItemClickListener((parent, view, position, id) -> openPayment(adapter.getItem(position)));
        return root;
    }

    /**
     * A ParseException or NullPointerException from parsing or formatting gives "" instead of
     * propagating, so one bad time does not break the list.
     */
    private static String time(String iso) {
        try {
            return DateFormatter.formatDateAndTime(DateFormatter.parseIsoDateTime(iso));
        } catch (ParseException | NullPointerException e) {
            return "";
        }
    }

    /**
     * Checks from, then to, then date, and stops at the first bad field, marking only that one.
     * Nothing is sent until all three pass.
     */
    private void search() {
        String from = fromText.getText().trim();
        String to = toText.getText().trim();
        String date = dateText.getText().trim();
        if (TextUtils.isEmpty(from)) {
            fromText.showError();
            return;
        }
        if (TextUtils.isEmpty(to)) {
            toText.showError();
            return;
        }
        // Only the shape is checked (four digits, dash, two, dash, two), not whether the month and
        // day exist. A value of that shape goes to searchTrains unchanged.
        if (!date.matches("\\d{4}-\\d{2}-\\d{2}")) {
            dateText.showError();
            return;
        }
        // Clears the old message and results before the request, so a failed or empty search never
        // shows trips from the previous one.
        messageView.setVisibility(View.GONE);
        adapter.clear();
        searchButton.showLoading();
        // The FARE_KIND sent with the search is the same one openPayment passes on, so the search
        // and the purchase use the same fare kind.
        RetrofitClient.getInstance().searchTrains(from, to, date, false, FARE_KIND, this::onTripsFound);
    }

    /**
     * Callback of searchTrains, in which exactly one branch runs: the error message, the no-trips
     * message, or filling the list.
     */
    private void onTripsFound(List<SearchResultMoja> trips, AuthException error) {
        // Returns when the fragment is no longer attached, because getString, error.toUserMessage
        // and the views below need a context.
        if (getContext() == null) {
            return;
        }
        // Re-enables the search button whatever the outcome, before any branch runs.
        searchButton.setEnabled(true);
        if (error != null) {
            showMessage(error.toUserMessage(getContext()));
        } else if (trips == null || trips.isEmpty()) {
            showMessage(getString(R.string.msg_no_trains_found));
        } else {
            adapter.addAll(trips);
        }
    }

    private void openPayment(SearchResultMoja trip) {
        // Passes the trip, its own amount, 1 and FARE_KIND. The dialog is shown as a child
        // fragment, tagged with its class name.
        PayMojaDialogFragment.newInstance(trip, trip.getAmount(), 1, FARE_KIND)
                .show(getChildFragmentManager(), PayMojaDialogFragment.class.getSimpleName());
    }

    private void showMessage(String text) {
        messageView.setText(text);
        messageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPaymentDone(boolean ticket, String message) {
        if (getContext() == null) {
            return;
        }
        // On success shows the stock purchased text. Otherwise it shows the message supplied by
        // the payment dialog.
        showMessage(ticket ? getString(R.string.msg_tickets_purchased) : message);
    }
}
