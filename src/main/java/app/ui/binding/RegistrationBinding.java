/*
 * Exposes the children of the registration layout (R.layout.fragment_registration) as final
 * fields. bind throws NullPointerException naming the first child that is missing.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garratro.billet.commonlib.R;
import com.garratro.billet.commonlib.control.CommonButtonRightIcon;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.CustomFragmentContainerRelative;

/**
 * A binding exists only when every one of the eleven children was found, because the constructor
 * looks each one up and throws on the first that is missing.
 */
public final class RegistrationBinding {
  private final CustomFragmentContainerRelative rootView;

  public final TextView cityView;
  public final CommonText firstInput;
  public final CommonText secondInput;
  public final CommonText thirdInput;
  public final CheckBox checkbox1;
  public final CheckBox checkbox2;
  public final CheckBox checkbox3;
  public final TextView infoView;
  public final TextView timerView;
  public final CommonButtonRightIcon backButton;
  public final CommonButtonRightIcon submitButton;

  /**
   * Lookups run in the listed order, and the first missing id ends construction before the later
   * ids are searched.
   */
  private RegistrationBinding(CustomFragmentContainerRelative rootView) {
    this.rootView = rootView;
    cityView = find(rootView, R.id.registration_city_view);
    firstInput = find(rootView, R.id.registration_first_input);
    secondInput = find(rootView, R.id.registration_second_input);
    thirdInput = find(rootView, R.id.registration_third_input);
    checkbox1 = find(rootView, R.id.registration_checkbox1);
    checkbox2 = find(rootView, R.id.registration_checkbox2);
    checkbox3 = find(rootView, R.id.registration_checkbox3);
    infoView = find(rootView, R.id.registration_info_view);
    timerView = find(rootView, R.id.registration_timer_view);
    backButton = find(rootView, R.id.registration_back_button);
    submitButton = find(rootView, R.id.registration_submit_button);
  }

  /**
   * Each child is cast to its field's type where the call's result is assigned, so a child of
   * another class fails in the constructor with ClassCastException.
   */
  @SuppressWarnings("unchecked")
  private static <T extends View> T find(View root, int id) {
    T view = root.findViewById(id);
    if (view == null) {
      // The message uses the id's resource name so it points to the layout entry. getResourceName
      // itself throws Resources.NotFoundException for an id it does not know.
      throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
    }
    return view;
  }

  public CustomFragmentContainerRelative getRoot() {
    return rootView;
  }

  public static RegistrationBinding inflate(LayoutInflater inflater) {
    // The layout is inflated with no parent and not attached, so the caller must add getRoot() to
    // its own container.
    return bind(inflater.inflate(R.layout.fragment_registration, null, false));
  }

  public static RegistrationBinding bind(View rootView) {
    // A root of another class fails at this cast with ClassCastException before any child is
    // looked up.
    return new RegistrationBinding((CustomFragmentContainerRelative) rootView);
  }
}
