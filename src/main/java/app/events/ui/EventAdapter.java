/*
 * Backs a list of EventEntry rows built from the item_event layout. getView reuses each row's
 * EventItemViewHolder through the view's tag, and each holder reports taps back to
 * onEventSelected. That method forwards a tap to the EventSelectListener given at construction,
 * unless it falls within the ignore window. updateEvents replaces the whole data set on the main
 * thread.
 */
package app.events.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.garratro.billet.commonlib.data.dto.EventEntry;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.saptco.android.afct.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class EventAdapter extends ArrayAdapter<EventEntry> implements EventItemViewHolder.EventClickListener {
    private final EventSelectListener listener;

    /**
     * Wall-clock millis of the last forwarded click. It starts at 0, so the first click always
     * passes.
     */
    private long lastClickTime;

    public EventAdapter(Context context, EventSelectListener listener, ArrayList<EventEntry> dataSet) {
        super(context, R.layout.item_event, dataSet);
        this.listener = listener;
    }

    @Override
    public void onEventSelected(EventEntry entry) {
        // Ignore repeated clicks within one second
        Date time = new Date();
        // Example: the last click was forwarded at 4500 ms and this click comes at 5200 ms; 700 is
        // below 1000, so it is dropped.
        if(time.getTime() - lastClickTime < 1000)return;
        listener.onEventSelected(entry);
        // Read after the listener returns, so time spent inside the listener lengthens the ignore
        // window.
        lastClickTime = new Date().getTime();
    }

    private void replaceItems(List<EventEntry> items) {
        clear();
        addAll(items);
    }

    public void updateEvents(List<EventEntry> items) {
        // clear and addAll change the adapter's backing list, so the swap is posted to the main
        // thread rather than run on the caller's thread.
        AppUtils.runOnMainThread(() -> replaceItems(items));
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final EventEntry entry = getItem(position);

        final EventItemViewHolder viewHolder;

        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_event, parent, false);
            viewHolder = new EventItemViewHolder(view, this);
        } else {
            // A recycled row always carries a holder, because every pass through this method sets
            // the tag below.
            viewHolder = (EventItemViewHolder) view.getTag();
        }

        viewHolder.bind(entry);
        view.setTag(viewHolder);

        return view;
    }

    public interface EventSelectListener {
        void onEventSelected(EventEntry entry);
    }
}
