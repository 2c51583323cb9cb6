/*
 * Shows tickets in a list, with one TicketViewHolder per inflated row, and lets setTickets replace
 * the whole list from any thread.
 */
package app.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.Ticket;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;

import java.util.ArrayList;
import java.util.List;

import app.trip.TicketViewHolder;

public final class TicketFareAdapter extends ArrayAdapter<Ticket> {

    /**
     * 8 dp, converted to pixels once from the application context and passed to every holder.
     */
    private final int itemPadding = ViewUtils.dpToPx(App.getContext(), 8);

    public TicketFareAdapter(Context context, ArrayList<Ticket> tickets) {
        super(context, R.layout.item_ticket_fare, tickets);
    }

    @Override
    @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        TicketViewHolder holder;
        View view;

        // A new row gets a new holder; a recycled row reuses the holder stored in its tag, so
        // every row must come from this method.
        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_ticket_fare, parent, false);
            holder = new TicketViewHolder(view, itemPadding);
        } else {
            view = convertView;
            holder = (TicketViewHolder) view.getTag();
        }

        Ticket ticket = getItem(position);

        holder.bind(ticket);
        view.setTag(holder);

        return view;
    }

    private void applyTickets(List<Ticket> tickets) {
        clear();
        addAll(tickets);
    }

    /**
     * On the main thread the list is swapped at once; on any other thread the swap is posted and
     * reads the passed list only when it runs. The swap clears the adapter's own backing list, so
     * passing that same list here would leave the adapter empty.
     */
    public void setTickets(List<Ticket> tickets) {

        final Runnable runnable = () -> applyTickets(tickets);

        if (ViewUtils.isMainThread()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
