/*
 * Typed access to the item_ticket layout (TicketListAdapter): date and number, status, stations,
 * times, train, coach, seat, passenger, price, the select, edit, share and refund buttons and the
 * status banner.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garratro.billet.clientv2.control.LabeledTextView;
import com.garratro.billet.commonlib.control.ImageButtonAccent;
import com.saptco.android.afct.R;

/**
 * Binds one ticket row: the constructor runs findViewById once for each of the sixteen views and
 * keeps them as final fields, so an adapter can fill and wire a row without searching it again.
 * inflate is the only way in and builds the row with no parent.
 */
public final class TicketItemBinding {
    private final LinearLayout rootView;
    public final LabeledTextView dateAndTicketText;
    public final LabeledTextView statusText;
    public final LabeledTextView fromStationText;
    public final LabeledTextView toStationText;
    public final TextView departureTimeText;
    public final TextView arrivalTimeText;
    public final LabeledTextView trainNameText;
    public final LabeledTextView coachNameText;
    public final LabeledTextView seatNumberText;
    public final LabeledTextView passengerNameText;
    public final TextView priceText;
    public final ImageButtonAccent selectButton;
    public final ImageButtonAccent editButton;
    public final ImageButtonAccent shareButton;
    public final ImageButtonAccent refundButton;
    public final TextView statusBanner;

    private TicketItemBinding(View root) {
        // The cast throws ClassCastException if the item_ticket root is not a LinearLayout. The
        // lookups below are not checked, so any missing ID leaves its field null instead of
        // failing here.
        rootView = (LinearLayout) root;
        dateAndTicketText = root.findViewById(R.id.item_ticket_date_and_number);
        statusText = root.findViewById(R.id.item_ticket_status);
        fromStationText = root.findViewById(R.id.item_ticket_from);
        toStationText = root.findViewById(R.id.item_ticket_to);
        departureTimeText = root.findViewById(R.id.item_ticket_departure_time);
        arrivalTimeText = root.findViewById(R.id.item_ticket_arrival_time);
        // Most texts are LabeledTextView, while the two times, the price and the banner are plain
        // TextView, and the four actions are ImageButtonAccent.
        trainNameText = root.findViewById(R.id.item_ticket_train);
        coachNameText = root.findViewById(R.id.item_ticket_coach);
        seatNumberText = root.findViewById(R.id.item_ticket_seat);
        passengerNameText = root.findViewById(R.id.item_ticket_passenger);
        priceText = root.findViewById(R.id.item_ticket_price);
        selectButton = root.findViewById(R.id.item_ticket_btn_select);
        editButton = root.findViewById(R.id.item_ticket_btn_edit);
        shareButton = root.findViewById(R.id.item_ticket_btn_share);
        refundButton = root.findViewById(R.id.item_ticket_btn_refund);
        statusBanner = root.findViewById(R.id.item_ticket_status_banner);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static TicketItemBinding inflate(LayoutInflater inflater) {
        // With no parent, the root's layout parameters are not resolved against a list, and the
        // caller attaches the row.
        return new TicketItemBinding(inflater.inflate(R.layout.item_ticket, null, false));
    }
}
