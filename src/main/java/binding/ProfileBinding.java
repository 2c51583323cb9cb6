/*
 * Typed access to the user profile screen (fragment_user_profile): the name, gender, phone and
 * email fields, the save and cancel buttons, the account deletion link and the header. inflate
 * builds the layout and passes it to bind, which throws with the resource name of the first
 * missing view.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonRightIcon;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.CustomFragmentContainerRelative;
import com.garratro.billet.commonlib.control.SpinnerString;
import com.garratro.billet.commonlib.control.TextViewAccent;
import com.saptco.android.afct.R;

/**
 * Gathers the profile form's eight views under one root, so callers set and read the fields and
 * wire the buttons through typed names. Instances come only from bind, which inflate also uses,
 * and the private constructor just stores what bind found.
 */
public final class ProfileBinding {
  @NonNull
  private final CustomFragmentContainerRelative rootView;

  @NonNull
  public final CommonText firstName;

  @NonNull
  public final CommonText lastName;

  @NonNull
  public final SpinnerString gender;

  @NonNull
  public final CommonText phone;

  @NonNull
  public final CommonText email;

  @NonNull
  public final CommonButtonRightIcon save;

  @NonNull
  public final CommonButtonLight cancel;

  /**
   * Bound to f_profile_txt_remove_account, the account deletion link.
   */
  @NonNull
  public final TextViewAccent info;

  /**
   * Stores the views without checking them, since bind has already ensured none is null.
   */
  private ProfileBinding(@NonNull CustomFragmentContainerRelative rootView,
      @NonNull CommonText firstName, @NonNull CommonText lastName, @NonNull SpinnerString gender,
      @NonNull CommonText phone, @NonNull CommonText email, @NonNull CommonButtonRightIcon save,
      @NonNull CommonButtonLight cancel, @NonNull TextViewAccent info) {
    this.rootView = rootView;
    this.firstName = firstName;
    this.lastName = lastName;
    this.gender = gender;
    this.phone = phone;
    this.email = email;
    this.save = save;
    this.cancel = cancel;
    this.info = info;
  }

  @NonNull
  public CustomFragmentContainerRelative getRoot() {
    return rootView;
  }

  @NonNull
  public static ProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // The layout is inflated with no parent and not attached, so the caller adds getRoot to its
    // container.
    return bind(inflater.inflate(R.layout.fragment_user_profile, null, false));
  }

  @NonNull
  public static ProfileBinding bind(@NonNull View rootView) {
    // Assigned before each lookup, so after any break it names the view that was not found.
    int id;
    missingId: {
      // Lookups go in a fixed order and stop at the first absent view. If both phone and email
      // were missing, the message would name only f_profile_phone.
      id = R.id.f_profile_name_first;
      CommonText firstName = ViewBindings.findChildViewById(rootView, id);
      if (firstName == null) {
        break missingId;
      }

      id = R.id.f_profile_name_last;
      CommonText lastName = ViewBindings.findChildViewById(rootView, id);
      if (lastName == null) {
        break missingId;
      }

      id = R.id.f_profile_gender;
      SpinnerString gender = ViewBindings.findChildViewById(rootView, id);
      if (gender == null) {
        break missingId;
      }

      id = R.id.f_profile_phone;
      CommonText phone = ViewBindings.findChildViewById(rootView, id);
      if (phone == null) {
        break missingId;
      }

      id = R.id.f_profile_email;
      CommonText email = ViewBindings.findChildViewById(rootView, id);
      if (email == null) {
        break missingId;
      }

      id = R.id.f_profile_btn_save;
      CommonButtonRightIcon save = ViewBindings.findChildViewById(rootView, id);
      if (save == null) {
        break missingId;
      }

      id = R.id.f_profile_btn_cancel;
      CommonButtonLight cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.f_profile_txt_remove_account;
      TextViewAccent info = ViewBindings.findChildViewById(rootView, id);
      if (info == null) {
        break missingId;
      }

      // Reached only when all eight lookups succeeded. The root cast throws ClassCastException if
      // the view is not a CustomFragmentContainerRelative.
      return new ProfileBinding((CustomFragmentContainerRelative) rootView, firstName, lastName,
          gender, phone, email, save, cancel, info);
    }
    // getResourceName gives the readable name in package:type/entry form for the
    // NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
