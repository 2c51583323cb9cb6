/*
 * Holds typed references to one dialog layout's root and 47 of its descendant views, so callers
 * can fill them in without repeating ID lookups. Control runs from either inflate overload into
 * bind, and from bind into the private constructor; bind can also be called on a view tree that
 * was inflated elsewhere. bind looks up every ID in a fixed order and stops at the first one it
 * cannot find, throwing an exception that carries that resource's name. A binding object therefore
 * exists only when every view was found. All fields are final and are assigned once, so the object
 * holds no state beyond these references, and the views themselves stay owned by the hierarchy
 * under the root.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.garratro.billet.commonlib.control.ImageButtonAccent;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.control.TextViewAccent;
import com.garratro.billet.commonlib.control.TextViewDialogHeader;
import com.garratro.billet.commonlib.control.TextViewPrimaryDark;
import com.google.android.gms.maps.MapView;

/**
 * The constructor is private, so bind is the only way to get an instance, and bind returns one
 * only after all 47 lookups have succeeded. Every public field is therefore non-null for the whole
 * life of the object. There are no setters, so code that swaps views in the layout at runtime
 * leaves these references pointing at the old views.
 */
public final class DialogEventDetailsBinding {
  /**
   * Typed as RelativeLayout because bind casts the view it was given to that class; it is kept
   * private and exposed only through getRoot.
   */
  private final RelativeLayout rootView;

  /**
   * The first view bind looks up, so it is the one reported when a layout that lacks several of
   * these IDs is bound.
   */
  public final MessageBar commonMsgError;

  public final LinearLayout eventDetailsContainer;

  public final TextViewDialogHeader eventDetailsHeader;

  /**
   * This button and the share button below are two separate views with the same type; nothing here
   * connects them to any behaviour, and click listeners must be set by the caller.
   */
  public final ImageButtonAccent showHtmlBtnOpen;

  public final ImageButtonAccent showHtmlBtnShare;

  public final TextView deviceNumber;

  public final TextView itemEventAction;

  public final ImageButtonAccent itemEventActionIcon;

  public final ImageButtonAccent itemEventActionQr;

  public final TextViewPrimaryDark itemEventActionType;

  public final LinearLayout itemEventContainerDetails;

  public final LinearLayout itemEventContainerExtended;

  public final TextView itemEventDate;

  /**
   * The closed and open status icons are both looked up and kept. This class sets no visibility on
   * either, so the caller decides which one shows.
   */
  public final ImageView itemEventIconStatusClosed;

  public final ImageView itemEventIconStatusOpen;

  public final LinearLayout itemEventLine1;

  public final TextViewPrimaryDark itemEventSum;

  public final TableLayout itemEventTableDetails;

  /**
   * The tripData fields from here down to tripDataTransport are plain TextViews that hold values.
   * Only seven of them have a matching tripLabel reference further down, so code that hides a
   * value together with its label can do this only for those seven.
   */
  public final TextView tripDataAccount;

  public final TextView tripDataAction;

  public final TextView tripDataAmount;

  public final TextView tripDataCurrency;

  public final TextView tripDataDesc;

  public final TextView tripDataEventDate;

  public final TextView tripDataFare;

  public final TextView tripDataId;

  /**
   * A Maps SDK MapView needs its host to forward lifecycle calls such as onCreate, onResume and
   * onDestroy before it draws a map. This binding forwards none of them, so the code that owns the
   * dialog has to.
   */
  public final MapView tripDataMap;

  public final TextView tripDataMerchant;

  public final TextView tripDataPayDate;

  public final TextView tripDataService;

  public final TextView tripDataStatus;

  public final TextView tripDataStopFrom;

  public final TextView tripDataStopTo;

  public final TextView tripDataTagName;

  public final TextView tripDataTagNumberDsp;

  public final TextView tripDataTagType;

  public final TextView tripDataTerminalDate;

  public final TextView tripDataTicket;

  public final TextView tripDataTrNumber;

  public final TextView tripDataTransport;

  /**
   * The label fields use the accent text type, unlike the value fields above, and cover only some
   * of the values.
   */
  public final TextViewAccent tripLabelAction;

  public final TextViewAccent tripLabelEventDate;

  public final TextViewAccent tripLabelId;

  public final TextViewAccent tripLabelPayDate;

  public final TextViewAccent tripLabelStatus;

  public final TextViewAccent tripLabelStopFrom;

  public final TextViewAccent tripLabelTerminalDate;

  /**
   * Stores each argument unchanged and does no null check, because bind has already rejected every
   * null. The parameter order must match the call at the end of bind exactly. Swapping two
   * parameters of the same type, such as two TextViews, would still compile but would wire the
   * wrong view to a field.
   */
  private DialogEventDetailsBinding(RelativeLayout rootView, MessageBar commonMsgError,
      LinearLayout eventDetailsContainer, TextViewDialogHeader eventDetailsHeader,
      ImageButtonAccent showHtmlBtnOpen, ImageButtonAccent showHtmlBtnShare, TextView deviceNumber,
      TextView itemEventAction, ImageButtonAccent itemEventActionIcon,
      ImageButtonAccent itemEventActionQr, TextViewPrimaryDark itemEventActionType,
      LinearLayout itemEventContainerDetails, LinearLayout itemEventContainerExtended,
      TextView itemEventDate, ImageView itemEventIconStatusClosed,
      ImageView itemEventIconStatusOpen, LinearLayout itemEventLine1,
      TextViewPrimaryDark itemEventSum, TableLayout itemEventTableDetails,
      TextView tripDataAccount, TextView tripDataAction, TextView tripDataAmount,
      TextView tripDataCurrency, TextView tripDataDesc, TextView tripDataEventDate,
      TextView tripDataFare, TextView tripDataId, MapView tripDataMap, TextView tripDataMerchant,
      TextView tripDataPayDate, TextView tripDataService, TextView tripDataStatus,
      TextView tripDataStopFrom, TextView tripDataStopTo, TextView tripDataTagName,
      TextView tripDataTagNumberDsp, TextView tripDataTagType, TextView tripDataTerminalDate,
      TextView tripDataTicket, TextView tripDataTrNumber, TextView tripDataTransport,
      TextViewAccent tripLabelAction, TextViewAccent tripLabelEventDate, TextViewAccent tripLabelId,
      TextViewAccent tripLabelPayDate, TextViewAccent tripLabelStatus,
      TextViewAccent tripLabelStopFrom, TextViewAccent tripLabelTerminalDate) {
    // The root is kept alongside the children so that getRoot can return the same instance the
    // children were found under.
    this.rootView = rootView;
    this.commonMsgError = commonMsgError;
    this.eventDetailsContainer = eventDetailsContainer;
    this.eventDetailsHeader = eventDetailsHeader;
    this.showHtmlBtnOpen = showHtmlBtnOpen;
    this.showHtmlBtnShare = showHtmlBtnShare;
    this.deviceNumber = deviceNumber;
    this.itemEventAction = itemEventAction;
    this.itemEventActionIcon = itemEventActionIcon;
    this.itemEventActionQr = itemEventActionQr;
    this.itemEventActionType = itemEventActionType;
    this.itemEventContainerDetails = itemEventContainerDetails;
    this.itemEventContainerExtended = itemEventContainerExtended;
    this.itemEventDate = itemEventDate;
    this.itemEventIconStatusClosed = itemEventIconStatusClosed;
    this.itemEventIconStatusOpen = itemEventIconStatusOpen;
    this.itemEventLine1 = itemEventLine1;
    this.itemEventSum = itemEventSum;
    this.itemEventTableDetails = itemEventTableDetails;
    this.tripDataAccount = tripDataAccount;
    this.tripDataAction = tripDataAction;
    this.tripDataAmount = tripDataAmount;
    this.tripDataCurrency = tripDataCurrency;
    this.tripDataDesc = tripDataDesc;
    this.tripDataEventDate = tripDataEventDate;
    this.tripDataFare = tripDataFare;
    this.tripDataId = tripDataId;
    this.tripDataMap = tripDataMap;
    this.tripDataMerchant = tripDataMerchant;
    this.tripDataPayDate = tripDataPayDate;
    this.tripDataService = tripDataService;
    this.tripDataStatus = tripDataStatus;
    this.tripDataStopFrom = tripDataStopFrom;
    this.tripDataStopTo = tripDataStopTo;
    this.tripDataTagName = tripDataTagName;
    this.tripDataTagNumberDsp = tripDataTagNumberDsp;
    this.tripDataTagType = tripDataTagType;
    this.tripDataTerminalDate = tripDataTerminalDate;
    this.tripDataTicket = tripDataTicket;
    this.tripDataTrNumber = tripDataTrNumber;
    this.tripDataTransport = tripDataTransport;
    this.tripLabelAction = tripLabelAction;
    this.tripLabelEventDate = tripLabelEventDate;
    this.tripLabelId = tripLabelId;
    this.tripLabelPayDate = tripLabelPayDate;
    this.tripLabelStatus = tripLabelStatus;
    this.tripLabelStopFrom = tripLabelStopFrom;
    this.tripLabelTerminalDate = tripLabelTerminalDate;
  }

  /**
   * Returns the same instance on every call, typed as RelativeLayout rather than View, so callers
   * can use layout-specific methods without a cast.
   */
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching. The root then gets no layout params from a
   * parent during inflation, and the caller has to place it somewhere, for example as the content
   * of a dialog.
   */
  public static DialogEventDetailsBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, the parent is dereferenced to add the root, so the caller must
   * pass a non-null parent in that case.
   */
  public static DialogEventDetailsBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Always inflates with attachToRoot set to false, so LayoutInflater returns the layout's own
    // root rather than the parent; bind needs that root. Passing the parent still lets it supply
    // layout params for the root's XML attributes.
    View root = inflater.inflate(com.saptco.android.afct.R.layout.dialog_event_details, parent, false);
    // The root is attached by hand after inflation and before binding. The lookups in bind search
    // under the root, so attaching first does not change which views they find.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view tree whose root is a RelativeLayout containing all 47 IDs. A tree that is
   * missing one gets a NullPointerException naming it, and a tree with a root of another type gets
   * a ClassCastException only after every lookup has succeeded.
   */
  public static DialogEventDetailsBinding bind(View rootView) {
    // Declared outside the labeled block so that, after a break, it still holds the ID of the
    // lookup that failed, which the message below reports.
    int id;
    // Every failed null check below jumps with break to the end of this block, skipping the
    // return. Code after the block is therefore reached only when some view is missing, and a full
    // set always returns from inside.
    missingId: {
      // The order of lookups decides which ID is reported when several are missing. If both
      // common_msg_error and device_number were absent, only common_msg_error would be named, and
      // the next run would stop at device_number.
      id = com.saptco.android.afct.R.id.common_msg_error;
      // The view's type comes from the local variable's declared type through the generic return
      // type. A view with the right ID but the wrong class fails at this assignment with a
      // ClassCastException rather than reaching the null check.
      MessageBar commonMsgError = ViewBindings.findChildViewById(rootView, id);
      if (commonMsgError == null) {
        break missingId;
      }

      id = com.saptco.android.afct.R.id.d_event_details_container;
      LinearLayout eventDetailsContainer = ViewBindings.findChildViewById(rootView, id);
      if (eventDetailsContainer == null) {
        break missingId;
      }

      id = com.saptco.android.afct.R.id.d_event_details_header;
      TextViewDialogHeader eventDetailsHeader = ViewBindings.findChildViewById(rootView, id);
      if (eventDetailsHeader == null) {
        break missingId;
      }

      id = com.saptco.android.afct.R.id.d_show_html_btn_open;
      ImageButtonAccent showHtmlBtnOpen = ViewBindings.findChildViewById(rootView, id);
      if (showHtmlBtnOpen == null) {
        break missingId;
      }

      id = com.saptco.android.afct.R.id.d_show_html_btn_share;
      ImageButtonAccent showHtmlBtnShare = ViewBindings.findChildViewById(rootView, id);
      if (showHtmlBtnShare == null) {
        break missingId;
      }

      id = com.saptco.android.afct.R.id.device_number;
      TextView deviceNumber = ViewBindings.findChildViewById(rootView, id);
      if (deviceNumber == null) {
        break missingId;
      }

      id = com.saptco.android.afct.R.id.item_event_action;
      TextView itemEventAction = ViewBindings.findChildViewById(rootView, id);
      if (itemEventAction == null) {
        break missingId;
      }

      id = com.saptco.android.afct.R.id.item_event_action_icon;
      ImageButtonAccent itemEventActionIcon = ViewBindings.findChildViewById(rootView, id);
      if (itemEventActionIcon == null) {
        break missingId;
      }

      id = com.saptco.android.afct.R.id.item_event_action_qr;
      ImageButtonAccent itemEventActionQr = ViewBindings.findChildViewById(rootView, id);
      if (itemEventActionQr == null) {
        break missingId;
      }

      id = com.saptco.android.afct.R.id.item_event_action_type;
      TextViewPrimaryDark itemEventActionType = ViewBindings.findChildViewById(rootView, id);
      if (itemEventActionType == null) {
        break missingId;
      }

      // The details and extended containers are separate lookups, so a layout that nests one
      // inside the other still binds as long as both IDs can be found under the root.
      id = com.saptco.android.afct.R.id.item_event_container_details;
      LinearLayout itemEventContainerDetails = ViewBindings.findChildViewById(rootView, id);
      if (itemEventContainerDetails == null) {
        break missingId;
      }

      id = com.saptco.android.afct.R.id.item_event_container_extended;
      LinearLayout itemEventContainerExtended = ViewBindings.findChildViewById(rootView, id);
      if (itemEventContainerExtended == null) {
        break missingId;
      }

      id = com.saptco.android.afct.R.id.item_event_date;
      TextView itemEventDate = ViewBindings.findChildViewById(rootView, id);
      if (itemEventDate == null) {
        break missingId;
      }

      id = com.saptco.android.afct.R.id.item_event_icon_status_closed;
      ImageView itemEventIconStatusClosed = ViewBindings.findChildViewById(rootView, id);
      if (itemEventIconStatusClosed == null) {
        break missingId;
      }

      id = com.saptco.android.afct.R.id.item_event_icon_status_open;
      ImageView itemEventIconStatusOpen = ViewBindings.findChildViewById(rootView, id);
      if (itemEventIconStatusOpen == null) {
        break missingId;
      }

      id = com.saptco.android.afct.R.id.item_event_line1;
      LinearLayout itemEventLine1 = ViewBindings.findChildViewById(rootView, id);
      if (itemEventLine1 == null) {
        break missingId;
      }

      id = com.saptco.android.afct.R.id.item_event_sum;
      TextViewPrimaryDark itemEventSum = ViewBindings.findChildViewById(rootView, id);
      if (itemEventSum == null) {
        break missingId;
      }

      // A TableLayout is bound as a whole, not row by row. Rows added or removed at runtime are
      // reached through it rather than through fields here.
      id = com.saptco.android.afct.R.id.item_event_table_details;
      TableLayout itemEventTableDetails = ViewBindings.findChildViewById(rootView, id);
      if (itemEventTableDetails == null) {
        break missingId;
      }

      id = com.saptco.android.afct.R.id.item_trip_data_account;
      TextView tripDataAccount = ViewBindings.findChildViewById(rootView, id);
      if (tripDataAccount == null) {
        break missingId;
      }

      id = com.saptco.android.afct.R.id.item_trip_data_action;
      TextView tripDataAction = ViewBindings.findChildViewById(rootView, id);
      if (tripDataAction == null) {
        break missingId;
      }

      id = com.saptco.android.afct.R.id.item_trip_data_amount;
      TextView tripDataAmount = ViewBindings.findChildViewById(rootView, id);
      if (tripDataAmount == null) {
        break missingId;
      }

      id = com.saptco.android.afct.R.id.item_trip_data_currency;
      TextView tripDataCurrency = ViewBindings.findChildViewById(rootView, id);
      if (tripDataCurrency == null) {
        break missingId;
      }

      id = com.saptco.android.afct.R.id.item_trip_data_desc;
      TextView tripDataDesc = ViewBindings.findChildViewById(rootView, id);
      if (tripDataDesc == null) {
        break missingId;
      }

      id = com.saptco.android.afct.R.id.item_trip_data_event_date;
      TextView tripDataEventDate = ViewBindings.findChildViewById(rootView, id);
      if (tripDataEventDate == null) {
        break missingId;
      }

      id = com.saptco.android.afct.R.id.item_trip_data_fare;
      TextView tripDataFare = ViewBindings.findChildViewById(rootView, id);
      if (tripDataFare == null) {
        break missingId;
      }

      id = com.saptco.android.afct.R.id.item_trip_data_id;
      TextView tripDataId = ViewBindings.findChildViewById(rootView, id);
      if (tripDataId == null) {
        break missingId;
      }

      // Finding the MapView here only confirms that it is present in the tree; nothing initialises
      // it.
      id = com.saptco.android.afct.R.id.item_trip_data_map;
      MapView tripDataMap = ViewBindings.findChildViewById(rootView, id);
      if (tripDataMap == null) {
        break missingId;
      }

      id = com.saptco.android.afct.R.id.item_trip_data_merchant;
      TextView tripDataMerchant = ViewBindings.findChildViewById(rootView, id);
      if (tripDataMerchant == null) {
        break missingId;
      }

      id = com.saptco.android.afct.R.id.item_trip_data_pay_date;
      TextView tripDataPayDate = ViewBindings.findChildViewById(rootView, id);
      if (tripDataPayDate == null) {
        break missingId;
      }

      id = com.saptco.android.afct.R.id.item_trip_data_service;
      TextView tripDataService = ViewBindings.findChildViewById(rootView, id);
      if (tripDataService == null) {
        break missingId;
      }

      id = com.saptco.android.afct.R.id.item_trip_data_status;
      TextView tripDataStatus = ViewBindings.findChildViewById(rootView, id);
      if (tripDataStatus == null) {
        break missingId;
      }

      id = com.saptco.android.afct.R.id.item_trip_data_stop_from;
      TextView tripDataStopFrom = ViewBindings.findChildViewById(rootView, id);
      if (tripDataStopFrom == null) {
        break missingId;
      }

      id = com.saptco.android.afct.R.id.item_trip_data_stop_to;
      TextView tripDataStopTo = ViewBindings.findChildViewById(rootView, id);
      if (tripDataStopTo == null) {
        break missingId;
      }

      id = com.saptco.android.afct.R.id.item_trip_data_tag_name;
      TextView tripDataTagName = ViewBindings.findChildViewById(rootView, id);
      if (tripDataTagName == null) {
        break missingId;
      }

      // The lookups keep following the constructor's parameter order. Adding a view means adding a
      // field, a constructor parameter and assignment, a lookup here, and an argument in the same
      // position in the return statement.
      id = com.saptco.android.afct.R.id.item_trip_data_tag_number_dsp;
      TextView tripDataTagNumberDsp = ViewBindings.findChildViewById(rootView, id);
      if (tripDataTagNumberDsp == null) {
        break missingId;
      }

      id = com.saptco.android.afct.R.id.item_trip_data_tag_type;
      TextView tripDataTagType = ViewBindings.findChildViewById(rootView, id);
      if (tripDataTagType == null) {
        break missingId;
      }

      id = com.saptco.android.afct.R.id.item_trip_data_terminal_date;
      TextView tripDataTerminalDate = ViewBindings.findChildViewById(rootView, id);
      if (tripDataTerminalDate == null) {
        break missingId;
      }

      id = com.saptco.android.afct.R.id.item_trip_data_ticket;
      TextView tripDataTicket = ViewBindings.findChildViewById(rootView, id);
      if (tripDataTicket == null) {
        break missingId;
      }

      id = com.saptco.android.afct.R.id.item_trip_data_tr_number;
      TextView tripDataTrNumber = ViewBindings.findChildViewById(rootView, id);
      if (tripDataTrNumber == null) {
        break missingId;
      }

      id = com.saptco.android.afct.R.id.item_trip_data_transport;
      TextView tripDataTransport = ViewBindings.findChildViewById(rootView, id);
      if (tripDataTransport == null) {
        break missingId;
      }

      id = com.saptco.android.afct.R.id.item_trip_label_action;
      TextViewAccent tripLabelAction = ViewBindings.findChildViewById(rootView, id);
      if (tripLabelAction == null) {
        break missingId;
      }

      id = com.saptco.android.afct.R.id.item_trip_label_event_date;
      TextViewAccent tripLabelEventDate = ViewBindings.findChildViewById(rootView, id);
      if (tripLabelEventDate == null) {
        break missingId;
      }

      id = com.saptco.android.afct.R.id.item_trip_label_id;
      TextViewAccent tripLabelId = ViewBindings.findChildViewById(rootView, id);
      if (tripLabelId == null) {
        break missingId;
      }

      id = com.saptco.android.afct.R.id.item_trip_label_pay_date;
      TextViewAccent tripLabelPayDate = ViewBindings.findChildViewById(rootView, id);
      if (tripLabelPayDate == null) {
        break missingId;
      }

      id = com.saptco.android.afct.R.id.item_trip_label_status;
      TextViewAccent tripLabelStatus = ViewBindings.findChildViewById(rootView, id);
      if (tripLabelStatus == null) {
        break missingId;
      }

      id = com.saptco.android.afct.R.id.item_trip_label_stop_from;
      TextViewAccent tripLabelStopFrom = ViewBindings.findChildViewById(rootView, id);
      if (tripLabelStopFrom == null) {
        break missingId;
      }

      // The last lookup. Once it passes, every local variable is non-null and the block can build
      // the binding.
      id = com.saptco.android.afct.R.id.item_trip_label_terminal_date;
      TextViewAccent tripLabelTerminalDate = ViewBindings.findChildViewById(rootView, id);
      if (tripLabelTerminalDate == null) {
        break missingId;
      }

      // The root is cast only here, after all children were found. The arguments are listed in the
      // same order as the constructor's parameters, which the compiler checks only by type.
      return new DialogEventDetailsBinding((RelativeLayout) rootView, commonMsgError,
          eventDetailsContainer, eventDetailsHeader, showHtmlBtnOpen, showHtmlBtnShare,
          deviceNumber, itemEventAction, itemEventActionIcon, itemEventActionQr, itemEventActionType,
          itemEventContainerDetails, itemEventContainerExtended, itemEventDate, itemEventIconStatusClosed,
          itemEventIconStatusOpen, itemEventLine1, itemEventSum, itemEventTableDetails,
          tripDataAccount, tripDataAction, tripDataAmount, tripDataCurrency, tripDataDesc,
          tripDataEventDate, tripDataFare, tripDataId, tripDataMap, tripDataMerchant,
          tripDataPayDate, tripDataService, tripDataStatus, tripDataStopFrom, tripDataStopTo,
          tripDataTagName, tripDataTagNumberDsp, tripDataTagType, tripDataTerminalDate, tripDataTicket,
          tripDataTrNumber, tripDataTransport, tripLabelAction, tripLabelEventDate, tripLabelId,
          tripLabelPayDate, tripLabelStatus, tripLabelStopFrom, tripLabelTerminalDate);
    }
    // Turns the numeric ID left over from the failed lookup into its full resource name, in
    // package:id/entry form. If item_trip_data_map were missing, for example, the message would
    // end with id/item_trip_data_map after the package.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never get a partly filled binding and do
    // not need to check its fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
