/*
 * Holds the four required child views of a stop row item and checks them through a single static
 * bind on an existing root view. Lookups run in a fixed order, and the first null result throws
 * with that view's resource name. No inflate method exists here, so the caller must supply a view
 * already built from the matching layout.
 */
package binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.garratro.billet.clientv2.control.TripPointDot;
import com.saptco.android.afct.R;

public final class ItemStopBinding {
  private final FrameLayout rootFrame;

  public final LinearLayout routeRoot;

  public final TripPointDot stopDot;

  public final TextView stopName;

  public final TextView stopTime;

  private ItemStopBinding(FrameLayout rootFrame, LinearLayout routeRoot,
      TripPointDot stopDot, TextView stopName, TextView stopTime) {
    this.rootFrame = rootFrame;
    this.routeRoot = routeRoot;
    this.stopDot = stopDot;
    this.stopName = stopName;
    this.stopTime = stopTime;
  }

  /**
   * Looks up the route root, name, time and dot in that order. The first lookup that gives null
   * stops the rest and leads to the exception below.
   */
  public static ItemStopBinding bind(View rootView) {
    int id;
    // A missing view breaks out with its ID so it can be reported by name.
    missingId: {
      id = R.id.item_route_root;
      LinearLayout routeRoot = ViewBindings.findChildViewById(rootView, id);
      if (routeRoot == null) {
        break missingId;
      }

      id = R.id.item_stop_name;
      TextView stopName = ViewBindings.findChildViewById(rootView, id);
      if (stopName == null) {
        break missingId;
      }

      id = R.id.item_stop_time;
      TextView stopTime = ViewBindings.findChildViewById(rootView, id);
      if (stopTime == null) {
        break missingId;
      }

      id = R.id.stop_dot;
      TripPointDot stopDot = ViewBindings.findChildViewById(rootView, id);
      if (stopDot == null) {
        break missingId;
      }

      // The root is cast to FrameLayout only after all four lookups succeed, so a root of another
      // type throws a ClassCastException here instead of the missing-view exception.
      return new ItemStopBinding((FrameLayout) rootView, routeRoot, stopDot, stopName, stopTime);
    }
    // id still holds the ID whose lookup failed, so the message names the first missing view in
    // lookup order.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
