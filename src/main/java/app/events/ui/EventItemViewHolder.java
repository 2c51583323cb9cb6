/*
 * Holds the views of one event row, fills them from an EventEntry, and reports a click on the row
 * together with the last bound entry. The constructor looks up each view once, fixes the text size
 * at 20 sp and sets the status icons to the closed state for good. bind then fills in the date,
 * the amount and either payment or top-up text.
 */
package app.events.ui;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garratro.billet.commonlib.data.dto.EventEntry;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.saptco.android.afct.R;
import currency.CurrencyFormat;

import java.util.Date;

@SuppressLint("SetTextI18n")
public class EventItemViewHolder {

    /**
     * The last entry passed to bind. A click before any bind reports null.
     */
    private EventEntry event;
    private EventClickListener listener;

    private final ViewGroup line1;
    private final TextView dateText;
    private final TextView actionText;
    private final TextView sumText;
    private final TextView actionTypeText;

    /**
     * A single listener instance, created once and set on the row in the constructor.
     */
    private final View.OnClickListener clickListener = this::onItemClick;

    public interface EventClickListener {
        void onEventSelected(EventEntry event);
    }

    public EventItemViewHolder(View itemView, EventClickListener listener) {
        this.listener = listener;
        this.line1 = itemView.findViewById(R.id.item_event_line1);
        this.dateText = itemView.findViewById(R.id.item_event_date);
        this.dateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        this.actionText = itemView.findViewById(R.id.item_event_action);
        this.actionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        this.sumText = itemView.findViewById(R.id.item_event_sum);
        this.sumText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        this.actionTypeText = itemView.findViewById(R.id.item_event_action_type);
        this.actionTypeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        // These icons are never touched again, so every row shows only the closed status icon.
        itemView.findViewById(R.id.item_event_icon_status_open_tap_group).setVisibility(View.INVISIBLE);
        itemView.findViewById(R.id.item_event_icon_status_closed).setVisibility(View.VISIBLE);
        itemView.findViewById(R.id.item_event_icon_status_open).setVisibility(View.GONE);
        itemView.setOnClickListener(clickListener);
    }

    private void onItemClick(View view) {
        if (view == null) return;
        listener.onEventSelected(event);
    }

    /**
     * A null item is ignored and leaves the previous entry and texts in place, which matters when
     * the row is reused.
     */
    public void bind(EventEntry item) {
        if (item == null) return;
        this.event = item;

        line1.setVisibility(View.VISIBLE);

        Date date = item.getDate();
        if (date != null) {
            dateText.setText(DateFormatter.formatDateAndTime(date));
        } else {
            dateText.setText(null);
        }
        CurrencyFormat currencyFormat  = CurrencyFormat.forCode(item.getCurrency());
        // The amount is shown with 0 decimals and the symbol for the entry's own currency, not the
        // app setting.
        sumText.setText(
                DateFormatter.formatDecimalWithUnit(item.getAmount(), 0, currencyFormat.getSymbol())
        );

        if (item.isPayment()) {
            // The payment label depends only on whether idtagType equals "virtual_card".
            actionText.setText(
                    "virtual_card".equals(item.idtagType)?
                            "Ridepay Ticket Payment": "MPESA Ticket Payment"
            );
            actionTypeText.setVisibility(View.VISIBLE);
            // The detail line prefers the terminalId parameter, then getTerminalId(), and falls
            // back to the description when both are empty.
            if (item.parameters != null && !TextUtils.isEmpty(item.parameters.get("terminalId"))) {
                actionTypeText.setText(item.parameters.get("terminalId"));
            } else if (!TextUtils.isEmpty(item.getTerminalId())) {
                actionTypeText.setText(item.getTerminalId());
            } else {
                actionTypeText.setText(item.getDescription());
            }
        } else {
            actionText.setText("Top up Transit Card from MPESA");
            // Non-payment entries hide the detail line with GONE, which removes the space it would
            // take.
            actionTypeText.setVisibility(View.GONE);
        }
    }
}
