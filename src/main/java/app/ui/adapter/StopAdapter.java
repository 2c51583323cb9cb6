/*
 * Lists stops paired with a RouteTime, showing each stop's name in the locale given at
 * construction and its time in whole minutes. A row tap goes through the holder to the
 * StopSelectListener, carrying the stop that row was last bound to.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.garratro.billet.commonlib.data.dto.RouteDto;
import com.garratro.billet.commonlib.data.dto.Stop;
import com.saptco.android.afct.R;

import java.util.List;

import app.trip.StopSelectListener;

public final class StopAdapter extends ArrayAdapter<Pair<Stop,
    RouteDto.RouteTime>> {

  private final StopSelectListener listener;
  private final String locale;

  public StopAdapter(
      Context ctx,
      StopSelectListener listener,
      List<Pair<Stop, RouteDto.RouteTime>> coll,
      String locale
  ) {
    super(ctx, R.layout.item_stop, coll);
    this.listener = listener;
    this.locale = locale;
  }

  private void onStopTapped(Stop stop) {
    listener.onStopSelected(stop);
  }

  @Override
  public View getView(
      int position,
      View cnv,
      ViewGroup ptr
  ) {
    StopViewHolder holder;

    if (cnv == null) {
      cnv = LayoutInflater.from(getContext()).inflate(R.layout.item_stop,
          ptr, false);
      holder = new StopViewHolder(cnv);
    } else
      holder = (StopViewHolder) cnv.getTag();

    holder.bind(getItem(position), locale);
    cnv.setTag(holder);
    return cnv;
  }

  private class StopViewHolder {

    private final TextView nameView;
    private final TextView timeView;
    /**
     * Updated on every bind, so a recycled row reports the stop it now shows rather than the one
     * it was created for.
     */
    private Stop stop;

    private StopViewHolder(View root) {
      nameView = root.findViewById(R.id.item_stop_name);
      timeView = root.findViewById(R.id.item_stop_time);
      LinearLayout box = root.findViewById(R.id.item_stop_root);
      box.setOnClickListener(this::onRowClick);
    }

    private void onRowClick(View ignored) {
      onStopTapped(stop);
    }

    private void bind(
        Pair<Stop, RouteDto.RouteTime> val,
        String locale
    ) {
      stop = val.first;
      nameView.setText(stop.getName(locale));
      // Minutes are rounded to the nearest whole number, and a result below 1 leaves the time
      // blank. So 0.4 rounds to 0 and shows nothing, while 0.5 rounds to 1 and 2.6 rounds to 3,
      // both shown through the template.
      int minutes = Math.round(val.second.getMinutes());
      if (minutes < 1) timeView.setText(null);
      else
        timeView.setText(timeView.getContext().getString(
            R.string.munites_number_template, minutes));
    }
  }
}
