/*
 * Holds typed references to the children of the fragment_train_store layout, whose root is the
 * custom relative container class. inflate builds the layout and hands the root to bind, and bind
 * may also be called on an existing root. bind fetches each required child by ID in resource-name
 * order and wraps header_inner in an ImageLayoutBinding. It calls the private constructor only
 * when every lookup succeeded, so all fields are non-null. A missing child ends bind with an
 * exception naming the first absent ID.
 */
package binding;

import android.view.LayoutInflater;
import androidx.viewbinding.ViewBindings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.ui.binding.ImageLayoutBinding;
import com.garratro.billet.clientv2.control.ActvStation;
import com.garratro.billet.clientv2.control.TagList;
import com.garratro.billet.commonlib.control.CommonButtonRightIcon;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.CustomFragmentContainerRelative;
import com.garratro.billet.commonlib.control.TextViewAccent;
import com.garratro.billet.commonlib.control.TextViewPrimaryDark;
import com.saptco.android.afct.R;

public final class FragmentTrainStoreBinding {
  /**
   * Root given to bind, cast to the container class and handed out through getRoot.
   */
  @NonNull
  private final CustomFragmentContainerRelative rootView;

  @NonNull
  public final CommonButtonRightIcon btnSearch;

  @NonNull
  public final LinearLayout departureContainer;

  @NonNull
  public final CommonText departureDate;

  @NonNull
  public final ActvStation departureStation;

  @NonNull
  public final LinearLayout destinationContainer;

  @NonNull
  public final ActvStation destinationStation;

  /**
   * A nested binding built from the header_inner view, so the header's children are reached
   * through it.
   */
  @NonNull
  public final ImageLayoutBinding headerInner;

  @NonNull
  public final TextViewPrimaryDark listviewEmpty;

  /**
   * Bound from the ID f_store_list, while listviewEmpty comes from f_train_store_listview_empty.
   * Field names do not always match ID names, so search by ID when editing the layout.
   */
  @NonNull
  public final ListView storeList;

  @NonNull
  public final CheckBox returnCheckbox;

  @NonNull
  public final CommonText returnDate;

  @NonNull
  public final TagList tagsSearch;

  @NonNull
  public final TextViewAccent txtReservationWarning;

  /**
   * Private, so each instance comes from bind after all thirteen child lookups passed.
   */
  private FragmentTrainStoreBinding(@NonNull CustomFragmentContainerRelative rootView,
      @NonNull CommonButtonRightIcon btnSearch, @NonNull LinearLayout departureContainer,
      @NonNull CommonText departureDate, @NonNull ActvStation departureStation,
      @NonNull LinearLayout destinationContainer, @NonNull ActvStation destinationStation,
      @NonNull ImageLayoutBinding headerInner, @NonNull TextViewPrimaryDark listviewEmpty,
      @NonNull ListView storeList, @NonNull CheckBox returnCheckbox, @NonNull CommonText returnDate,
      @NonNull TagList tagsSearch, @NonNull TextViewAccent txtReservationWarning) {
    this.rootView = rootView;
    this.btnSearch = btnSearch;
    this.departureContainer = departureContainer;
    this.departureDate = departureDate;
    this.departureStation = departureStation;
    this.destinationContainer = destinationContainer;
    this.destinationStation = destinationStation;
    this.headerInner = headerInner;
    this.listviewEmpty = listviewEmpty;
    this.storeList = storeList;
    this.returnCheckbox = returnCheckbox;
    this.returnDate = returnDate;
    this.tagsSearch = tagsSearch;
    this.txtReservationWarning = txtReservationWarning;
  }

  /**
   * Returns the exact view passed to bind, already cast.
   */
  @NonNull
  public CustomFragmentContainerRelative getRoot() {
    return rootView;
  }

  /**
   * No parent is given, so the root stays unattached and without parent-based layout parameters.
   */
  @NonNull
  public static FragmentTrainStoreBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTrainStoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false. parent only supplies layout parameters, and attaching is done
    // by hand below.
    View root = inflater.inflate(R.layout.fragment_train_store, parent, false);
    // parent must be non-null when attachToParent is true, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any addView, so a missing child throws with the root already in parent.
    return bind(root);
  }

  @NonNull
  public static FragmentTrainStoreBinding bind(@NonNull View rootView) {
    // Each required child view is looked up in turn; the first missing one is reported.
    int id;
    // Labeled block: each failed lookup breaks to the throw, skipping the constructor, and id
    // keeps the ID just tried. If the first three children are found but f_store_departure_station
    // is not, id equals R.id.f_store_departure_station at the break.
    missingId: {
      id = R.id.f_store_btn_search;
      // Cast before the null check, so a child of another class under this ID raises a
      // ClassCastException rather than the missing-view exception.
      CommonButtonRightIcon btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.f_store_departure_container;
      LinearLayout departureContainer = ViewBindings.findChildViewById(rootView, id);
      if (departureContainer == null) {
        break missingId;
      }

      id = R.id.f_store_departure_date;
      CommonText departureDate = ViewBindings.findChildViewById(rootView, id);
      if (departureDate == null) {
        break missingId;
      }

      id = R.id.f_store_departure_station;
      ActvStation departureStation = ViewBindings.findChildViewById(rootView, id);
      if (departureStation == null) {
        break missingId;
      }

      id = R.id.f_store_destination_container;
      LinearLayout destinationContainer = ViewBindings.findChildViewById(rootView, id);
      if (destinationContainer == null) {
        break missingId;
      }

      id = R.id.f_store_destination_station;
      ActvStation destinationStation = ViewBindings.findChildViewById(rootView, id);
      if (destinationStation == null) {
        break missingId;
      }

      id = R.id.f_store_list;
      ListView storeList = ViewBindings.findChildViewById(rootView, id);
      if (storeList == null) {
        break missingId;
      }

      id = R.id.f_store_return_checkbox;
      CheckBox returnCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (returnCheckbox == null) {
        break missingId;
      }

      id = R.id.f_store_return_date;
      CommonText returnDate = ViewBindings.findChildViewById(rootView, id);
      if (returnDate == null) {
        break missingId;
      }

      // These IDs use the f_train_store_ prefix rather than f_store_. The order still follows
      // resource names, and that order decides which ID is reported when several are missing.
      id = R.id.f_train_store_listview_empty;
      TextViewPrimaryDark listviewEmpty = ViewBindings.findChildViewById(rootView, id);
      if (listviewEmpty == null) {
        break missingId;
      }

      id = R.id.f_train_store_tags_search;
      TagList tagsSearch = ViewBindings.findChildViewById(rootView, id);
      if (tagsSearch == null) {
        break missingId;
      }

      id = R.id.header_inner;
      // Fetched as a plain View, because only ImageLayoutBinding.bind needs it.
      View headerInner = ViewBindings.findChildViewById(rootView, id);
      if (headerInner == null) {
        break missingId;
      }
      // Built before txt_reservation_warning is checked, so the nested binding is created even if
      // that last lookup fails.
      ImageLayoutBinding binding_headerInner = ImageLayoutBinding.bind(headerInner);

      id = R.id.txt_reservation_warning;
      TextViewAccent txtReservationWarning = ViewBindings.findChildViewById(rootView, id);
      if (txtReservationWarning == null) {
        break missingId;
      }

      // Reached only when all lookups succeeded; rootView is cast to the container class here.
      return new FragmentTrainStoreBinding((CustomFragmentContainerRelative) rootView, btnSearch,
          departureContainer, departureDate, departureStation, destinationContainer,
          destinationStation, binding_headerInner, listviewEmpty, storeList, returnCheckbox,
          returnDate, tagsSearch, txtReservationWarning);
    }
    // getResourceName turns the failed id into its full package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    // The caller receives this exception and never a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
