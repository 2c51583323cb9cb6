/*
 * Shows TrainTicket objects as list rows and sends taps on each row's buttons to a caller-supplied
 * TicketActionListener, along with the ticket bound to that row. getView inflates a
 * TicketItemBinding only when no recycled view is offered, keeps a TicketViewHolder as the row's
 * tag, and always rebinds it to the ticket at that position. bind fills in the dates, status,
 * stations, times, seat, passenger and price. It ends by choosing between the status banner and
 * the four action buttons.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garratro.billet.clientv2.control.LabeledTextView;
import com.garratro.billet.commonlib.control.ImageButtonAccent;
import com.garratro.billet.commonlib.data.dtotrain.Station;
import com.garratro.billet.commonlib.data.dtotrain.TrainTicket;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.saptco.android.afct.R;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import binding.TicketItemBinding;
import currency.CurrencyFormat;

public final class TicketListAdapter extends ArrayAdapter<TrainTicket> {

    /**
     * Edit, share and refund callbacks also receive the tapped view; select receives only the
     * ticket.
     */
    public interface TicketActionListener {
        void onTicketSelect(TrainTicket ticket);
        void onTicketEdit(View v, TrainTicket ticket);
        void onTicketShare(View v, TrainTicket ticket);
        void onTicketRefund(View v, TrainTicket ticket);
    }

    /**
     * Every row's button taps reach this listener without a null check.
     */
    private final TicketActionListener listener;
    private final LayoutInflater inflater;

    /**
     * getView builds rows through TicketItemBinding, not from the layout id handed to the
     * superclass here.
     */
    public TicketListAdapter(Context context, TicketActionListener listener, List<TrainTicket> tickets) {
        super(context, R.layout.item_account, tickets);
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        TicketViewHolder vh;
        if (view == null) {
            // A new row gets a new holder, whose constructor wires the click listeners once, so
            // recycled rows only need rebinding.
            TicketItemBinding b = TicketItemBinding.inflate(inflater);
            view = b.getRoot();
            vh = new TicketViewHolder(b);
        } else {
            // A recycled row reuses the holder an earlier call stored with setTag below.
            vh = (TicketViewHolder) view.getTag();
        }
        TrainTicket ticket = getItem(position);
        vh.bind(ticket);
        view.setTag(vh);
        return view;
    }

    /**
     * Keeps the row's child views and the last ticket bound, so a tap reports the ticket shown
     * now, not the one the row was first built for.
     */
    public class TicketViewHolder {

        private final LabeledTextView dateAndTicketText;

        private final LabeledTextView statusText;

        private final LabeledTextView fromStationText;

        private final LabeledTextView toStationText;

        private final TextView departureTimeText;

        private final TextView arrivalTimeText;

        private final LabeledTextView trainNameText;

        private final LabeledTextView coachNameText;

        private final LabeledTextView seatNumberText;

        private final LabeledTextView passengerNameText;

        private final TextView priceText;

        private final ImageButtonAccent selectButton;

        private final ImageButtonAccent editButton;

        private final ImageButtonAccent shareButton;

        private final ImageButtonAccent refundButton;

        private final TextView statusBanner;

        /**
         * Read from the app_lang string resource once per holder and used to pick the localized
         * station names.
         */
        private final String langCode;

        private TrainTicket ticket;

        public TicketViewHolder(TicketItemBinding binding) {
            langCode = getContext().getString(R.string.app_lang);
            dateAndTicketText = binding.dateAndTicketText;
            statusText = binding.statusText;
            fromStationText = binding.fromStationText;
            toStationText = binding.toStationText;
            departureTimeText = binding.departureTimeText;
            arrivalTimeText = binding.arrivalTimeText;
            trainNameText = binding.trainNameText;
            coachNameText = binding.coachNameText;
            seatNumberText = binding.seatNumberText;
            passengerNameText = binding.passengerNameText;
            priceText = binding.priceText;
            selectButton = binding.selectButton;
            selectButton.setOnClickListener(this::onSelectClick);
            editButton = binding.editButton;
            editButton.setOnClickListener(this::onEditClick);
            shareButton = binding.shareButton;
            shareButton.setOnClickListener(this::onShareClick);
            refundButton = binding.refundButton;
            refundButton.setOnClickListener(this::onRefundClick);
            statusBanner = binding.statusBanner;
        }

        /**
         * Each handler reads the ticket field at tap time, which getView sets through bind before
         * returning the row.
         */
        private void onSelectClick(View v) {
            listener.onTicketSelect(ticket);
        }

        private void onEditClick(View v) {
            listener.onTicketEdit(v, ticket);
        }

        private void onShareClick(View v) {
            listener.onTicketShare(v, ticket);
        }

        private void onRefundClick(View v) {
            listener.onTicketRefund(v, ticket);
        }

        /**
         * true shows only the status banner and hides all four buttons; false does the reverse, so
         * the banner and the buttons never show together.
         */
        private void setActionsVisible(boolean shown) {
            statusBanner.setVisibility(shown ? View.VISIBLE : View.GONE);
            refundButton.setVisibility(shown ? View.GONE : View.VISIBLE);
            selectButton.setVisibility(shown ? View.GONE : View.VISIBLE);
            editButton.setVisibility(shown ? View.GONE : View.VISIBLE);
            shareButton.setVisibility(shown ? View.GONE : View.VISIBLE);
        }

        public void bind(TrainTicket ticket) {
            this.ticket = ticket;

            // If the value cannot be parsed as an ISO date-time, the raw createdDate string is
            // shown instead.
            String createDate = ticket.createdDate;
            try {
                Date d = DateFormatter.parseIsoDateTime(createDate);
                createDate = DateFormatter.formatLocalDate(d);
            } catch (ParseException ignored) {}
            String ticketNumber = "";
            dateAndTicketText.setText(getContext().getString(R.string.date_and_ticket_template, createDate, ticketNumber));

            int act_status = ticket.act_status;
            // Statuses outside 1..14 fall back to index 0 of the enr_ticket_states array; for
            // example, status 20 shows entry 0 and status 3 shows entry 3.
            if (act_status < 1 || act_status > 14) {
                act_status = 0;
            }
            statusText.setText(getContext().getResources().getStringArray(R.array.enr_ticket_states)[act_status]);

            if (ticket.from != null) {
                fromStationText.setText(ticket.from.getLocalizedName(langCode));
            }
            if (ticket.to != null) {
                toStationText.setText(ticket.to.getLocalizedName(langCode));
            }

            // The time is shown in the zone of the departure station, looked up by its id; with no
            // station the zone passed is null. Any exception, not only a parse error, leaves the
            // raw timeStart string in place.
            String departureTime = ticket.timeStart;
            try {
                Date d = DateFormatter.parseIsoDateTime(ticket.timeStart);
                departureTime = DateFormatter.formatDateInZone(d, ticket.from == null ? null : Station.getStationZone(ticket.from.id));
            } catch (Exception ignored) {}
            departureTimeText.setText(departureTime);

            // Works like departure, but uses the arrival station's zone and falls back to the raw
            // timeFinish.
            String destinationTime = ticket.timeFinish;
            try {
                Date d = DateFormatter.parseIsoDateTime(ticket.timeFinish);
                destinationTime = DateFormatter.formatDateInZone(d, ticket.to == null ? null : Station.getStationZone(ticket.to.id));
            } catch (Exception ignored) {}
            arrivalTimeText.setText(destinationTime);

            if (ticket.train != null) {
                trainNameText.setText(ticket.train.name);
            }
            if (ticket.coach != null) {
                coachNameText.setText(ticket.coach.name);
            }

            // Stays null without a seat or seat number, so the seat text is still overwritten on
            // every bind.
            String seatNumber = null;
            if (ticket.seat != null && ticket.seat.number != null) {
                seatNumber = ticket.seat.number;
            }
            seatNumberText.setText(seatNumber);

            passengerNameText.setText(ticket.getPersonFullName());

            // The ticket's own amount takes priority; the string params.cost is parsed only when
            // amount is null.
            Double amount = ticket.amount;
            if (amount == null && ticket.params != null && ticket.params.cost != null) {
                try {
                    amount = Double.parseDouble(ticket.params.cost);
                } catch (NumberFormatException ignored) {}
            }
            if (amount != null) {
                // The amount is converted with the currency format for the settings' currency
                // code, then shown with that format's unit and precision.
                CurrencyFormat currencyFormat = CurrencyFormat.of(SettingsManager.getInstance().getCurrencyCode());
                amount = currencyFormat.convert(amount);
                priceText.setText(DateFormatter.formatDecimalWithUnit(amount, currencyFormat.getUnit(), currencyFormat.getPrecision()));
                priceText.setVisibility(View.VISIBLE);
            } else {
                priceText.setVisibility(View.GONE);
            }

            // Tests the raw act_status, not the clamped copy above, so only a stored value of 5
            // shows the banner.
            setActionsVisible(ticket.act_status == 5);
        }
    }
}
