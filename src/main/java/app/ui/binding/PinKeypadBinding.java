/*
 * Binds the children of the view inflated from LayoutRes.pinKeypad: a back button, two layouts, a
 * PinKeypadNew, a dark text and a header-bar binding. inflate inflates without attaching, adds the
 * root to parent only when asked, and hands it to bind. bind checks each child in order and either
 * returns the holder or throws NullPointerException, naming the first id it could not resolve.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garratro.billet.commonlib.control.CommonButtonRightIcon;
import com.garratro.billet.commonlib.control.CustomFragmentContainerRelative;
import com.garratro.billet.commonlib.control.PinKeypadNew;
import com.garratro.billet.commonlib.control.TextViewPrimaryDark;
import com.garratro.billet.commonlib.ViewIds;
import com.garratro.billet.commonlib.LayoutRes;
import androidx.viewbinding.ViewBindings;

public final class PinKeypadBinding {
  private final CustomFragmentContainerRelative rootView;

  public final CommonButtonRightIcon backButton;

  public final LinearLayout topLayout;

  public final LinearLayout keypadLayout;

  public final PinKeypadNew pinKeypad;

  /**
   * Backed by ViewIds.pinAttemptsText, not by an id named after this field.
   */
  public final TextViewPrimaryDark titleText;

  /**
   * Wraps the ViewIds.statusViewId child and is resolved last.
   */
  public final ImageButtonBinding headerBar;

  private PinKeypadBinding(CustomFragmentContainerRelative rootView,
      CommonButtonRightIcon backButton, LinearLayout topLayout,
      LinearLayout keypadLayout, PinKeypadNew pinKeypad,
      TextViewPrimaryDark titleText, ImageButtonBinding headerBar) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.topLayout = topLayout;
    this.keypadLayout = keypadLayout;
    this.pinKeypad = pinKeypad;
    this.titleText = titleText;
    this.headerBar = headerBar;
  }

  public CustomFragmentContainerRelative getRoot() {
    return rootView;
  }

  public static PinKeypadBinding inflate(LayoutInflater inflater) {
    // With no parent, the inflater takes no layout params from one, and the returned root is
    // detached.
    return inflate(inflater, null, false);
  }

  public static PinKeypadBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // attach is always false. The root is added below only when attachToParent is true, and then
    // parent must be non-null or addView throws.
    View root = inflater.inflate(LayoutRes.pinKeypad, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // A missing child makes bind throw even after the root has been attached.
    return bind(root);
  }

  public static PinKeypadBinding bind(View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out with its id.
    int id;
    missingId: {
      id = ViewIds.backButton;
      CommonButtonRightIcon backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = ViewIds.topLayout;
      LinearLayout topLayout = ViewBindings.findChildViewById(rootView, id);
      if (topLayout == null) {
        break missingId;
      }

      id = ViewIds.keypadLayout;
      LinearLayout keypadLayout = ViewBindings.findChildViewById(rootView, id);
      if (keypadLayout == null) {
        break missingId;
      }

      id = ViewIds.pinKeypad;
      PinKeypadNew pinKeypad = ViewBindings.findChildViewById(rootView, id);
      if (pinKeypad == null) {
        break missingId;
      }

      // If this child is missing, the message names pinAttemptsText, so search by that id rather
      // than by titleText.
      id = ViewIds.pinAttemptsText;
      TextViewPrimaryDark titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // The header lookup is last, so any earlier missing child throws before
      // ImageButtonBinding.bind runs.
      id = ViewIds.statusViewId;
      View statusViewId = ViewBindings.findChildViewById(rootView, id);
      if (statusViewId == null) {
        break missingId;
      }
      ImageButtonBinding headerBar = ImageButtonBinding.bind(statusViewId);

      // A root that is not a CustomFragmentContainerRelative throws ClassCastException here, after
      // every lookup has passed.
      return new PinKeypadBinding((CustomFragmentContainerRelative) rootView, backButton, topLayout,
          keypadLayout, pinKeypad, titleText, headerBar);
    }
    // Only a break reaches this line. If backButton and topLayout resolve but keypadLayout does
    // not, the message names ViewIds.keypadLayout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
