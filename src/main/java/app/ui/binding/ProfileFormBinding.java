/*
 * Resolves fourteen children of the view inflated from LayoutRes.profileForm, among them two
 * switches, an edit text, an image, texts, layouts, an action button and a header-bar binding,
 * into final public fields. inflate inflates without attaching, adds the root only on request, and
 * calls bind. bind walks the children in a fixed order, stops at the first null result and throws,
 * naming that id, so a holder exists only when every child resolved. Several fields take their
 * view from an id with a different name, so the lookup code, not the field name, shows which id
 * backs each field.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garratro.billet.commonlib.control.CommonButtonRightIcon;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.CustomFragmentContainerRelative;
import com.garratro.billet.commonlib.control.SwitchAccent;
import com.garratro.billet.commonlib.control.TextViewAccent;
import com.garratro.billet.commonlib.ViewIds;
import com.garratro.billet.commonlib.LayoutRes;
import androidx.viewbinding.ViewBindings;

public final class ProfileFormBinding {
  private final CustomFragmentContainerRelative rootView;

  public final TextViewAccent titleAccent;

  public final LinearLayout contentLayout;

  public final SwitchAccent toggleSwitch;

  public final TextView label;

  public final LinearLayout rowLayout;

  public final ImageView iconImage;

  public final TextView subtitleText;

  public final CommonText infoText;

  /**
   * Backed by ViewIds.profileActionButton.
   */
  public final CommonButtonRightIcon actionButton;

  public final EditText inputField;

  /**
   * Wraps the ViewIds.statusViewId child, built by ImageButtonBinding.bind.
   */
  public final ImageButtonBinding headerBar;

  public final SwitchAccent secondSwitch;

  /**
   * Backed by ViewIds.hintAccent.
   */
  public final TextViewAccent accentLabel;

  /**
   * Backed by ViewIds.counterText.
   */
  public final TextView footerText;

  private ProfileFormBinding(CustomFragmentContainerRelative rootView,
      TextViewAccent titleAccent, LinearLayout contentLayout,
      SwitchAccent toggleSwitch, TextView label,
      LinearLayout rowLayout, ImageView iconImage,
      TextView subtitleText, CommonText infoText,
      CommonButtonRightIcon actionButton, EditText inputField,
      ImageButtonBinding headerBar, SwitchAccent secondSwitch,
      TextViewAccent accentLabel, TextView footerText) {
    this.rootView = rootView;
    this.titleAccent = titleAccent;
    this.contentLayout = contentLayout;
    this.toggleSwitch = toggleSwitch;
    this.label = label;
    this.rowLayout = rowLayout;
    this.iconImage = iconImage;
    this.subtitleText = subtitleText;
    this.infoText = infoText;
    this.actionButton = actionButton;
    this.inputField = inputField;
    this.headerBar = headerBar;
    this.secondSwitch = secondSwitch;
    this.accentLabel = accentLabel;
    this.footerText = footerText;
  }

  public CustomFragmentContainerRelative getRoot() {
    return rootView;
  }

  public static ProfileFormBinding inflate(LayoutInflater inflater) {
    // Inflates with no parent and no attach. The caller places the root and gets no parent-derived
    // layout params.
    return inflate(inflater, null, false);
  }

  public static ProfileFormBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. attach is false, so the root is added once at
    // most, by the branch below, and a true attachToParent requires a non-null parent.
    View root = inflater.inflate(LayoutRes.profileForm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // A missing child makes bind throw after the root may already have been added to parent.
    return bind(root);
  }

  public static ProfileFormBinding bind(View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out with its id.
    int id;
    missingId: {
      id = ViewIds.titleAccent;
      TextViewAccent titleAccent = ViewBindings.findChildViewById(rootView, id);
      if (titleAccent == null) {
        break missingId;
      }

      id = ViewIds.contentLayout;
      LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = ViewIds.toggleSwitch;
      SwitchAccent toggleSwitch = ViewBindings.findChildViewById(rootView, id);
      if (toggleSwitch == null) {
        break missingId;
      }

      id = ViewIds.label;
      TextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      id = ViewIds.rowLayout;
      LinearLayout rowLayout = ViewBindings.findChildViewById(rootView, id);
      if (rowLayout == null) {
        break missingId;
      }

      id = ViewIds.iconImage;
      ImageView iconImage = ViewBindings.findChildViewById(rootView, id);
      if (iconImage == null) {
        break missingId;
      }

      id = ViewIds.subtitleText;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = ViewIds.infoText;
      CommonText infoText = ViewBindings.findChildViewById(rootView, id);
      if (infoText == null) {
        break missingId;
      }

      // The id differs from the field name: the error message shows the profileActionButton
      // resource name.
      id = ViewIds.profileActionButton;
      CommonButtonRightIcon actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = ViewIds.inputField;
      EditText inputField = ViewBindings.findChildViewById(rootView, id);
      if (inputField == null) {
        break missingId;
      }

      // The header is the eleventh lookup, so if secondSwitch, accentLabel or footerText is
      // missing, ImageButtonBinding.bind has already run.
      id = ViewIds.statusViewId;
      View statusViewId = ViewBindings.findChildViewById(rootView, id);
      if (statusViewId == null) {
        break missingId;
      }
      ImageButtonBinding headerBar = ImageButtonBinding.bind(statusViewId);

      id = ViewIds.secondSwitch;
      SwitchAccent secondSwitch = ViewBindings.findChildViewById(rootView, id);
      if (secondSwitch == null) {
        break missingId;
      }

      // accentLabel is read from the hintAccent id. If this child is missing, the message names
      // hintAccent, not accentLabel.
      id = ViewIds.hintAccent;
      TextViewAccent accentLabel = ViewBindings.findChildViewById(rootView, id);
      if (accentLabel == null) {
        break missingId;
      }

      // footerText is read from the counterText id. It is the last check, so it fails only when
      // the thirteen earlier ones passed.
      id = ViewIds.counterText;
      TextView footerText = ViewBindings.findChildViewById(rootView, id);
      if (footerText == null) {
        break missingId;
      }

      // Throws ClassCastException when the root is not a CustomFragmentContainerRelative, even
      // after all fourteen children resolved.
      return new ProfileFormBinding((CustomFragmentContainerRelative) rootView, titleAccent,
          contentLayout, toggleSwitch, label, rowLayout, iconImage, subtitleText, infoText,
          actionButton, inputField, headerBar, secondSwitch, accentLabel, footerText);
    }
    // Reached only by break. If the first three children resolve but ViewIds.label does not, id is
    // ViewIds.label and the remaining ten lookups never run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
