/*
 * Fills one ticket-list row, which is either a divider or a ticket card showing tag name, local
 * name and start, expiry and purchase dates. bind switches between the two sets of views on
 * ticket.isDivider and, for a real ticket, sets uniform margins and a background chosen by
 * validity. It is a plain class rather than a RecyclerView.ViewHolder, so the caller keeps the
 * instance and calls bind for each item.
 */
package app.trip;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garratro.billet.commonlib.data.dto.Ticket;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.saptco.android.afct.R;

public class TicketViewHolder {
    /**
     * Used as the margin on all four sides of a ticket card.
     */
    private final int padding;

    private final LinearLayout container;

    private final LinearLayout tagContainer;

    private final TextView tagNameView;
    private final TextView startDateView;
    private final TextView endDateView;
    private final TextView localNameView;
    private final TextView purchaseDateView;
    private final TextView dividerView;


    public TicketViewHolder(View view, int padding) {
        this.padding = padding;
        container = view.findViewById(R.id.item_ticket_container);
        tagContainer = view.findViewById(R.id.item_ticket_container_tag);
        tagNameView = view.findViewById(R.id.item_ticket_tag_name);
        startDateView = view.findViewById(R.id.item_ticket_start_date);
        endDateView = view.findViewById(R.id.item_ticket_end_date);
        localNameView = view.findViewById(R.id.item_ticket_name_local);
        purchaseDateView = view.findViewById(R.id.item_ticket_date_purchase);
        dividerView = view.findViewById(R.id.item_ticket_divider);
    }

    /**
     * Every view's visibility is set on both branches so a reused row shows no state left over
     * from its previous item.
     */
    public void bind(Ticket ticket) {
        if (ticket.isDivider) {
            tagContainer.setVisibility(View.GONE);
            startDateView.setVisibility(View.GONE);
            endDateView.setVisibility(View.GONE);
            localNameView.setVisibility(View.GONE);
            purchaseDateView.setVisibility(View.GONE);
            dividerView.setVisibility(View.VISIBLE);
        } else {
            tagContainer.setVisibility(View.VISIBLE);
            startDateView.setVisibility(View.VISIBLE);
            endDateView.setVisibility(View.VISIBLE);
            localNameView.setVisibility(View.VISIBLE);
            purchaseDateView.setVisibility(View.VISIBLE);
            dividerView.setVisibility(View.GONE);

            tagNameView.setText(ticket.getTagName());
            localNameView.setText(ticket.getNameLocal());

            String start = container.getContext().getString(R.string.item_ticket_start);
            // Each date line is a resource label, a space, then the formatted date or a fallback;
            // a missing start date shows the same never-expires text as a missing expiry date.
            start += " " + (ticket.getStartDate() != null ? DateFormatter.formatLocalDate(ticket.getStartDate()) :
                    container.getContext().getString(R.string.item_ticket_expire_never));
            startDateView.setText(start);

            String expire = container.getContext().getString(R.string.item_ticket_expire);
            expire += " " + (ticket.getExpiryDate() != null ? DateFormatter.formatLocalDate(ticket.getExpiryDate()) :
                    container.getContext().getString(R.string.item_ticket_expire_never));
            endDateView.setText(expire);
            String purchase = container.getContext().getString(R.string.item_ticket_purchase_date);
            purchase += " " + (ticket.getPurchaseDate() != null ? DateFormatter.formatLocalDate(ticket.getPurchaseDate()) :
                    container.getContext().getString(R.string.item_ticket_purchase_date_not_set));
            purchaseDateView.setText(purchase);

            // The cast throws ClassCastException unless the container sits in a LinearLayout;
            // divider rows keep whatever margins they already have.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) container.getLayoutParams();
            params.setMargins(padding, padding, padding, padding);
            container.setLayoutParams(params);
        }

        // Dividers get no background, while tickets get the active drawable when isValid() is true
        // and the inactive one otherwise.
        if (ticket.isDivider) {
            container.setBackground(null);
        } else {
            Drawable background = androidx.core.content.ContextCompat.getDrawable(
                            ticket.isValid() ? container.getContext()
                                    : container.getContext(), ticket.isValid() ? R.drawable.bg_item_ticket_active : R.drawable.bg_item_ticket_inactive);
            container.setBackground(background);
        }
    }

}
