/*
 * Binds the views of a route row that shows a route name, bus and stop image buttons, two
 * favourite images in a container and a selection marker. The static bind looks each one up in a
 * fixed order, casts the root to LinearLayout, and returns an instance only when all are present.
 * A missing view ends binding with an exception carrying its resource name.
 */
package binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.garratro.billet.commonlib.control.ImageButtonAccent;
import com.garratro.billet.commonlib.control.ImageViewAccent;
import com.saptco.android.afct.R;

public final class ItemRouteFavBinding {
  public final ImageButtonAccent busButton;

  /**
   * Same view as the private rootLayout; bind passes the root for both.
   */
  public final LinearLayout container;

  public final FrameLayout favContainer;

  private final LinearLayout rootLayout;

  public final TextView routeName;

  public final View selectMarker;

  public final ImageButtonAccent stopButton;

  public final ImageViewAccent favBorder;

  public final ImageViewAccent favFilled;

  private ItemRouteFavBinding(LinearLayout rootLayout,
      ImageButtonAccent busButton, ImageButtonAccent stopButton,
      ImageViewAccent favBorder, FrameLayout favContainer,
      ImageViewAccent favFilled, TextView routeName,
      LinearLayout container, View selectMarker) {
    this.rootLayout = rootLayout;
    this.busButton = busButton;
    this.stopButton = stopButton;
    this.favBorder = favBorder;
    this.favContainer = favContainer;
    this.favFilled = favFilled;
    this.routeName = routeName;
    this.container = container;
    this.selectMarker = selectMarker;
  }

  /**
   * Lookups stop at the first null, and id then names that view for the exception.
   */
  public static ItemRouteFavBinding bind(View rootView) {
    int id;
    // A missing view breaks out with its ID so it can be reported by name.
    missingId: {
      id = R.id.btn_bus;
      ImageButtonAccent busButton = ViewBindings.findChildViewById(rootView, id);
      if (busButton == null) {
        break missingId;
      }

      id = R.id.btn_stop;
      ImageButtonAccent stopButton = ViewBindings.findChildViewById(rootView, id);
      if (stopButton == null) {
        break missingId;
      }

      id = R.id.item_route_fav_border;
      ImageViewAccent favBorder = ViewBindings.findChildViewById(rootView, id);
      if (favBorder == null) {
        break missingId;
      }

      id = R.id.item_route_fav_container;
      FrameLayout favContainer = ViewBindings.findChildViewById(rootView, id);
      if (favContainer == null) {
        break missingId;
      }

      id = R.id.item_route_fav_filled;
      ImageViewAccent favFilled = ViewBindings.findChildViewById(rootView, id);
      if (favFilled == null) {
        break missingId;
      }

      id = R.id.item_route_name;
      TextView routeName = ViewBindings.findChildViewById(rootView, id);
      if (routeName == null) {
        break missingId;
      }

      // The root is cast between the name and marker lookups, so a root that is not a LinearLayout
      // throws a ClassCastException even when the marker is also missing.
      LinearLayout container = (LinearLayout) rootView;

      id = R.id.item_route_select_marker;
      View selectMarker = ViewBindings.findChildViewById(rootView, id);
      if (selectMarker == null) {
        break missingId;
      }

      // container fills both the first parameter (rootLayout) and the container field.
      return new ItemRouteFavBinding(container, busButton, stopButton, favBorder,
          favContainer, favFilled, routeName, container, selectMarker);
    }
    // Reports the first missing view by its resource name. For example, if only
    // item_route_fav_filled is absent, the bus, stop, border and container lookups pass and its
    // name is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
