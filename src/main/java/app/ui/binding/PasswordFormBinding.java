/*
 * Binds the children of the view inflated from LayoutRes.passwordForm into final fields: two
 * accent texts, a layout, a help button, a password control and a header-bar binding. Both inflate
 * overloads end in bind, which resolves each child in order and throws NullPointerException,
 * naming the first unresolved id. Callers with an existing root can call bind directly, but that
 * root must be a CustomFragmentContainerRelative.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garratro.billet.commonlib.control.CommonButtonRightIcon;
import com.garratro.billet.commonlib.control.CommonPassword;
import com.garratro.billet.commonlib.control.CustomFragmentContainerRelative;
import com.garratro.billet.commonlib.control.TextViewAccent;
import com.garratro.billet.commonlib.ViewIds;
import com.garratro.billet.commonlib.LayoutRes;
import androidx.viewbinding.ViewBindings;

public final class PasswordFormBinding {
  private final CustomFragmentContainerRelative rootView;

  public final TextViewAccent titleAccent;

  /**
   * Resolved from ViewIds.contentLayout; there is no id named after this field.
   */
  public final LinearLayout formLayout;

  public final CommonButtonRightIcon helpButton;

  public final CommonPassword passwordField;

  /**
   * Wraps the ViewIds.statusViewId child, not a child with a header id.
   */
  public final ImageButtonBinding headerBar;

  /**
   * Resolved from ViewIds.hintAccent and checked last.
   */
  public final TextViewAccent hintAccent;

  private PasswordFormBinding(CustomFragmentContainerRelative rootView,
      TextViewAccent titleAccent, LinearLayout formLayout,
      CommonButtonRightIcon helpButton, CommonPassword passwordField,
      ImageButtonBinding headerBar, TextViewAccent hintAccent) {
    this.rootView = rootView;
    this.titleAccent = titleAccent;
    this.formLayout = formLayout;
    this.helpButton = helpButton;
    this.passwordField = passwordField;
    this.headerBar = headerBar;
    this.hintAccent = hintAccent;
  }

  public CustomFragmentContainerRelative getRoot() {
    return rootView;
  }

  public static PasswordFormBinding inflate(LayoutInflater inflater) {
    // No parent is given, so the inflater takes no layout params from one, and the root stays
    // unattached.
    return inflate(inflater, null, false);
  }

  public static PasswordFormBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // attach is always false here. The root is added below only on request, which requires a
    // non-null parent.
    View root = inflater.inflate(LayoutRes.passwordForm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // A missing child makes bind throw after any attach has already happened.
    return bind(root);
  }

  public static PasswordFormBinding bind(View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out with its id.
    int id;
    missingId: {
      id = ViewIds.titleAccent;
      TextViewAccent titleAccent = ViewBindings.findChildViewById(rootView, id);
      if (titleAccent == null) {
        break missingId;
      }

      // When renaming ids, note that the error message for this child shows the contentLayout
      // resource name, not formLayout.
      id = ViewIds.contentLayout;
      LinearLayout formLayout = ViewBindings.findChildViewById(rootView, id);
      if (formLayout == null) {
        break missingId;
      }

      id = ViewIds.helpButton;
      CommonButtonRightIcon helpButton = ViewBindings.findChildViewById(rootView, id);
      if (helpButton == null) {
        break missingId;
      }

      id = ViewIds.passwordField;
      CommonPassword passwordField = ViewBindings.findChildViewById(rootView, id);
      if (passwordField == null) {
        break missingId;
      }

      // The header is built before hintAccent is checked, so if only hintAccent is missing,
      // ImageButtonBinding.bind has already run.
      id = ViewIds.statusViewId;
      View statusViewId = ViewBindings.findChildViewById(rootView, id);
      if (statusViewId == null) {
        break missingId;
      }
      ImageButtonBinding headerBar = ImageButtonBinding.bind(statusViewId);

      id = ViewIds.hintAccent;
      TextViewAccent hintAccent = ViewBindings.findChildViewById(rootView, id);
      if (hintAccent == null) {
        break missingId;
      }

      // The cast throws ClassCastException for a root of any other type, after all six lookups
      // have succeeded.
      return new PasswordFormBinding((CustomFragmentContainerRelative) rootView, titleAccent,
          formLayout, helpButton, passwordField, headerBar, hintAccent);
    }
    // Reached only by break. If titleAccent resolves but the contentLayout id does not, the
    // message names ViewIds.contentLayout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
