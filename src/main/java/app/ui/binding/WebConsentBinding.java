/*
 * Collects typed references into the view inflated from LayoutRes.webConsent: an icon button, a
 * terms checkbox, an option spinner, a WebView and a header-bar binding. Callers use either
 * inflate, which inflates, optionally attaches and then binds, or bind on a root they already
 * have. bind stops at the first child it cannot resolve and throws, naming that id, so a holder
 * never has a null field.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.garratro.billet.commonlib.control.CommonButtonRightIcon;
import com.garratro.billet.commonlib.control.CustomFragmentContainerRelative;
import com.garratro.billet.commonlib.control.SpinnerString;
import com.garratro.billet.commonlib.ViewIds;
import com.garratro.billet.commonlib.LayoutRes;
import androidx.viewbinding.ViewBindings;

public final class WebConsentBinding {
  private final CustomFragmentContainerRelative rootView;

  public final CommonButtonRightIcon iconButton;

  public final CheckBox termsCheckBox;

  public final SpinnerString optionSpinner;

  /**
   * Only typed and stored here. Anything loaded into the WebView or set on it is done by the
   * caller after binding.
   */
  public final WebView contentWebView;

  /**
   * Wraps the ViewIds.statusViewId child and is the last value bind resolves.
   */
  public final ImageButtonBinding headerBar;

  private WebConsentBinding(CustomFragmentContainerRelative rootView,
      CommonButtonRightIcon iconButton, CheckBox termsCheckBox,
      SpinnerString optionSpinner, WebView contentWebView,
      ImageButtonBinding headerBar) {
    this.rootView = rootView;
    this.iconButton = iconButton;
    this.termsCheckBox = termsCheckBox;
    this.optionSpinner = optionSpinner;
    this.contentWebView = contentWebView;
    this.headerBar = headerBar;
  }

  public CustomFragmentContainerRelative getRoot() {
    return rootView;
  }

  public static WebConsentBinding inflate(LayoutInflater inflater) {
    // Inflates with no parent and no attach. The caller owns adding the returned root to a
    // hierarchy.
    return inflate(inflater, null, false);
  }

  public static WebConsentBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params, and attach is always false. The root is added
    // below only when attachToParent is true, in which case parent must be non-null.
    View root = inflater.inflate(LayoutRes.webConsent, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // If a required child is missing, bind throws after the root may already have been added to
    // parent.
    return bind(root);
  }

  public static WebConsentBinding bind(View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out with its id.
    int id;
    missingId: {
      id = ViewIds.iconButton;
      CommonButtonRightIcon iconButton = ViewBindings.findChildViewById(rootView, id);
      if (iconButton == null) {
        break missingId;
      }

      id = ViewIds.termsCheckBox;
      CheckBox termsCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (termsCheckBox == null) {
        break missingId;
      }

      id = ViewIds.optionSpinner;
      SpinnerString optionSpinner = ViewBindings.findChildViewById(rootView, id);
      if (optionSpinner == null) {
        break missingId;
      }

      id = ViewIds.contentWebView;
      WebView contentWebView = ViewBindings.findChildViewById(rootView, id);
      if (contentWebView == null) {
        break missingId;
      }

      // The header lookup comes last, so if any earlier child is missing, the exception is thrown
      // before ImageButtonBinding.bind is ever called.
      id = ViewIds.statusViewId;
      View statusViewId = ViewBindings.findChildViewById(rootView, id);
      if (statusViewId == null) {
        break missingId;
      }
      ImageButtonBinding headerBar = ImageButtonBinding.bind(statusViewId);

      // ClassCastException arises here if the root is not a CustomFragmentContainerRelative.
      return new WebConsentBinding((CustomFragmentContainerRelative) rootView, iconButton,
          termsCheckBox, optionSpinner, contentWebView, headerBar);
    }
    // id holds the first unresolved id. For example, if iconButton and termsCheckBox resolve but
    // optionSpinner does not, the message names ViewIds.optionSpinner.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
