/*
 * Exposes the children of the view inflated from LayoutRes.countryForm as final fields: a title
 * text, a submit button, a header-bar binding, a region spinner and a country picker. inflate
 * always inflates with attach false, adds the root to parent only when asked, and then calls bind.
 * bind resolves the children in a fixed order and throws NullPointerException, naming the first id
 * that comes back null, so no holder is built with gaps.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garratro.billet.commonlib.control.CommonButtonRightIcon;
import com.garratro.billet.commonlib.control.CommonCountryPicker;
import com.garratro.billet.commonlib.control.CustomFragmentContainerRelative;
import com.garratro.billet.commonlib.control.SpinnerString;
import com.garratro.billet.commonlib.ViewIds;
import com.garratro.billet.commonlib.LayoutRes;
import androidx.viewbinding.ViewBindings;

public final class CountryFormBinding {
  private final CustomFragmentContainerRelative rootView;

  public final TextView titleText;

  public final CommonButtonRightIcon submitButton;

  /**
   * Comes from the ViewIds.statusViewId child, wrapped by ImageButtonBinding.bind.
   */
  public final ImageButtonBinding headerBar;

  public final SpinnerString regionSpinner;

  public final CommonCountryPicker countryPicker;

  private CountryFormBinding(CustomFragmentContainerRelative rootView,
      TextView titleText, CommonButtonRightIcon submitButton,
      ImageButtonBinding headerBar, SpinnerString regionSpinner,
      CommonCountryPicker countryPicker) {
    this.rootView = rootView;
    this.titleText = titleText;
    this.submitButton = submitButton;
    this.headerBar = headerBar;
    this.regionSpinner = regionSpinner;
    this.countryPicker = countryPicker;
  }

  public CustomFragmentContainerRelative getRoot() {
    return rootView;
  }

  public static CountryFormBinding inflate(LayoutInflater inflater) {
    // With no parent, the inflater cannot take layout params from one, and the root is returned
    // detached.
    return inflate(inflater, null, false);
  }

  public static CountryFormBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // attach is kept false here so the root is added at most once, by the branch below. That
    // branch needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(LayoutRes.countryForm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // A missing child makes bind throw even after the root has been attached above.
    return bind(root);
  }

  public static CountryFormBinding bind(View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out with its id.
    int id;
    missingId: {
      id = ViewIds.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = ViewIds.submitButton;
      CommonButtonRightIcon submitButton = ViewBindings.findChildViewById(rootView, id);
      if (submitButton == null) {
        break missingId;
      }

      // The header is resolved third, between submitButton and regionSpinner. So if regionSpinner
      // or countryPicker is missing, ImageButtonBinding.bind has already run.
      id = ViewIds.statusViewId;
      View statusViewId = ViewBindings.findChildViewById(rootView, id);
      if (statusViewId == null) {
        break missingId;
      }
      ImageButtonBinding headerBar = ImageButtonBinding.bind(statusViewId);

      id = ViewIds.regionSpinner;
      SpinnerString regionSpinner = ViewBindings.findChildViewById(rootView, id);
      if (regionSpinner == null) {
        break missingId;
      }

      id = ViewIds.countryPicker;
      CommonCountryPicker countryPicker = ViewBindings.findChildViewById(rootView, id);
      if (countryPicker == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a CustomFragmentContainerRelative, even after
      // every lookup has succeeded.
      return new CountryFormBinding((CustomFragmentContainerRelative) rootView, titleText,
          submitButton, headerBar, regionSpinner, countryPicker);
    }
    // Only a break gets here. If titleText and submitButton resolve but the status view does not,
    // id is ViewIds.statusViewId and later lookups are skipped.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
