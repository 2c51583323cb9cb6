/*
 * Shows EventEntry rows, each built by an EventViewHolder. The holder reports taps and error codes
 * back to this adapter, which passes them on to an EventListener. Item replacement is handed to
 * the main thread, and row taps are throttled to at most one per second.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.garratro.billet.commonlib.data.dto.EventEntry;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.trip.EventViewHolder;

import prefs.Prefs;

public final class EventAdapter extends ArrayAdapter<EventEntry> implements
    EventViewHolder.EventItemListener {

  private final EventListener listener;
  private final boolean tablet;
  private boolean clickable = true;
  /**
   * Time in milliseconds of the last forwarded tap. It starts at 0, so the first tap always gets
   * through.
   */
  private long lastTapTime;

  public EventAdapter(
      Context ctx,
      EventListener listener,
      ArrayList<EventEntry> coll
  ) {
    super(ctx, R.layout.item_event, coll);
    this.listener = listener;
    this.tablet = Prefs.isTablet(ctx);
  }

  private void replaceItems(List<EventEntry> accounts) {
    clear();
    addAll(accounts);
  }

  @Override
  public void onEventClick(EventEntry event) {
    // Ignore taps that come less than a second after the previous one
    if ((new Date()).getTime() - lastTapTime < 1000) return;
    // lastTapTime is stamped only after the listener returns. A tap 500 ms after one forwarded at
    // 10.0 s is therefore dropped.
    listener.onEventSelected(event);
    lastTapTime = (new Date()).getTime();
  }

  @Override public void onError(String code) {
    if (listener != null) listener.onEventCode(code);
  }

  public void setClickable(boolean clickable) {
    this.clickable = clickable;
  }

  public void replaceAllItems(final List<EventEntry> events) {
    // clear and addAll run together in one task handed to the ViewUtils main-thread helper, so the
    // list never shows a half-replaced state.
    ViewUtils.runOnMainThread(() -> replaceItems(events));
  }

  @Override
  public View getView(int position, View cnv, ViewGroup ptr) {
    EventViewHolder holder;


    EventEntry curEvent = getItem(position);
    if (cnv == null) {
      cnv = LayoutInflater.from(getContext()).inflate(R.layout.item_event,
          ptr, false);
      // clickable and tablet are read only when a holder is created. A setClickable call therefore
      // reaches only rows inflated after it, and recycled rows keep their old setting.
      holder = new EventViewHolder(cnv, this, clickable, tablet);
    } else
      holder = (EventViewHolder) cnv.getTag();
    holder.setExpandable(curEvent.isOpenTapGroup);

    holder.bind(curEvent);
    cnv.setTag(holder);

    return cnv;
  }

  public interface EventListener {

    void onEventSelected(EventEntry event);

    void onEventCode(String code);
  }
}
