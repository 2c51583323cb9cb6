/*
 * Shows one fare in a list row and reports a tap on the row to the listener, passing whichever
 * fare was bound last. `bind` fills the name, title, price, date range and purchased mark, and
 * applies the same margin on all four sides each time.
 */
package app.trip;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garratro.billet.commonlib.data.dto.Fare;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.saptco.android.afct.R;

import java.util.Date;

import currency.CurrencyFormat;

/**
 * Fare list item view holder.
 */
public class FareViewHolder
{
    /**
     * May be null, in which case taps are ignored.
     */
    private final FareClickListener listener;
    /**
     * Used as pixels for all four margins on every bind.
     */
    private final int margin;

    /**
     * Null until the first bind, so a tap before that passes null to the listener.
     */
    private Fare fare;

    private final LinearLayout container;
    private final TextView nameText;
    private final TextView titleText;
    private final TextView priceText;
    private final TextView datesText;
    private final ImageView purchasedIcon;

    public FareViewHolder(final View itemView, FareClickListener listener, int margin)
    {
        this.listener = listener;
        this.margin = margin;

        container = itemView.findViewById(R.id.item_fare_container);
        nameText = itemView.findViewById(R.id.item_fare_name);
        titleText = itemView.findViewById(R.id.item_fare_title);
        priceText = itemView.findViewById(R.id.item_fare_price);
        datesText = itemView.findViewById(R.id.item_fare_dates);
        purchasedIcon = itemView.findViewById(R.id.item_fare_purchased);

        // Attached once. The fare is read at tap time, so rebinding needs no new listener.
        container.setOnClickListener(v -> onFareClick(v));
    }

    private void onFareClick(View v)
    {
        if(listener != null) listener.onFareClick(fare);
    }

    /**
     * Binds fare to this view holder.
     */
    public void bind(Fare fare, boolean isPurchased)
    {
        // The fare must be non-null, since its getters are called directly.
        this.fare = fare;

        // Show fare info on view
        nameText.setText(fare.getName());
        titleText.setText(fare.getTitle());
        String priceStr = DateFormatter.formatAmount(fare.getPrice(), CurrencyFormat.forCurrency(fare.getCurrency()).getPrecision(), fare.getCurrency());
        priceText.setText(priceStr);
        Date from = fare.getStartDate();
        // Both dates are needed for the range. For example, a start date with no end date shows
        // the no-dates text.
        if(from != null && fare.getEndDate() != null)
        {
            String fromStr = DateFormatter.formatLocalDate(fare.getStartDate());
            String toStr = DateFormatter.formatLocalDate(fare.getEndDate());
            String datesStr = datesText.getContext().getString(R.string.item_fare_dates, fromStr, toStr);
            datesText.setText(datesStr);
        }
        else
        {
            datesText.setText(R.string.item_fare_no_dates);
        }
        purchasedIcon.setVisibility(isPurchased ? View.VISIBLE : View.GONE);

        // Set container margins
        ViewGroup.MarginLayoutParams params = (LinearLayout.LayoutParams) container.getLayoutParams();
        params.setMargins(margin, margin, margin, margin);
        container.setLayoutParams(params);
    }
}
