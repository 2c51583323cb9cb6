/*
 * The views of one row of a stop's schedule (layout item_stop_schedule_ex): the clickable row, the
 * bus name and its arrival time. bind checks them on a row already inflated.
 */
package binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.saptco.android.afct.R;

public final class ItemStopScheduleBinding {
  public final LinearLayout rowView;
  public final TextView nameView;
  public final TextView timeView;

  private ItemStopScheduleBinding(LinearLayout rowView, TextView nameView, TextView timeView) {
    this.rowView = rowView;
    this.nameView = nameView;
    this.timeView = timeView;
  }

  public static ItemStopScheduleBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.name_view;
      TextView nameView = ViewBindings.findChildViewById(rootView, id);
      if (nameView == null) {
        break missingId;
      }
      id = R.id.time_view;
      TextView timeView = ViewBindings.findChildViewById(rootView, id);
      if (timeView == null) {
        break missingId;
      }
      return new ItemStopScheduleBinding((LinearLayout) rootView, nameView, timeView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
