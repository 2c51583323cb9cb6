/*
 * Binds a bus row of the transit map's route bus list (item_bus_ex): the row that selects the bus,
 * its name and the button that opens its stops.
 */
package binding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.saptco.android.afct.R;

/**
 * Wraps an already inflated bus row. bind looks up the select area, the name text and the detail
 * button, and builds the binding only when all three are present.
 */
public final class ItemBusExBinding {

  private final LinearLayout rootView;

  public final LinearLayout selectRoot;

  public final TextView nameView;

  public final ImageButton detailButton;

  private ItemBusExBinding(LinearLayout rootView, LinearLayout selectRoot, TextView nameView,
      ImageButton detailButton) {
    this.rootView = rootView;
    this.selectRoot = selectRoot;
    this.nameView = nameView;
    this.detailButton = detailButton;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static ItemBusExBinding bind(View rootView) {
    // Set just before each lookup, so after a break it holds the ID that was not found.
    int id;
    missingId: {
      id = R.id.item_bus_ex_select;
      LinearLayout selectRoot = ViewBindings.findChildViewById(rootView, id);
      if (selectRoot == null) {
        break missingId;
      }

      id = R.id.item_bus_ex_name;
      TextView nameView = ViewBindings.findChildViewById(rootView, id);
      if (nameView == null) {
        break missingId;
      }

      id = R.id.item_bus_ex_detail;
      ImageButton detailButton = ViewBindings.findChildViewById(rootView, id);
      if (detailButton == null) {
        break missingId;
      }

      // The root is cast unchecked, so a root that is not a LinearLayout throws
      // ClassCastException.
      return new ItemBusExBinding((LinearLayout) rootView, selectRoot, nameView, detailButton);
    }
    // Only reached by a break; getResourceName turns the numeric ID into its resource name for the
    // NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
