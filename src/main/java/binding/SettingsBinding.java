/*
 * Gathers the settings screen's switches, spinners, hint texts, action texts and nested header
 * into one typed object. inflate builds R.layout.fragment_settings and passes the result to bind,
 * and bind can also be used on an existing tree. bind checks the seventeen required views in a
 * fixed order and builds the object through the private constructor only if every one is present.
 * Otherwise it throws with the resource name of the first absent ID.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import app.ui.binding.ImageLayoutBinding;
import com.garratro.billet.clientv2.control.SpinnerNfcTag;
import com.garratro.billet.commonlib.control.CustomFragmentContainerRelative;
import com.garratro.billet.commonlib.control.SpinnerString;
import com.garratro.billet.commonlib.control.SwitchAccent;
import com.garratro.billet.commonlib.control.TextViewAccent;
import com.garratro.billet.commonlib.control.TextViewPrimaryDark;
import com.saptco.android.afct.R;
import androidx.viewbinding.ViewBindings;

/**
 * All fields are final and set only by the constructor, so the binding never changes after bind
 * returns.
 */
public final class SettingsBinding {
  @NonNull
  private final CustomFragmentContainerRelative rootView;

  @NonNull
  public final AppCompatTextView bioHint;

  @NonNull
  public final SwitchAccent bioSwitch;

  @NonNull
  public final LinearLayout nfcContainer;

  @NonNull
  public final LinearLayout qrContainer;

  @NonNull
  public final SpinnerString languageSpinner;

  @NonNull
  public final TextView nfcHint;

  @NonNull
  public final TextViewPrimaryDark nfcPower;

  @NonNull
  public final SwitchAccent nfcSwitch;

  @NonNull
  public final SpinnerNfcTag nfcTagSpinner;

  @NonNull
  public final SpinnerString qrIndexSpinner;

  @NonNull
  public final SpinnerString routeRefreshSpinner;

  @NonNull
  public final TextViewAccent sendFeedback;

  @NonNull
  public final SpinnerString darkSpinner;

  @NonNull
  public final SwitchAccent switchHint;

  @NonNull
  public final SwitchAccent switchTransliterate;

  @NonNull
  public final TextViewAccent removeAccount;

  /**
   * A nested binding for the header_inner view rather than the view itself; it is the last lookup
   * in bind, so it is only created once the other sixteen views were found.
   */
  @NonNull
  public final ImageLayoutBinding headerInner;

  /**
   * Private, so instances come only from bind, after every argument has been found.
   */
  private SettingsBinding(@NonNull CustomFragmentContainerRelative rootView,
      @NonNull AppCompatTextView bioHint, @NonNull SwitchAccent bioSwitch,
      @NonNull LinearLayout nfcContainer, @NonNull LinearLayout qrContainer,
      @NonNull SpinnerString languageSpinner, @NonNull TextView nfcHint,
      @NonNull TextViewPrimaryDark nfcPower, @NonNull SwitchAccent nfcSwitch,
      @NonNull SpinnerNfcTag nfcTagSpinner, @NonNull SpinnerString qrIndexSpinner,
      @NonNull SpinnerString routeRefreshSpinner, @NonNull TextViewAccent sendFeedback,
      @NonNull SpinnerString darkSpinner, @NonNull SwitchAccent switchHint,
      @NonNull SwitchAccent switchTransliterate, @NonNull TextViewAccent removeAccount,
      @NonNull ImageLayoutBinding headerInner) {
    this.rootView = rootView;
    this.bioHint = bioHint;
    this.bioSwitch = bioSwitch;
    this.nfcContainer = nfcContainer;
    this.qrContainer = qrContainer;
    this.languageSpinner = languageSpinner;
    this.nfcHint = nfcHint;
    this.nfcPower = nfcPower;
    this.nfcSwitch = nfcSwitch;
    this.nfcTagSpinner = nfcTagSpinner;
    this.qrIndexSpinner = qrIndexSpinner;
    this.routeRefreshSpinner = routeRefreshSpinner;
    this.sendFeedback = sendFeedback;
    this.darkSpinner = darkSpinner;
    this.switchHint = switchHint;
    this.switchTransliterate = switchTransliterate;
    this.removeAccount = removeAccount;
    this.headerInner = headerInner;
  }

  @NonNull
  public CustomFragmentContainerRelative getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // If bind throws, a root attached just above stays in the parent.
    return bind(root);
  }

  @NonNull
  public static SettingsBinding bind(@NonNull View rootView) {
    // Must be assigned before each lookup so the code after the block reports the ID that failed.
    int id;
    missingId: {
      id = R.id.f_settings_bio_hint;
      AppCompatTextView bioHint = ViewBindings.findChildViewById(rootView, id);
      if (bioHint == null) {
        break missingId;
      }

      id = R.id.f_settings_bio_switch;
      SwitchAccent bioSwitch = ViewBindings.findChildViewById(rootView, id);
      if (bioSwitch == null) {
        break missingId;
      }

      id = R.id.f_settings_container_nfc;
      LinearLayout nfcContainer = ViewBindings.findChildViewById(rootView, id);
      if (nfcContainer == null) {
        break missingId;
      }

      id = R.id.f_settings_container_qr;
      LinearLayout qrContainer = ViewBindings.findChildViewById(rootView, id);
      if (qrContainer == null) {
        break missingId;
      }

      id = R.id.f_settings_language;
      SpinnerString languageSpinner = ViewBindings.findChildViewById(rootView, id);
      if (languageSpinner == null) {
        break missingId;
      }

      id = R.id.f_settings_nfc_hint;
      TextView nfcHint = ViewBindings.findChildViewById(rootView, id);
      if (nfcHint == null) {
        break missingId;
      }

      id = R.id.f_settings_nfc_power;
      TextViewPrimaryDark nfcPower = ViewBindings.findChildViewById(rootView, id);
      if (nfcPower == null) {
        break missingId;
      }

      id = R.id.f_settings_nfc_switch;
      SwitchAccent nfcSwitch = ViewBindings.findChildViewById(rootView, id);
      if (nfcSwitch == null) {
        break missingId;
      }

      id = R.id.f_settings_nfc_tag;
      SpinnerNfcTag nfcTagSpinner = ViewBindings.findChildViewById(rootView, id);
      if (nfcTagSpinner == null) {
        break missingId;
      }

      id = R.id.f_settings_qr_index_spinner;
      SpinnerString qrIndexSpinner = ViewBindings.findChildViewById(rootView, id);
      if (qrIndexSpinner == null) {
        break missingId;
      }

      id = R.id.f_settings_route_refresh;
      SpinnerString routeRefreshSpinner = ViewBindings.findChildViewById(rootView, id);
      if (routeRefreshSpinner == null) {
        break missingId;
      }

      id = R.id.f_settings_send_feedback;
      TextViewAccent sendFeedback = ViewBindings.findChildViewById(rootView, id);
      if (sendFeedback == null) {
        break missingId;
      }

      id = R.id.f_settings_spinner_dark;
      SpinnerString darkSpinner = ViewBindings.findChildViewById(rootView, id);
      if (darkSpinner == null) {
        break missingId;
      }

      id = R.id.f_settings_switch_hint;
      SwitchAccent switchHint = ViewBindings.findChildViewById(rootView, id);
      if (switchHint == null) {
        break missingId;
      }

      id = R.id.f_settings_switch_transliterate;
      SwitchAccent switchTransliterate = ViewBindings.findChildViewById(rootView, id);
      if (switchTransliterate == null) {
        break missingId;
      }

      id = R.id.f_settings_txt_remove_account;
      TextViewAccent removeAccount = ViewBindings.findChildViewById(rootView, id);
      if (removeAccount == null) {
        break missingId;
      }

      id = R.id.header_inner;
      // Presence is the only check here; the view is then wrapped by ImageLayoutBinding.bind
      // instead of being cast.
      View headerInner = ViewBindings.findChildViewById(rootView, id);
      if (headerInner == null) {
        break missingId;
      }
      ImageLayoutBinding binding_headerInner = ImageLayoutBinding.bind(headerInner);

      // The root cast is unchecked, so bind throws ClassCastException if rootView is not a
      // CustomFragmentContainerRelative.
      return new SettingsBinding((CustomFragmentContainerRelative) rootView, bioHint, bioSwitch,
          nfcContainer, qrContainer, languageSpinner, nfcHint, nfcPower, nfcSwitch, nfcTagSpinner,
          qrIndexSpinner, routeRefreshSpinner, sendFeedback, darkSpinner, switchHint,
          switchTransliterate, removeAccount, binding_headerInner);
    }
    // Reached only through a break, since the block otherwise returns; getResourceName turns the
    // numeric ID into its readable resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
