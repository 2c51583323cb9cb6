/*
 * Holds typed references to the views of the dialog_review_tickets layout, so callers can reach
 * the ticket list, totals, terms, timer and buttons without doing their own lookups. The inflate
 * overloads build the layout and pass its root to bind. bind checks each required ID in turn and
 * either returns a fully filled instance or throws, naming the first ID that gave null. Every
 * reference is final and set once in the private constructor, so an instance never changes after
 * bind returns.
 */
package binding;

import android.view.LayoutInflater;
import androidx.viewbinding.ViewBindings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.LinearLayoutDialogFooter;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.control.TextViewAccent;
import com.garratro.billet.commonlib.control.TextViewDialogHeader;
import com.garratro.billet.commonlib.control.TextViewPrimaryDark;
import com.saptco.android.afct.R;

public final class DialogReviewTicketsBinding {
  public final CheckBox agreeCheckBox;

  public final CommonButtonLightAccent cancelButton;

  public final LinearLayoutDialogFooter buttons;

  /**
   * Same object as rootLayout, because bind passes the cast root view for both parameters.
   */
  public final LinearLayout layout;

  private final LinearLayout rootLayout;

  public final MessageBar msgError;

  public final TextViewDialogHeader header;

  public final CommonButtonLight purchaseButton;

  public final TextViewAccent policyText;

  public final ListView ticketList;

  public final View spacer;

  public final TextViewPrimaryDark total;

  public final TextViewPrimaryDark totalCommission;

  public final TextViewPrimaryDark totalRaw;

  public final TextViewAccent termsText;

  public final HorizontalScrollView termsContainer;

  public final TextView timer;

  /**
   * Stores the references without checking them; bind is the only caller and only reaches this
   * after every lookup has returned non-null.
   */
  private DialogReviewTicketsBinding(LinearLayout rootLayout,
      CheckBox agreeCheckBox, CommonButtonLightAccent cancelButton,
      LinearLayoutDialogFooter buttons, LinearLayout layout,
      MessageBar msgError, TextViewDialogHeader header,
      CommonButtonLight purchaseButton, TextViewAccent policyText,
      ListView ticketList, View spacer, TextViewPrimaryDark total,
      TextViewPrimaryDark totalCommission, TextViewPrimaryDark totalRaw,
      TextViewAccent termsText, HorizontalScrollView termsContainer,
      TextView timer) {
    this.rootLayout = rootLayout;
    this.agreeCheckBox = agreeCheckBox;
    this.cancelButton = cancelButton;
    this.buttons = buttons;
    this.layout = layout;
    this.msgError = msgError;
    this.header = header;
    this.purchaseButton = purchaseButton;
    this.policyText = policyText;
    this.ticketList = ticketList;
    this.spacer = spacer;
    this.total = total;
    this.totalCommission = totalCommission;
    this.totalRaw = totalRaw;
    this.termsText = termsText;
    this.termsContainer = termsContainer;
    this.timer = timer;
  }

  /**
   * Returns the root LinearLayout, which is the same instance exposed as layout.
   */
  public LinearLayout getRoot() {
    return rootLayout;
  }

  /**
   * Inflates with no parent, so the root is never attached and gets no layout params derived from
   * a parent.
   */
  public static DialogReviewTicketsBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static DialogReviewTicketsBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attach set to false, so the inflater can still use the parent to
    // build the root's layout params while attaching is left to the step below. If attachToParent
    // is true and parent is null, addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.dialog_review_tickets, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static DialogReviewTicketsBinding bind(View rootView) {
    // Holds the ID of the lookup in progress; after a break it still names the view that was
    // missing, which the error message below relies on.
    int id;
    // A missing view breaks out with its ID so it can be reported by name.
    missingId: {
      id = R.id.common_msg_error;
      // Each ID is passed with the root to ViewBindings.findChildViewById; a null result leaves the labeled block at
      // once, so later IDs are never tried.
      MessageBar msgError = ViewBindings.findChildViewById(rootView, id);
      if (msgError == null) {
        break missingId;
      }

      // The cast runs only after msgError is found. A root that is not a LinearLayout fails here
      // with a ClassCastException rather than the missing-view exception.
      LinearLayout layout = (LinearLayout) rootView;

      id = R.id.d_review_tickets_btn_cancel;
      CommonButtonLightAccent cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.d_review_tickets_btn_purchase;
      CommonButtonLight purchaseButton = ViewBindings.findChildViewById(rootView, id);
      if (purchaseButton == null) {
        break missingId;
      }

      id = R.id.d_review_tickets_buttons;
      LinearLayoutDialogFooter buttons = ViewBindings.findChildViewById(rootView, id);
      if (buttons == null) {
        break missingId;
      }

      id = R.id.d_review_tickets_cb_agree;
      CheckBox agreeCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (agreeCheckBox == null) {
        break missingId;
      }

      id = R.id.d_review_tickets_container_terms;
      HorizontalScrollView termsContainer = ViewBindings.findChildViewById(rootView, id);
      if (termsContainer == null) {
        break missingId;
      }

      id = R.id.d_review_tickets_header;
      TextViewDialogHeader header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.d_review_tickets_list;
      ListView ticketList = ViewBindings.findChildViewById(rootView, id);
      if (ticketList == null) {
        break missingId;
      }

      id = R.id.d_review_tickets_timer;
      TextView timer = ViewBindings.findChildViewById(rootView, id);
      if (timer == null) {
        break missingId;
      }

      id = R.id.d_review_tickets_total;
      TextViewPrimaryDark total = ViewBindings.findChildViewById(rootView, id);
      if (total == null) {
        break missingId;
      }

      id = R.id.d_review_tickets_total_commission;
      TextViewPrimaryDark totalCommission = ViewBindings.findChildViewById(rootView, id);
      if (totalCommission == null) {
        break missingId;
      }

      id = R.id.d_review_tickets_total_raw;
      TextViewPrimaryDark totalRaw = ViewBindings.findChildViewById(rootView, id);
      if (totalRaw == null) {
        break missingId;
      }

      id = R.id.d_review_tickets_txt_policy;
      TextViewAccent policyText = ViewBindings.findChildViewById(rootView, id);
      if (policyText == null) {
        break missingId;
      }

      id = R.id.d_review_tickets_txt_terms;
      TextViewAccent termsText = ViewBindings.findChildViewById(rootView, id);
      if (termsText == null) {
        break missingId;
      }

      id = R.id.spacer;
      View spacer = ViewBindings.findChildViewById(rootView, id);
      if (spacer == null) {
        break missingId;
      }

      // layout is passed twice, filling both rootLayout and the public layout field with the same
      // view.
      return new DialogReviewTicketsBinding(layout, agreeCheckBox, cancelButton,
          buttons, layout, msgError, header, purchaseButton, policyText, ticketList, spacer, total,
          totalCommission, totalRaw, termsText, termsContainer, timer);
    }
    // Turns the last attempted ID into its resource name. For example, if the purchase button
    // alone is absent, the checks pass through msgError and cancelButton, break at
    // d_review_tickets_btn_purchase, and the message ends with that resource's name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
