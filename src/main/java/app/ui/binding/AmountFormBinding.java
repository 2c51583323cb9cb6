/*
 * Binds the children of the view inflated from LayoutRes.amountForm into final public fields: an
 * accent amount text, a currency spinner, an action button, a header-bar binding and a status
 * text. inflate inflates without attaching, adds the root to parent only on request, and then
 * calls bind. bind checks each child in order and either returns a filled holder or throws
 * NullPointerException, naming the first id it could not resolve.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garratro.billet.commonlib.control.CommonButtonRightIcon;
import com.garratro.billet.commonlib.control.CustomFragmentContainerRelative;
import com.garratro.billet.commonlib.control.SpinnerString;
import com.garratro.billet.commonlib.control.TextViewAccent;
import com.garratro.billet.commonlib.ViewIds;
import com.garratro.billet.commonlib.LayoutRes;
import androidx.viewbinding.ViewBindings;

public final class AmountFormBinding {
  private final CustomFragmentContainerRelative rootView;

  public final TextViewAccent amountText;

  public final SpinnerString currencySpinner;

  public final CommonButtonRightIcon actionButton;

  /**
   * Built from the child under ViewIds.statusViewId rather than from an id of its own.
   */
  public final ImageButtonBinding headerBar;

  public final TextView statusText;

  private AmountFormBinding(CustomFragmentContainerRelative rootView,
      TextViewAccent amountText, SpinnerString currencySpinner,
      CommonButtonRightIcon actionButton, ImageButtonBinding headerBar,
      TextView statusText) {
    this.rootView = rootView;
    this.amountText = amountText;
    this.currencySpinner = currencySpinner;
    this.actionButton = actionButton;
    this.headerBar = headerBar;
    this.statusText = statusText;
  }

  public CustomFragmentContainerRelative getRoot() {
    return rootView;
  }

  public static AmountFormBinding inflate(LayoutInflater inflater) {
    // With a null parent, the inflater has nothing to take the root's layout params from, and the
    // caller must attach the root itself.
    return inflate(inflater, null, false);
  }

  public static AmountFormBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Attachment is never delegated to the inflater. It happens only in the branch below, which
    // requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(LayoutRes.amountForm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static AmountFormBinding bind(View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out with its id.
    int id;
    missingId: {
      id = ViewIds.amountText;
      TextViewAccent amountText = ViewBindings.findChildViewById(rootView, id);
      if (amountText == null) {
        break missingId;
      }

      id = ViewIds.currencySpinner;
      SpinnerString currencySpinner = ViewBindings.findChildViewById(rootView, id);
      if (currencySpinner == null) {
        break missingId;
      }

      id = ViewIds.actionButton;
      CommonButtonRightIcon actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      // The header binding is built before statusText is checked. So if statusText alone is
      // missing, ImageButtonBinding.bind has already run when the exception is thrown.
      id = ViewIds.statusViewId;
      View statusViewId = ViewBindings.findChildViewById(rootView, id);
      if (statusViewId == null) {
        break missingId;
      }
      ImageButtonBinding headerBar = ImageButtonBinding.bind(statusViewId);

      id = ViewIds.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      // The root must be a CustomFragmentContainerRelative, or this cast throws ClassCastException
      // after all five lookups have succeeded.
      return new AmountFormBinding((CustomFragmentContainerRelative) rootView, amountText,
          currencySpinner, actionButton, headerBar, statusText);
    }
    // Reached only by break. If amountText resolves but currencySpinner does not, id is
    // ViewIds.currencySpinner and the message ends with that id's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
