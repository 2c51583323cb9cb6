/*
 * Gives callers typed handles to the children of the view inflated from LayoutRes.actionForm, so
 * they skip repeated lookups. Both inflate overloads lead to the three-argument one, which
 * inflates the layout, optionally attaches it, and hands the root to bind. bind resolves eight
 * required children in a fixed order and either builds the holder or throws, naming the first id
 * it could not resolve. The constructor is private, so every instance comes from bind, and every
 * field is final.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garratro.billet.commonlib.control.CommonButtonRightIcon;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.CustomFragmentContainerRelative;
import com.garratro.billet.commonlib.control.TextViewAccent;
import com.garratro.billet.commonlib.ViewIds;
import com.garratro.billet.commonlib.LayoutRes;
import androidx.viewbinding.ViewBindings;

public final class ActionFormBinding {
  /**
   * Holds the same object that was passed to bind, cast to CustomFragmentContainerRelative, and is
   * exposed only through getRoot.
   */
  private final CustomFragmentContainerRelative rootView;

  public final CommonButtonRightIcon primaryButton;

  public final CommonButtonRightIcon secondaryButton;

  public final TextViewAccent titleAccent;

  public final LinearLayout contentLayout;

  public final CommonText firstText;

  public final CommonText secondText;

  /**
   * This is not a view of its own id: it wraps the child found under ViewIds.statusViewId, and it
   * is built by ImageButtonBinding.bind once that child is non-null.
   */
  public final ImageButtonBinding headerBar;

  public final TextView counterText;

  private ActionFormBinding(CustomFragmentContainerRelative rootView,
      CommonButtonRightIcon primaryButton,
      CommonButtonRightIcon secondaryButton, TextViewAccent titleAccent,
      LinearLayout contentLayout, CommonText firstText,
      CommonText secondText, ImageButtonBinding headerBar,
      TextView counterText) {
    this.rootView = rootView;
    this.primaryButton = primaryButton;
    this.secondaryButton = secondaryButton;
    this.titleAccent = titleAccent;
    this.contentLayout = contentLayout;
    this.firstText = firstText;
    this.secondText = secondText;
    this.headerBar = headerBar;
    this.counterText = counterText;
  }

  public CustomFragmentContainerRelative getRoot() {
    return rootView;
  }

  public static ActionFormBinding inflate(LayoutInflater inflater) {
    // With a null parent and no attach, the inflater has no parent to take layout params from, and
    // the root stays detached until the caller adds it.
    return inflate(inflater, null, false);
  }

  public static ActionFormBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Passing parent here only lets the inflater derive layout params. Attaching is always left
    // false and done by addView below, so the root is added at most once. When attachToParent is
    // true, parent must be non-null, or addView throws NullPointerException.
    View root = inflater.inflate(LayoutRes.actionForm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so if a required child is missing, the exception comes after the
    // root has already been added to parent.
    return bind(root);
  }

  public static ActionFormBinding bind(View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out with its id.
    int id;
    missingId: {
      id = ViewIds.primaryButton;
      CommonButtonRightIcon primaryButton = ViewBindings.findChildViewById(rootView, id);
      if (primaryButton == null) {
        break missingId;
      }

      id = ViewIds.secondaryButton;
      CommonButtonRightIcon secondaryButton = ViewBindings.findChildViewById(rootView, id);
      if (secondaryButton == null) {
        break missingId;
      }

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

      id = ViewIds.firstText;
      CommonText firstText = ViewBindings.findChildViewById(rootView, id);
      if (firstText == null) {
        break missingId;
      }

      id = ViewIds.secondText;
      CommonText secondText = ViewBindings.findChildViewById(rootView, id);
      if (secondText == null) {
        break missingId;
      }

      id = ViewIds.statusViewId;
      View statusViewId = ViewBindings.findChildViewById(rootView, id);
      if (statusViewId == null) {
        break missingId;
      }
      ImageButtonBinding headerBar = ImageButtonBinding.bind(statusViewId);

      id = ViewIds.counterText;
      TextView counterText = ViewBindings.findChildViewById(rootView, id);
      if (counterText == null) {
        break missingId;
      }

      // This cast throws ClassCastException when the root is not a
      // CustomFragmentContainerRelative, even if every child was resolved.
      return new ActionFormBinding((CustomFragmentContainerRelative) rootView, primaryButton,
          secondaryButton, titleAccent, contentLayout, firstText, secondText, headerBar,
          counterText);
    }
    // Only a break reaches this line, because the labelled block ends in a return. id then holds
    // the first unresolved id in lookup order. For example, if primaryButton resolves but
    // secondaryButton does not, id is ViewIds.secondaryButton and no later lookup runs.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
