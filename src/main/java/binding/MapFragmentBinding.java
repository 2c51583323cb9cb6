/*
 * Holds typed references to every required view of the map fragment layout, so callers can reach
 * them without repeated lookups. Construction always goes through bind, either directly on an
 * existing view tree or through inflate, which first inflates R.layout.fragment_map_ex and then
 * hands the result to bind. bind fetches each view by ID in a fixed order and stops at the first
 * one that is absent, throwing with that ID's resource name; only when all are found does it call
 * the private constructor. The nested header is kept as its own ImageLayoutBinding rather than as
 * a raw view.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ui.binding.ImageLayoutBinding;
import com.garratro.billet.clientv2.maps.PathStopEditEx;
import com.garratro.billet.commonlib.control.BottomSheetListView;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.CommonButtonRightIcon;
import com.garratro.billet.commonlib.control.CustomFragmentContainerRelative;
import com.garratro.billet.commonlib.control.ImageButtonAccent;
import com.garratro.billet.commonlib.control.SwitchAccent;
import com.garratro.billet.commonlib.control.TextViewPrimaryDark;
import com.google.android.gms.maps.MapView;
import com.saptco.android.afct.R;
import androidx.viewbinding.ViewBindings;

/**
 * Instances are immutable: every field is final and assigned once in the constructor, so a binding
 * reflects the view tree as it was when bind ran.
 */
public final class MapFragmentBinding {
  /**
   * Kept private and exposed through getRoot; it is the same object passed to bind, cast to the
   * container type.
   */
  @NonNull
  private final CustomFragmentContainerRelative rootView;

  @NonNull
  public final CommonButtonRightIcon btnTripPlan;

  @NonNull
  public final ImageButtonAccent btnShowNavigation;

  @NonNull
  public final MapView map;

  @NonNull
  public final LinearLayout progressContainer;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RelativeLayout bottomSheet;

  @NonNull
  public final ImageButtonAccent btnBottomSheetBack;

  @NonNull
  public final TextViewPrimaryDark bottomSheetHeader;

  @NonNull
  public final LinearLayout bottomSheetTitleContainer;

  @NonNull
  public final ImageButton btnShowLocation;

  @NonNull
  public final LinearLayout containerNav;

  @NonNull
  public final BottomSheetListView listView;

  @NonNull
  public final TextViewPrimaryDark listViewEmpty;

  @NonNull
  public final CommonButtonLightAccent btnNavigationCancel;

  @NonNull
  public final CommonButtonLight btnNavigationStart;

  @NonNull
  public final PathStopEditEx pointA;

  @NonNull
  public final PathStopEditEx pointB;

  /**
   * Unlike the other fields, this is a binding object for the included header rather than a view,
   * built by ImageLayoutBinding.bind from the header_inner view.
   */
  @NonNull
  public final ImageLayoutBinding headerInner;

  @NonNull
  public final SwitchAccent switchRoutes;

  @NonNull
  public final SwitchAccent switchStopBubbles;

  @NonNull
  public final SwitchAccent switchTransport;

  @NonNull
  public final SwitchAccent switchTransportBubbles;

  /**
   * Private so that bind is the only way to obtain an instance, which means every argument has
   * already passed the null check there.
   */
  private MapFragmentBinding(@NonNull CustomFragmentContainerRelative rootView,
      @NonNull CommonButtonRightIcon btnTripPlan, @NonNull ImageButtonAccent btnShowNavigation,
      @NonNull MapView map, @NonNull LinearLayout progressContainer,
      @NonNull ProgressBar progressBar, @NonNull RelativeLayout bottomSheet,
      @NonNull ImageButtonAccent btnBottomSheetBack, @NonNull TextViewPrimaryDark bottomSheetHeader,
      @NonNull LinearLayout bottomSheetTitleContainer, @NonNull ImageButton btnShowLocation,
      @NonNull LinearLayout containerNav, @NonNull BottomSheetListView listView,
      @NonNull TextViewPrimaryDark listViewEmpty,
      @NonNull CommonButtonLightAccent btnNavigationCancel,
      @NonNull CommonButtonLight btnNavigationStart, @NonNull PathStopEditEx pointA,
      @NonNull PathStopEditEx pointB, @NonNull ImageLayoutBinding headerInner,
      @NonNull SwitchAccent switchRoutes, @NonNull SwitchAccent switchStopBubbles,
      @NonNull SwitchAccent switchTransport, @NonNull SwitchAccent switchTransportBubbles) {
    this.rootView = rootView;
    this.btnTripPlan = btnTripPlan;
    this.btnShowNavigation = btnShowNavigation;
    this.map = map;
    this.progressContainer = progressContainer;
    this.progressBar = progressBar;
    this.bottomSheet = bottomSheet;
    this.btnBottomSheetBack = btnBottomSheetBack;
    this.bottomSheetHeader = bottomSheetHeader;
    this.bottomSheetTitleContainer = bottomSheetTitleContainer;
    this.btnShowLocation = btnShowLocation;
    this.containerNav = containerNav;
    this.listView = listView;
    this.listViewEmpty = listViewEmpty;
    this.btnNavigationCancel = btnNavigationCancel;
    this.btnNavigationStart = btnNavigationStart;
    this.pointA = pointA;
    this.pointB = pointB;
    this.headerInner = headerInner;
    this.switchRoutes = switchRoutes;
    this.switchStopBubbles = switchStopBubbles;
    this.switchTransport = switchTransport;
    this.switchTransportBubbles = switchTransportBubbles;
  }

  @NonNull
  public CustomFragmentContainerRelative getRoot() {
    return rootView;
  }

  @NonNull
  public static MapFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MapFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_map_ex, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attachment, so if a view is missing the exception is thrown even
    // though the root has already been added to the parent.
    return bind(root);
  }

  @NonNull
  public static MapFragmentBinding bind(@NonNull View rootView) {
    // Updated before every lookup so that, after a break, it still holds the ID of the view that
    // was not found; the error message after the block depends on this.
    int id;
    // Each break leaves this block and skips the constructor call, jumping straight to the
    // error-reporting code below it.
    missingId: {
      id = R.id.btn_trip_plan;
      CommonButtonRightIcon btnTripPlan = ViewBindings.findChildViewById(rootView, id);
      if (btnTripPlan == null) {
        break missingId;
      }

      id = R.id.f_map_btn_show_navigation;
      ImageButtonAccent btnShowNavigation = ViewBindings.findChildViewById(rootView, id);
      if (btnShowNavigation == null) {
        break missingId;
      }

      id = R.id.f_map_map;
      MapView map = ViewBindings.findChildViewById(rootView, id);
      if (map == null) {
        break missingId;
      }

      id = R.id.f_map_progress;
      LinearLayout progressContainer = ViewBindings.findChildViewById(rootView, id);
      if (progressContainer == null) {
        break missingId;
      }

      id = R.id.f_map_progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.f_maps_bottom_sheet;
      RelativeLayout bottomSheet = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheet == null) {
        break missingId;
      }

      id = R.id.f_maps_bottom_sheet_btn_back;
      ImageButtonAccent btnBottomSheetBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBottomSheetBack == null) {
        break missingId;
      }

      id = R.id.f_maps_bottom_sheet_header;
      TextViewPrimaryDark bottomSheetHeader = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheetHeader == null) {
        break missingId;
      }

      id = R.id.f_maps_bottom_sheet_title_container;
      LinearLayout bottomSheetTitleContainer = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheetTitleContainer == null) {
        break missingId;
      }

      id = R.id.f_maps_btn_show_location;
      ImageButton btnShowLocation = ViewBindings.findChildViewById(rootView, id);
      if (btnShowLocation == null) {
        break missingId;
      }

      id = R.id.f_maps_container_nav;
      LinearLayout containerNav = ViewBindings.findChildViewById(rootView, id);
      if (containerNav == null) {
        break missingId;
      }

      id = R.id.f_maps_listview;
      BottomSheetListView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.f_maps_listview_empty;
      TextViewPrimaryDark listViewEmpty = ViewBindings.findChildViewById(rootView, id);
      if (listViewEmpty == null) {
        break missingId;
      }

      id = R.id.f_maps_navigation_btn_cancel;
      CommonButtonLightAccent btnNavigationCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnNavigationCancel == null) {
        break missingId;
      }

      id = R.id.f_maps_navigation_btn_start;
      CommonButtonLight btnNavigationStart = ViewBindings.findChildViewById(rootView, id);
      if (btnNavigationStart == null) {
        break missingId;
      }

      id = R.id.f_maps_navigation_point_a;
      PathStopEditEx pointA = ViewBindings.findChildViewById(rootView, id);
      if (pointA == null) {
        break missingId;
      }

      id = R.id.f_maps_navigation_point_b;
      PathStopEditEx pointB = ViewBindings.findChildViewById(rootView, id);
      if (pointB == null) {
        break missingId;
      }

      id = R.id.header_inner;
      // Only checked for presence here, with no cast, because the view is handed whole to
      // ImageLayoutBinding.bind and the resulting binding, not the view, is stored.
      View headerInner = ViewBindings.findChildViewById(rootView, id);
      if (headerInner == null) {
        break missingId;
      }
      ImageLayoutBinding binding_headerInner = ImageLayoutBinding.bind(headerInner);

      id = R.id.switch_routes;
      SwitchAccent switchRoutes = ViewBindings.findChildViewById(rootView, id);
      if (switchRoutes == null) {
        break missingId;
      }

      id = R.id.switch_stop_bubbles;
      SwitchAccent switchStopBubbles = ViewBindings.findChildViewById(rootView, id);
      if (switchStopBubbles == null) {
        break missingId;
      }

      id = R.id.switch_transport;
      SwitchAccent switchTransport = ViewBindings.findChildViewById(rootView, id);
      if (switchTransport == null) {
        break missingId;
      }

      id = R.id.switch_transport_bubbles;
      SwitchAccent switchTransportBubbles = ViewBindings.findChildViewById(rootView, id);
      if (switchTransportBubbles == null) {
        break missingId;
      }

      // The root itself is cast without a check, so bind requires rootView to be a
      // CustomFragmentContainerRelative; any other root type throws ClassCastException here, after
      // all children were found.
      return new MapFragmentBinding((CustomFragmentContainerRelative) rootView, btnTripPlan,
          btnShowNavigation, map, progressContainer, progressBar, bottomSheet, btnBottomSheetBack,
          bottomSheetHeader, bottomSheetTitleContainer, btnShowLocation, containerNav, listView,
          listViewEmpty, btnNavigationCancel, btnNavigationStart, pointA, pointB, binding_headerInner,
          switchRoutes, switchStopBubbles, switchTransport, switchTransportBubbles);
    }
    // getResourceName gives the full resource name. For example, if f_map_map were absent, the
    // block would break with id equal to R.id.f_map_map and the message would end in id/f_map_map.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never receive a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
