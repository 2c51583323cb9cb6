/*
 * Gives typed access to the dialog_seats layout: the departure and destination fields, the
 * stations block, the stop list and the cancel, choose and continue buttons in the footer. inflate
 * creates the view tree and hands it to bind. bind checks every required ID in a fixed order and
 * builds an instance only when all are present; otherwise it throws with the first missing ID's
 * name. getRoot returns the outer LinearLayout for adding the tree to a dialog.
 */
package binding;

import android.view.LayoutInflater;
import androidx.viewbinding.ViewBindings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garratro.billet.clientv2.control.LabeledTextView;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.LinearLayoutDialogFooter;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.control.TextViewDialogHeader;
import com.saptco.android.afct.R;

public final class DialogSeatsBinding {
  public final CommonButtonLightAccent cancelButton;

  public final CommonButtonLight chooseButton;

  public final LabeledTextView departure;

  public final CommonButtonLight continueButton;

  public final LabeledTextView destination;

  public final LinearLayoutDialogFooter buttons;

  public final LinearLayout stations;

  private final LinearLayout rootLayout;

  public final MessageBar msgError;

  public final TextViewDialogHeader header;

  public final View spacer;

  /**
   * Bound from the d_seats_list ID.
   */
  public final ListView stopList;

  /**
   * Only bind calls this, after every lookup has succeeded, so none of these arguments is null.
   */
  private DialogSeatsBinding(LinearLayout rootLayout,
      CommonButtonLightAccent cancelButton, CommonButtonLight chooseButton,
      LabeledTextView departure, CommonButtonLight continueButton,
      LabeledTextView destination, LinearLayoutDialogFooter buttons,
      LinearLayout stations, MessageBar msgError,
      TextViewDialogHeader header, View spacer, ListView stopList) {
    this.rootLayout = rootLayout;
    this.cancelButton = cancelButton;
    this.chooseButton = chooseButton;
    this.departure = departure;
    this.continueButton = continueButton;
    this.destination = destination;
    this.buttons = buttons;
    this.stations = stations;
    this.msgError = msgError;
    this.header = header;
    this.spacer = spacer;
    this.stopList = stopList;
  }

  public LinearLayout getRoot() {
    return rootLayout;
  }

  /**
   * Shorthand for inflating with no parent and no attach, which suits content that a dialog
   * attaches itself.
   */
  public static DialogSeatsBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static DialogSeatsBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, and the parent is added to manually below. A null parent with
    // attachToParent true therefore throws at addView.
    View root = inflater.inflate(R.layout.dialog_seats, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static DialogSeatsBinding bind(View rootView) {
    // Keeps the ID of the current lookup so the code after the block can name the one that failed.
    int id;
    // A missing view breaks out with its ID so it can be reported by name.
    missingId: {
      id = R.id.common_msg_error;
      // A null result from ViewBindings.findChildViewById breaks out of the block; views after this point are not looked
      // up.
      MessageBar msgError = ViewBindings.findChildViewById(rootView, id);
      if (msgError == null) {
        break missingId;
      }

      id = R.id.d_seats_btn;
      LinearLayoutDialogFooter buttons = ViewBindings.findChildViewById(rootView, id);
      if (buttons == null) {
        break missingId;
      }

      id = R.id.d_seats_btn_cancel;
      CommonButtonLightAccent cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.d_seats_btn_choose;
      CommonButtonLight chooseButton = ViewBindings.findChildViewById(rootView, id);
      if (chooseButton == null) {
        break missingId;
      }

      id = R.id.d_seats_btn_continue;
      CommonButtonLight continueButton = ViewBindings.findChildViewById(rootView, id);
      if (continueButton == null) {
        break missingId;
      }

      id = R.id.d_seats_departure;
      LabeledTextView departure = ViewBindings.findChildViewById(rootView, id);
      if (departure == null) {
        break missingId;
      }

      id = R.id.d_seats_destination;
      LabeledTextView destination = ViewBindings.findChildViewById(rootView, id);
      if (destination == null) {
        break missingId;
      }

      id = R.id.d_seats_header;
      TextViewDialogHeader header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.d_seats_list;
      ListView stopList = ViewBindings.findChildViewById(rootView, id);
      if (stopList == null) {
        break missingId;
      }

      id = R.id.d_seats_stations;
      LinearLayout stations = ViewBindings.findChildViewById(rootView, id);
      if (stations == null) {
        break missingId;
      }

      id = R.id.spacer;
      View spacer = ViewBindings.findChildViewById(rootView, id);
      if (spacer == null) {
        break missingId;
      }

      // The root cast happens last, so a non-LinearLayout root gives a ClassCastException only
      // when every child was found. Argument order must match the constructor's parameter order,
      // not the lookup order.
      return new DialogSeatsBinding((LinearLayout) rootView, cancelButton, chooseButton, departure,
          continueButton, destination, buttons, stations, msgError, header, spacer, stopList);
    }
    // Builds the message from the failed ID's resource name. For example, a layout without
    // d_seats_btn_choose fails on the fourth lookup and its name is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
