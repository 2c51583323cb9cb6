/*
 * Shows a review of reserved tickets before payment: one row per ticket, the sum of the ticket
 * prices, the booking fee with its percentage, the grand total, and a countdown to the
 * reservation's expiry. The ticket list comes through the argument bundle and the language code
 * through a string resource read in onCreate. onCreateView wires the views and posts
 * populateReview to run 200 ms later, and populateReview fills the list and starts the timer. The
 * purchase button is enabled only while the terms box is checked and the timer has not finished.
 * Confirming dismisses the dialog and notifies the host listener, and the terms and privacy links
 * open localized HTML assets in a child dialog.
 */
package app.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import binding.DialogReviewTicketsBinding;

import com.garratro.billet.clientv2.control.LabeledTextView;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.control.TextViewAccent;
import com.garratro.billet.commonlib.control.TextViewPrimaryDark;
import com.garratro.billet.commonlib.data.dtotrain.LockedTicket;
import com.garratro.billet.commonlib.data.dtotrain.Place;
import com.garratro.billet.commonlib.data.dtotrain.ServicePoint;
import com.garratro.billet.commonlib.data.dtotrain.Station;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import currency.CurrencyFormat;

public class ReviewTicketsDialog
        extends AppCompatDialogFragment {
    private TextView timerText;
    /**
     * Becomes true once the countdown finishes and stays so; onTermsToggled combines it with the
     * checkbox state.
     */
    private boolean timerExpired = false;
    /**
     * Countdown to the first ticket's expiry, created in populateReview.
     */
    private CountDownTimer timer;
    private ArrayList<LockedTicket> tickets;
    private ListView ticketList;
    private TextViewPrimaryDark totalText;
    private CommonButtonLight confirmButton;
    private CheckBox termsCheckBox;
    private MessageBar messageBar;
    /**
     * Host notified on confirmation; set in onAttach and cleared in onDetach.
     */
    private ReviewListener listener;
    /**
     * Language code for localized station and class names; "en" until onCreate reads
     * R.string.app_lang.
     */
    private String language = "en";
    
    public ReviewTicketsDialog() {

    }
    
    /**
     * Fills the ticket list and totals and starts the reservation countdown.
     */
    private void populateReview() {
        // Can't finish if we're already dead.
        if (getContext() == null || getView() == null) {
            // The method runs from a delayed post, so the fragment may have been detached or lost
            // its view by then.
            return;
        }
    
        // Currency comes from app settings, not from the tickets.
        CurrencyFormat currencyFormat =
            CurrencyFormat.forCurrency(SettingsManager.getInstance().getCurrencyCode());
    
        double total = 0.00;
    
        List<TicketItem> items = new ArrayList<>();
    
        for (LockedTicket ticket : tickets) {
            TicketItem t = new TicketItem(ticket);
            items.add(t);
            // t.price is already rounded by TicketItem.
            total += t.price;
        }
    
        double commission = 0.0D;
        for (LockedTicket ticket : tickets) {
            commission += ticket.getCommissionAmount();
        }
    
        // The list divider is replaced by a 16 dp empty gap between rows.
        ticketList.setDivider(null);
        ticketList.setDividerHeight(ViewUtils.dpToPx(getContext(),
                                                     16));
        ticketList.setAdapter(new TicketAdapter(getContext(),
                                                       R.layout.item_ticket_review,
                                                       items));

        double commissionRounded = currencyFormat.round(commission);
        // Commission as a share of the subtotal with no decimals: 5 of 100 gives "5", and 3.3 of
        // 100 gives 3.3 passed to formatNumber with 0 digits.
        String percentageCommission =
            DateFormatter.formatNumber(100 * commissionRounded / total,
                                       0);
    
        ((TextView) getView().findViewById(R.id.d_review_tickets_total_raw)).setText(
            getString(R.string.d_purchase_total_raw,
                      DateFormatter.formatAmount(total,
                                                 currencyFormat.getPrecision(),
                                                 currencyFormat.getCurrencyCode())));
    
        ((TextView) getView().findViewById(R.id.d_review_tickets_total_commission)).setText(
            getString(R.string.d_purchase_total_bookig_fee,
                      DateFormatter.formatAmount(commissionRounded,
                                                 currencyFormat.getPrecision(),
                                                 currencyFormat.getCurrencyCode()),
                      percentageCommission));
    
        String sum = DateFormatter.formatAmount(total + commissionRounded,
                                                currencyFormat.getPrecision(),
                                                currencyFormat.getCurrencyCode());
    
        totalText.setText(getString(R.string.d_purchase_total,
                                              sum));
    
        // The remaining time comes from the first ticket's expiry only. diff stays 0 when that
        // time has passed or when any exception is thrown, such as for an empty list or a missing
        // expiry.
        long diff = 0;
        try {
            long remaining = tickets.get(0)
                                    .getExpireDate()
                                    .getTime() -
                             new Date().getTime();
            if (remaining >= 0) {
                // Recomputes the button state from the current checkbox; null is passed because
                // onTermsToggled ignores the button argument.
                termsCheckedListener.onCheckedChanged(null,
                                                      termsCheckBox.isChecked());
                diff = remaining;
            }
        } catch (Exception ignored) {}

        // A zero duration makes the countdown finish right away, so an expired or unreadable
        // reservation ends up marked as finished.
        timer = new CountDownTimer(diff,
                                   1_000) {

            // When ends, we want to show Pay option disabled
            @Override
            public void onFinish() {
                // Can't finish if we're already dead.
                if (getContext() == null) {
                    return;
                }
                // onFinish marks the timer expired and re-runs the toggle logic, so the purchase
                // button is disabled even when the terms box is checked.
                timerText.setText(R.string.txt_reservatiom_time_finish);
                timerExpired = true;
                termsCheckedListener.onCheckedChanged(null,
                                                      termsCheckBox.isChecked());
            }
        
            // With each tick we refresh the MM:SS timer. We need to add a leading zero if needed
            @Override
            public void onTick(long millisUntilFinished) {
                // Can't finish if we're already dead.
                if (getContext() == null && timer != null) {
                    // Stops further ticks once the fragment has no context.
                    timer.cancel();
                    return;
                }
                // Whole seconds split into M:SS. For example, 125,000 ms gives 125 s, minutes 2
                // and seconds 5, shown as "2:05"; 65,000 ms gives "1:05".
                int minutes = (int) (millisUntilFinished / 1000) / 60;
                int seconds = (int) (millisUntilFinished / 1000) - (minutes * 60);
            
                String time = minutes + ":" + (seconds > 9 ? "" : "0") + seconds;
                timerText.setText(getString(R.string.txt_timer_remaining,
                                            time));
            }
        };
        timer.start();
    }
    
    private void onCloseClicked(View view) {
        dismiss();
    }
    
    private void onConfirmClicked(View view) {
        // Dismisses before notifying, so the host starts the purchase after the review has closed.
        dismiss();
        listener.onConfirmed();
    }
    
    /**
     * Enables or disables {@link ReviewTicketsDialog#confirmButton} according to agreement;
     *
     * @param isChecked
     */
    private void onTermsToggled(@SuppressWarnings("unused") CompoundButton button,
                                boolean isChecked) {
        // Both rules must hold: the timer has not expired and the box is checked.
        confirmButton.setEnabled(!timerExpired &&
                                 isChecked);
    }
    
    /**
     * The view id picks the asset: the privacy link opens the privacy policy, and any other caller
     * opens the terms. The Arabic file is used when app_lang is "ar". The whole asset is read into
     * a buffer sized by available() and decoded with the default charset. An IOException or empty
     * content shows an error in the message bar instead of opening the HTML dialog.
     */
    private void onPolicyClicked(View view) {
        boolean isRtl = "ar".equals(getString(R.string.app_lang));
        final String assetName;
        if (view.getId() == R.id.d_review_tickets_txt_policy) {
            assetName = isRtl ? "privacy_policy_ar.html" : "privacy_policy_en.html";
        } else {
            assetName = isRtl ? "terms_ar.html" : "terms_en.html";
        }
        String html = null;
        try {
            InputStream is = getContext().getAssets()
                                         .open(assetName);
            int size = is.available();
            byte[] buffer = new byte[size];
            //noinspection ResultOfMethodCallIgnored
            is.read(buffer);
            html = new String(buffer);
            // Closed only on the success path; an exception thrown by open or read skips this
            // call.
            ViewUtils.closeQuietly(is);
        } catch (IOException e) {
            // File html not found
        }
        if (html == null ||
            "".equals(html)) {
            showMessage(R.string.err_policy_text_not_found);
        } else {
            HtmlDialog.newInstance(html)
                      .show(getChildFragmentManager(),
                            HtmlDialog.class.getSimpleName());
        }
    }
    
    /**
     * The tickets go into the arguments so they survive fragment recreation.
     */
    public static ReviewTicketsDialog newInstance(ArrayList<LockedTicket> tickets) {
        Bundle args = new Bundle();
        args.putParcelableArrayList("argTickets",
                                    tickets);
        ReviewTicketsDialog remaining = new ReviewTicketsDialog();
        remaining.setArguments(args);
        return remaining;
    }
    
    /**
     * Does nothing until onCreateView has bound the message bar.
     */
    public void showMessage(int messageId) {
        if (messageBar != null) {
            messageBar.setText(messageId);
        }
    }
    
    /**
     * @param context This class can be attached only to {@link ReviewListener} implementation.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // An activity host takes priority; otherwise the parent fragment must implement
        // ReviewListener.
        if (context instanceof ReviewListener) {
            listener = (ReviewListener) context;
        } else if (getParentFragment() instanceof ReviewListener) {
            listener = (ReviewListener) getParentFragment();
        } else {
            throw new RuntimeException(getClass().getSimpleName() +
                                       " can be attached only to " +
                                       ReviewListener.class.getSimpleName() +
                                       " implementation.");
        }
    }
    
    /**
     * @param recent Gets the {@link LockedTicket} list and the current language.
     */
    @Override
    public void onCreate(@Nullable Bundle recent) {
        super.onCreate(recent);
        setStyle(AppCompatDialogFragment.STYLE_NO_TITLE,
                 R.style.MainDialog);
        if (getArguments() != null) {
            tickets = getArguments().getParcelableArrayList("argTickets");
        }
        // Read once per instance; TicketItem uses it for every localized name.
        language = getString(R.string.app_lang);
    }
    
    /**
     * Initializes Time Left UI component and Terms&Conditions reference.
     *
     * @return {@link ListView} of reserved tickets, final price and
     * <br>available time for the payment process and buttons.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        DialogReviewTicketsBinding dialogBinding = DialogReviewTicketsBinding.inflate(inflater);
        messageBar = dialogBinding.msgError;
        ticketList = dialogBinding.ticketList;
        totalText = dialogBinding.total;
        timerText = dialogBinding.timer;
        dialogBinding.cancelButton.setOnClickListener(closeClickListener);
        confirmButton = dialogBinding.purchaseButton;
        confirmButton.setOnClickListener(confirmClickListener);
        confirmButton.setText(getString(R.string.btn_purchase));
        // Starts disabled; only the checkbox listener or populateReview can enable it.
        confirmButton.setEnabled(false);
        termsCheckBox = dialogBinding.agreeCheckBox;
        // The same listener instance is also called by hand from populateReview and the timer to
        // recompute the button.
        termsCheckBox.setOnCheckedChangeListener(termsCheckedListener);
        TextViewAccent termsView = dialogBinding.termsText;
        ViewUtils.underlineText(termsView);
        // Terms and policy share one click listener, and onPolicyClicked tells them apart by view
        // id.
        termsView.setOnClickListener(viewPolicyClickListener);
        TextViewAccent policyView = dialogBinding.policyText;
        ViewUtils.underlineText(policyView);
        policyView.setOnClickListener(viewPolicyClickListener);
        // Filling is deferred until after the view is returned and attached; it runs on the main
        // thread through the button's handler, which is why populateReview rechecks getView.
        confirmButton.postDelayed(() -> populateReview(),
                                  200);
        return dialogBinding.getRoot();
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
    
    /**
     * @return class name
     */
    @NonNull
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
    
    /**
     * Listener fields hold method-reference lambdas so each view gets one stable instance.
     */
    private final View.OnClickListener closeClickListener = view -> onCloseClicked(view);
    private final View.OnClickListener confirmClickListener = view -> onConfirmClicked(view);
    private final CompoundButton.OnCheckedChangeListener termsCheckedListener = (button,
                                                                                 value) -> onTermsToggled(button,
                                                                                                          value);
    
    private final View.OnClickListener viewPolicyClickListener = view -> onPolicyClicked(view);
    
    /**
     * Host contract for starting the purchase after review.
     */
    public interface ReviewListener {
        /**
         * Notifies purchase process start
         *
         */
        void onConfirmed();

    }
    
    /**
     * Precomputes every display string for one ticket, so binding a row only copies values into
     * views. Departure and arrival times are parsed from the raw timestamps and formatted in the
     * time zone of the origin and destination stations, and a time that cannot be parsed becomes
     * an empty string.
     */
    private class TicketItem {
        final String fromName;
        final String destination;
        final String trainName;
        final String coachName;
        final String coachClass;
        final double price;
        final String departureTime;
        final String arrivalTime;
        final String seatNumber;
        final SeatType seatType;
        final String passengerName;
        
        TicketItem(LockedTicket ticket) {
            CurrencyFormat currencyFormat =
                CurrencyFormat.forCurrency(SettingsManager.getInstance().getCurrencyCode());
            
            coachClass = ticket.coach.getCoachClassName(language);
            
            // Rounded with the settings currency; populateReview sums these rounded values.
            price = currencyFormat.round(ticket.getTicketPrice());
            
            fromName = ticket.from.getLocalizedName(language);
            
            Date tmp = null;
            try {
                tmp = DateFormatter.parseDate(ticket.timeStart);
            } catch (ParseException ignored) {
            
            }
            // Departure uses the origin station's zone and arrival uses the destination's zone, so
            // each time reads as local at that station.
            departureTime = tmp == null ? "" : DateFormatter.formatTime(tmp,
                                                                        Station.getStationZone(ticket.from.id));
            
            destination = ticket.to.getLocalizedName(language);
            tmp = null;
            try {
                tmp = DateFormatter.parseDate(ticket.timeFinish);
            } catch (ParseException ignored) {
            
            }
            arrivalTime = tmp == null ? "" : DateFormatter.formatTime(tmp,
                                                                      Station.getStationZone(ticket.to.id));
            
            trainName = ticket.train.name;
            coachName = ticket.coach.name;
            Place place = ticket.seat;
            SeatType seatType1;
            // Seat type is chosen as follows: an assigned seat gives NORMAL with its number. No
            // seat with a coach service point of type "COACH" gives STANDING. No seat and any
            // other or missing service point gives ANY_SEAT, with an empty seat number in both of
            // those cases.
            if (place == null) {
                seatNumber = "";
                ServicePoint servicePoint = ticket.coach.servicePoint;
                if (servicePoint == null ||
                    !"COACH".equals(servicePoint.type)) {
                    seatType1 = SeatType.ANY_SEAT;
                } else {
                    seatType1 = SeatType.STANDING;
                }
            } else {
                seatType1 = SeatType.NORMAL;
                seatNumber = place.number;
            }
            seatType = seatType1;
            
            passengerName = ticket.person.getNameFull();
        }
    }
    
    /**
     * Drives the seat text chosen in TicketItemViewHolder.bind.
     */
    private enum SeatType {
        NORMAL,
        STANDING,
        ANY_SEAT
    }
    
    /**
     * Adapter for the review list with one row per TicketItem.
     */
    private class TicketAdapter
            extends ArrayAdapter<TicketItem> {
        TicketAdapter(@NonNull Context context,
                      int resource,
                      @NonNull List<TicketItem> objects) {
            super(context,
                  resource,
                  objects);
        }
        
        @NonNull
        @Override
        public View getView(int position,
                            @Nullable View convertView,
                            @NonNull ViewGroup parent) {
            // Views are reused: a new row gets its holder stored as the tag, and a recycled row
            // gets the holder back from that tag.
            View v = convertView;
            TicketItemViewHolder holder;
            if (v == null) {
                v = View.inflate(getContext(),
                                 R.layout.item_ticket_review,
                                 null);
                holder = new TicketItemViewHolder(v);
                v.setTag(holder);
            } else {
                holder = (TicketItemViewHolder) v.getTag();
            }
            holder.bind(getItem(position));
            return v;
        }
        
        /**
         * Caches the row's child views so the lookups happen once per inflated row.
         */
        private class TicketItemViewHolder {
            final TextView messageView;
            LabeledTextView trainView;
            LabeledTextView classView;
            TextView passengerView;
            TextView priceView;
            
            LabeledTextView departureView;
            LabeledTextView destinationView;
            TextView departureDateView;
            TextView destinationDateView;
            
            LabeledTextView coachView;
            LabeledTextView seatView;
            
            final ViewGroup placeContainer;
            
            TicketItemViewHolder(View v) {
                trainView = v.findViewById(R.id.item_sc_train);
                classView = v.findViewById(R.id.item_sc_class);
                passengerView = v.findViewById(R.id.item_sc_person_name);
                priceView = v.findViewById(R.id.item_sc_price);
                departureView = v.findViewById(R.id.item_sc_departure);
                destinationView = v.findViewById(R.id.item_sc_destination);
                departureDateView = v.findViewById(R.id.item_sc_date_departure);
                destinationDateView = v.findViewById(R.id.item_sc_date_destination);
                coachView = v.findViewById(R.id.item_sc_coach);
                seatView = v.findViewById(R.id.item_sc_seat);
                placeContainer = v.findViewById(R.id.item_ticket_review_container_place);
                messageView = v.findViewById(R.id.item_ticket_review_message);
            }
            
            /**
             * The price is reformatted on every bind with the settings currency. STANDING and
             * ANY_SEAT show fixed strings in place of a seat number. The place container is always
             * shown and the message view always hidden.
             */
            void bind(TicketItem item) {
                trainView.setText(item.trainName);
                classView.setText(item.coachClass);
                passengerView.setText(item.passengerName);
                CurrencyFormat currencyFormat =
                    CurrencyFormat.forCurrency(SettingsManager.getInstance().getCurrencyCode());
                priceView.setText(DateFormatter.formatAmount(item.price,
                                                             currencyFormat.getPrecision(),
                                                             currencyFormat.getCurrencyCode()));
                departureView.setText(item.fromName);
                destinationView.setText(item.destination);
                departureDateView.setText(item.departureTime);
                destinationDateView.setText(item.arrivalTime);
                coachView.setText(item.coachName);
                switch (item.seatType) {
                    case STANDING:
                        seatView.setText(R.string.seat_standing_number);
                        break;
                    case ANY_SEAT:
                        seatView.setText(R.string.seat_unseated);
                        break;
                    case NORMAL:
                    default:
                        seatView.setText(item.seatNumber);
                        break;
                }
                placeContainer.setVisibility(View.VISIBLE);
                messageView.setVisibility(View.GONE);
            }
        }
    }
}
