/*
 * Shows Fare items and marks each one that matches a ticket already in the local box store, by
 * fare id and by expiry date. The ticket list is read once, in the constructor. New fares come in
 * through setFares, which posts the replacement to the main thread. A tap on a row comes back
 * through onFareClick and reaches the optional FareSelectListener.
 */
package app.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.Fare;
import com.garratro.billet.commonlib.data.dto.Ticket;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;

import java.util.ArrayList;
import java.util.List;

import app.trip.FareClickListener;
import app.trip.FareViewHolder;
import comparison.DateComparator;

public final class FareAdapter extends ArrayAdapter<Fare> implements FareClickListener {

    public interface FareSelectListener {
        void onFareSelected(Fare fare);
    }

    private final FareSelectListener listener;
    /**
     * 8 dp, converted to pixels once and passed to every FareViewHolder.
     */
    private final int padding;
    public List<Fare> fares;

    private final List<Ticket> tickets;

    public FareAdapter(Context context, FareSelectListener listener) {
        super(context, R.layout.item_fare, new ArrayList<>());
        this.listener = listener;
        this.padding = ViewUtils.dpToPx(App.getContext(), 8);

        this.tickets = App.getBoxStore().boxFor(Ticket.class).getAll();
    }

    private void replaceFares(List<Fare> fares) {
        clear();
        addAll(fares);
        this.fares = fares;
    }

    @Override
    public void onFareClick(Fare fare) {
        // The listener may be null, in which case taps are ignored.
        if (listener != null) {
            listener.onFareSelected(fare);
        }
    }

    public void setFares(List<Fare> fares) {
        // Posting to the main looper lets callers hand over fares from any thread. The replacement
        // runs later, not before setFares returns, so fares is still the old list right after this
        // call.
        new Handler(Looper.getMainLooper()).post(() -> replaceFares(fares));
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        FareViewHolder vh;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_fare, parent, false);
            vh = new FareViewHolder(view, this, padding);
        } else {
            vh = (FareViewHolder) view.getTag();
        }

        Fare fare = getItem(position);
        boolean ticketBought = false;
        // A fare counts as bought if any stored ticket has the same fare id and an expiry time
        // that DateComparator reports equal. The scan stops at the first match.
        for (Ticket t : tickets) {
            if ((t.getFareId() == fare.getId()) && fare.getExpiryDate() != null
                    && (DateComparator.compare(t.getExpiryDate().getTime(), fare.getExpiryDate().getTime()) == 0)) {
                ticketBought = true;
                break;
            }
        }
        if (fare != null) {
            vh.bind(fare, ticketBought);
        }

        view.setTag(vh);
        return view;
    }
}
