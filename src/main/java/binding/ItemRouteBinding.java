/*
 * Holds the required child views of a route row: a bus button, the route name, an inner row layout
 * and a dot. The static bind looks them up in a fixed order against a root the caller already
 * inflated. It returns an instance only when all four are found, and otherwise throws with the
 * missing view's resource name.
 */
package binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.garratro.billet.clientv2.control.TripPointDot;
import com.garratro.billet.commonlib.control.ImageButtonAccent;
import com.saptco.android.afct.R;

public final class ItemRouteBinding {
  public final ImageButtonAccent busButton;

  private final FrameLayout rootFrame;

  public final LinearLayout routeRoot;

  public final TripPointDot stopDot;

  public final TextView routeName;

  private ItemRouteBinding(FrameLayout rootFrame, ImageButtonAccent busButton,
      TextView routeName, LinearLayout routeRoot, TripPointDot stopDot) {
    this.rootFrame = rootFrame;
    this.busButton = busButton;
    this.routeName = routeName;
    this.routeRoot = routeRoot;
    this.stopDot = stopDot;
  }

  /**
   * Checks the bus button, name, inner root and dot in that order; the first null result ends the
   * lookups.
   */
  public static ItemRouteBinding bind(View rootView) {
    int id;
    // A missing view breaks out with its ID so it can be reported by name.
    missingId: {
      id = R.id.btn_bus;
      ImageButtonAccent busButton = ViewBindings.findChildViewById(rootView, id);
      if (busButton == null) {
        break missingId;
      }

      id = R.id.item_route_name;
      TextView routeName = ViewBindings.findChildViewById(rootView, id);
      if (routeName == null) {
        break missingId;
      }

      id = R.id.item_route_root;
      LinearLayout routeRoot = ViewBindings.findChildViewById(rootView, id);
      if (routeRoot == null) {
        break missingId;
      }

      id = R.id.stop_dot;
      TripPointDot stopDot = ViewBindings.findChildViewById(rootView, id);
      if (stopDot == null) {
        break missingId;
      }

      // The root is cast to FrameLayout only after all four views are found, so a root of another
      // type throws a ClassCastException here. The constructor takes routeName before routeRoot,
      // matching this argument order.
      return new ItemRouteBinding((FrameLayout) rootView, busButton, routeName, routeRoot, stopDot);
    }
    // id names the view whose lookup failed. For example, a row without stop_dot passes three
    // lookups and reports that ID's name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
