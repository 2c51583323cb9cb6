/*
 * Binds the views of the dialog_select_class layout, which holds departure and destination fields,
 * a stations block, a class list and cancel and continue buttons. inflate builds the layout and
 * passes the root to bind, which looks up each view by ID in a fixed order. It returns an instance
 * only when every view is found, and otherwise throws naming the first missing one. The IDs looked
 * up are the d_seats ones, so this layout must define views with those IDs.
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

public final class DialogSelectClassBinding {
  public final CommonButtonLightAccent cancelButton;

  public final LabeledTextView departure;

  public final CommonButtonLight continueButton;

  public final LabeledTextView destination;

  public final LinearLayoutDialogFooter buttons;

  public final LinearLayout stations;

  private final LinearLayout rootLayout;

  /**
   * Filled from the d_seats_list ID, the same ID DialogSeatsBinding uses for its stop list.
   */
  public final ListView classList;

  public final MessageBar msgError;

  public final TextViewDialogHeader header;

  public final View spacer;

  /**
   * Called only from bind once all lookups have returned non-null, so every field is set.
   */
  private DialogSelectClassBinding(LinearLayout rootLayout,
      CommonButtonLightAccent cancelButton, LabeledTextView departure,
      CommonButtonLight continueButton, LabeledTextView destination,
      LinearLayoutDialogFooter buttons, LinearLayout stations,
      ListView classList, MessageBar msgError,
      TextViewDialogHeader header, View spacer) {
    this.rootLayout = rootLayout;
    this.cancelButton = cancelButton;
    this.departure = departure;
    this.continueButton = continueButton;
    this.destination = destination;
    this.buttons = buttons;
    this.stations = stations;
    this.classList = classList;
    this.msgError = msgError;
    this.header = header;
    this.spacer = spacer;
  }

  public LinearLayout getRoot() {
    return rootLayout;
  }

  /**
   * Inflates without a parent and without attaching; the caller places the root itself.
   */
  public static DialogSelectClassBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static DialogSelectClassBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Passing the parent while leaving attach false lets the root get layout params from it.
    // Attaching happens only through the explicit addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_select_class, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static DialogSelectClassBinding bind(View rootView) {
    // After a break, id still holds the ID of the lookup that returned null.
    int id;
    // A missing view breaks out with its ID so it can be reported by name.
    missingId: {
      id = R.id.common_msg_error;
      MessageBar msgError = ViewBindings.findChildViewById(rootView, id);
      if (msgError == null) {
        break missingId;
      }

      // Looks up IDs with the d_seats prefix inside dialog_select_class. If that layout lacks any
      // of them, bind throws at that lookup.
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
      ListView classList = ViewBindings.findChildViewById(rootView, id);
      if (classList == null) {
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

      // The root is cast to LinearLayout only here, after every child is found. The argument order
      // follows the constructor's parameters, not the lookup order above.
      return new DialogSelectClassBinding((LinearLayout) rootView, cancelButton, departure,
          continueButton, destination, buttons, stations, classList, msgError, header, spacer);
    }
    // Builds the message from the resource name of the ID that failed. For example, a missing
    // d_seats_stations is reached after eight successful lookups and its name is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
