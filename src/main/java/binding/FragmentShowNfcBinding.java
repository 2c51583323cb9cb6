/*
 * Holds typed references to the children of the fragment_show_nfc layout, so callers reach each
 * child without their own lookups. A binding comes from inflate, which builds the layout and
 * passes its root to bind, or from calling bind directly on an already built root. bind fetches
 * every required child by ID in a fixed order and wraps the header_inner child in its own
 * ImageLayoutBinding. Only then does it call the private constructor, so an instance always has
 * all sixteen references filled. If any child is absent, no instance is made and an exception
 * names the first missing ID.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;
import app.ui.binding.ImageLayoutBinding;
import com.garratro.billet.clientv2.control.SpinnerNfcTag;
import com.garratro.billet.commonlib.control.CommonButtonRightIcon;
import com.garratro.billet.commonlib.control.CustomFragmentContainerRelative;
import com.garratro.billet.commonlib.control.TextViewAccent;
import com.garratro.billet.commonlib.control.TextViewPrimaryDark;
import com.saptco.android.afct.R;

public final class FragmentShowNfcBinding {
  /**
   * Root of the inflated layout, reached only through getRoot. bind casts the passed view to this
   * class, so a root of any other class fails with a ClassCastException once all the lookups have
   * passed.
   */
  @NonNull
  private final CustomFragmentContainerRelative rootView;

  @NonNull
  public final CommonButtonRightIcon btnAddCard;

  @NonNull
  public final LinearLayout containerBalance;

  /**
   * A nested binding rather than a View. bind finds the header_inner child and passes it to
   * ImageLayoutBinding.bind, so the header's own children are reached through this object.
   */
  @NonNull
  public final ImageLayoutBinding headerInner;

  @NonNull
  public final ImageView imageNfcLogo;

  @NonNull
  public final ImageView imageNfcLogoGreen;

  @NonNull
  public final ImageView imageNfcLogoRed;

  @NonNull
  public final TextViewPrimaryDark labelBalance;

  @NonNull
  public final RelativeLayout nfcRoot;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView textNfcError;

  @NonNull
  public final TextView textNoTagAlert;

  @NonNull
  public final SpinnerNfcTag tagSpinner;

  @NonNull
  public final TextViewAccent walletBalanceCurrency;

  @NonNull
  public final TextViewAccent walletBalanceValue;

  @NonNull
  public final LinearLayout walletContainer;

  private FragmentShowNfcBinding(@NonNull CustomFragmentContainerRelative rootView,
      @NonNull CommonButtonRightIcon btnAddCard, @NonNull LinearLayout containerBalance,
      @NonNull ImageLayoutBinding headerInner, @NonNull ImageView imageNfcLogo,
      @NonNull ImageView imageNfcLogoGreen, @NonNull ImageView imageNfcLogoRed,
      @NonNull TextViewPrimaryDark labelBalance, @NonNull RelativeLayout nfcRoot,
      @NonNull ProgressBar progressBar, @NonNull TextView textNfcError,
      @NonNull TextView textNoTagAlert, @NonNull SpinnerNfcTag tagSpinner,
      @NonNull TextViewAccent walletBalanceCurrency, @NonNull TextViewAccent walletBalanceValue,
      @NonNull LinearLayout walletContainer) {
    this.rootView = rootView;
    this.btnAddCard = btnAddCard;
    this.containerBalance = containerBalance;
    this.headerInner = headerInner;
    this.imageNfcLogo = imageNfcLogo;
    this.imageNfcLogoGreen = imageNfcLogoGreen;
    this.imageNfcLogoRed = imageNfcLogoRed;
    this.labelBalance = labelBalance;
    this.nfcRoot = nfcRoot;
    this.progressBar = progressBar;
    this.textNfcError = textNfcError;
    this.textNoTagAlert = textNoTagAlert;
    this.tagSpinner = tagSpinner;
    this.walletBalanceCurrency = walletBalanceCurrency;
    this.walletBalanceValue = walletBalanceValue;
    this.walletContainer = walletContainer;
  }

  /**
   * Returns the very view object that was passed to bind, already cast, so callers need no second
   * cast.
   */
  @NonNull
  public CustomFragmentContainerRelative getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflater has nothing to build layout parameters from and nothing to attach
   * to, so the caller must add the returned root itself.
   */
  @NonNull
  public static FragmentShowNfcBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentShowNfcBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, even when attachToParent is true. The parent only lets
    // the inflater build matching layout parameters, and attaching is done by hand below.
    View root = inflater.inflate(R.layout.fragment_show_nfc, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attaching, so if a child is missing the exception is thrown with the
    // root already added to parent.
    return bind(root);
  }

  @NonNull
  public static FragmentShowNfcBinding bind(@NonNull View rootView) {
    // Each required child view is looked up in turn; the first missing one is reported.
    int id;
    // Labeled block: every failed lookup breaks out to the throw below and skips the constructor
    // call. id always holds the ID of the lookup just tried, so the message names the first absent
    // view. For example, if c_nfc_error is found but c_nfc_logo is not, id equals R.id.c_nfc_logo
    // at the break.
    missingId: {
      id = R.id.c_nfc_error;
      // The result of ViewBindings.findChildViewById is cast to the expected widget class before the null check. A child
      // with this ID but of another class therefore fails with a ClassCastException, not the
      // missing-view exception.
      TextView textNfcError = ViewBindings.findChildViewById(rootView, id);
      if (textNfcError == null) {
        break missingId;
      }

      // Lookups follow resource-name order, not field order. Reordering them changes which ID is
      // reported when more than one view is absent.
      id = R.id.c_nfc_logo;
      ImageView imageNfcLogo = ViewBindings.findChildViewById(rootView, id);
      if (imageNfcLogo == null) {
        break missingId;
      }

      id = R.id.c_nfc_logo_green;
      ImageView imageNfcLogoGreen = ViewBindings.findChildViewById(rootView, id);
      if (imageNfcLogoGreen == null) {
        break missingId;
      }

      id = R.id.c_nfc_logo_red;
      ImageView imageNfcLogoRed = ViewBindings.findChildViewById(rootView, id);
      if (imageNfcLogoRed == null) {
        break missingId;
      }

      id = R.id.c_nfc_root;
      RelativeLayout nfcRoot = ViewBindings.findChildViewById(rootView, id);
      if (nfcRoot == null) {
        break missingId;
      }

      id = R.id.container_balance;
      LinearLayout containerBalance = ViewBindings.findChildViewById(rootView, id);
      if (containerBalance == null) {
        break missingId;
      }

      id = R.id.f_show_qr_btn_add_card;
      CommonButtonRightIcon btnAddCard = ViewBindings.findChildViewById(rootView, id);
      if (btnAddCard == null) {
        break missingId;
      }

      id = R.id.f_show_qr_no_tag_alert;
      TextView textNoTagAlert = ViewBindings.findChildViewById(rootView, id);
      if (textNoTagAlert == null) {
        break missingId;
      }

      id = R.id.f_show_qr_progress;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.f_show_qr_tag;
      SpinnerNfcTag tagSpinner = ViewBindings.findChildViewById(rootView, id);
      if (tagSpinner == null) {
        break missingId;
      }

      id = R.id.f_wallet_balance_currency;
      TextViewAccent walletBalanceCurrency = ViewBindings.findChildViewById(rootView, id);
      if (walletBalanceCurrency == null) {
        break missingId;
      }

      id = R.id.f_wallet_balance_value;
      TextViewAccent walletBalanceValue = ViewBindings.findChildViewById(rootView, id);
      if (walletBalanceValue == null) {
        break missingId;
      }

      id = R.id.f_wallet_con2;
      LinearLayout walletContainer = ViewBindings.findChildViewById(rootView, id);
      if (walletContainer == null) {
        break missingId;
      }

      id = R.id.header_inner;
      // header_inner is kept as a plain View with no cast, since only ImageLayoutBinding.bind
      // needs it.
      View headerInner = ViewBindings.findChildViewById(rootView, id);
      if (headerInner == null) {
        break missingId;
      }
      // The nested binding is built as soon as the header is found, before the label_balance
      // lookup, so it is created even when that later lookup fails.
      ImageLayoutBinding binding_headerInner = ImageLayoutBinding.bind(headerInner);

      id = R.id.label_balance;
      TextViewPrimaryDark labelBalance = ViewBindings.findChildViewById(rootView, id);
      if (labelBalance == null) {
        break missingId;
      }

      // Reached only when all fifteen child lookups succeeded; the cast of rootView happens last.
      return new FragmentShowNfcBinding((CustomFragmentContainerRelative) rootView, btnAddCard,
          containerBalance, binding_headerInner, imageNfcLogo, imageNfcLogoGreen, imageNfcLogoRed,
          labelBalance, nfcRoot, progressBar, textNfcError, textNoTagAlert, tagSpinner,
          walletBalanceCurrency, walletBalanceValue, walletContainer);
    }
    // getResourceName turns the numeric id into its full package:type/entry name, so the message
    // is readable.
    String missingId = rootView.getResources().getResourceName(id);
    // The caller gets no binding at all, never a partly filled one.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
