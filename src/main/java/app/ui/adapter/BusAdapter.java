/*
 * Lists buses paired with a RouteTime, each row showing a route-type icon, the bus number and a
 * time in whole minutes. A row tap goes through its holder to the BusListener, carrying the bus
 * that row was last bound to.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.garratro.billet.commonlib.data.Bus;
import com.garratro.billet.commonlib.data.dto.RouteDto;
import com.saptco.android.afct.R;

import java.util.List;

public final class BusAdapter extends ArrayAdapter<Pair<Bus, RouteDto.RouteTime>> {

  private final BusListener listener;

  public BusAdapter(
      Context ctx,
      BusListener listener,
      List<Pair<Bus, RouteDto.RouteTime>> coll
  ) {
    super(ctx, R.layout.item_bus, coll);
    this.listener = listener;
  }

  private void onBusTapped(Bus bus) {
    listener.onBusSelected(bus);
  }

  @Override
  public View getView(
      int position,
      View cnv,
      ViewGroup ptr
  ) {
    BusViewHolder holder;

    if (cnv == null) {
      cnv = LayoutInflater.from(getContext()).inflate(R.layout.item_bus,
          ptr, false);
      holder = new BusViewHolder(cnv);
    } else
      holder = (BusViewHolder) cnv.getTag();

    holder.bind(getItem(position));
    cnv.setTag(holder);
    return cnv;
  }

  public interface BusListener {

    void onBusSelected(Bus bus);
  }

  private class BusViewHolder {

    private final ImageView iconView;
    private final TextView numberView;
    private final TextView timeView;
    /**
     * Replaced on every bind, so a recycled row reports the bus it currently shows.
     */
    private Bus bus;

    public BusViewHolder(View root) {
      iconView = root.findViewById(R.id.item_bus_type_icon);
      numberView = root.findViewById(R.id.item_bus_number);
      timeView = root.findViewById(R.id.item_bus_time);
      // The whole item_bus_root box takes the click, rather than any single child view.
      LinearLayout box = root.findViewById(R.id.item_bus_root);
      box.setOnClickListener(this::onRowClick);
    }

    private void onRowClick(View ignored) {
      onBusTapped(bus);
    }

    public void bind(Pair<Bus, RouteDto.RouteTime> data) {
      bus = data.first;
      iconView.setImageResource(bus.getRouteTypeIconRes());
      numberView.setText(data.first.getNumber());
      // Rounded to the nearest minute and always shown through the template, even when 0. For
      // example, 0.4 becomes 0 and 2.6 becomes 3.
      int minutes = Math.round(data.second.getMinutes());
      timeView.setText(
          timeView.getContext().getString(R.string.munites_number_template,
              minutes));
    }
  }
}
