/*
 * Holds typed references to the children of the fragment_show_qr layout, whose root is the custom
 * relative container class. inflate builds the layout and forwards the root to bind; a caller can
 * also bind an existing root directly. bind looks up seventeen children in resource-name order and
 * wraps header_inner in an ImageLayoutBinding. It calls the private constructor only when all of
 * them were found, so each public field is always filled. When one is missing, the exception names
 * the first absent ID and no binding is made.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;
import app.ui.binding.ImageLayoutBinding;
import com.garratro.billet.clientv2.control.SpinnerNfcTag;
import com.garratro.billet.commonlib.control.CommonButtonRightIcon;
import com.garratro.billet.commonlib.control.CustomFragmentContainerRelative;
import com.garratro.billet.commonlib.control.ImageViewPrimaryDark;
import com.garratro.billet.commonlib.control.TextViewAccent;
import com.garratro.billet.commonlib.control.TextViewPrimaryDark;
import com.saptco.android.afct.R;

public final class FragmentShowQrBinding {
  /**
   * Root passed to bind, cast to the container class; getRoot is the only way out.
   */
  @NonNull
  private final CustomFragmentContainerRelative rootView;

  @NonNull
  public final CommonButtonRightIcon btnAddCard;

  @NonNull
  public final FrameLayout container;

  @NonNull
  public final LinearLayout containerBalance;

  @NonNull
  public final ImageViewPrimaryDark frame;

  /**
   * Holds a nested ImageLayoutBinding built from the header_inner view, not the view itself.
   */
  @NonNull
  public final ImageLayoutBinding headerInner;

  @NonNull
  public final TextViewPrimaryDark labelBalance;

  @NonNull
  public final RelativeLayout nfcRoot;

  /**
   * Typed only as View: bind takes c_qr_bars without a cast, so a view of any class under that ID
   * is accepted.
   */
  @NonNull
  public final View qrBars;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * Bound from the ID c_qr_btn_bat_scale and cast to SeekBar, so that ID must name a SeekBar in
   * the layout.
   */
  @NonNull
  public final SeekBar qrBatScale;

  @NonNull
  public final ImageButton qrBtnLock;

  @NonNull
  public final ImageView qrImage;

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

  /**
   * Private, so every instance passes through bind's null checks first.
   */
  private FragmentShowQrBinding(@NonNull CustomFragmentContainerRelative rootView,
      @NonNull CommonButtonRightIcon btnAddCard, @NonNull FrameLayout container,
      @NonNull LinearLayout containerBalance, @NonNull ImageViewPrimaryDark frame,
      @NonNull ImageLayoutBinding headerInner, @NonNull TextViewPrimaryDark labelBalance,
      @NonNull RelativeLayout nfcRoot, @NonNull View qrBars, @NonNull ProgressBar progressBar,
      @NonNull SeekBar qrBatScale, @NonNull ImageButton qrBtnLock, @NonNull ImageView qrImage,
      @NonNull TextView textNoTagAlert, @NonNull SpinnerNfcTag tagSpinner,
      @NonNull TextViewAccent walletBalanceCurrency, @NonNull TextViewAccent walletBalanceValue,
      @NonNull LinearLayout walletContainer) {
    this.rootView = rootView;
    this.btnAddCard = btnAddCard;
    this.container = container;
    this.containerBalance = containerBalance;
    this.frame = frame;
    this.headerInner = headerInner;
    this.labelBalance = labelBalance;
    this.nfcRoot = nfcRoot;
    this.qrBars = qrBars;
    this.progressBar = progressBar;
    this.qrBatScale = qrBatScale;
    this.qrBtnLock = qrBtnLock;
    this.qrImage = qrImage;
    this.textNoTagAlert = textNoTagAlert;
    this.tagSpinner = tagSpinner;
    this.walletBalanceCurrency = walletBalanceCurrency;
    this.walletBalanceValue = walletBalanceValue;
    this.walletContainer = walletContainer;
  }

  /**
   * Returns the same object bind received, typed as the container class.
   */
  @NonNull
  public CustomFragmentContainerRelative getRoot() {
    return rootView;
  }

  /**
   * No parent is given, so the root gets no parent-based layout parameters and stays unattached
   * until the caller adds it.
   */
  @NonNull
  public static FragmentShowQrBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentShowQrBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated with attachToRoot false. parent only lets the inflater build layout
    // parameters, and attaching happens by hand below.
    View root = inflater.inflate(R.layout.fragment_show_qr, parent, false);
    // Requires a non-null parent whenever attachToParent is true, because addView is called on it
    // without a check.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the root may already be in parent, so a missing child throws with the root
    // left attached.
    return bind(root);
  }

  @NonNull
  public static FragmentShowQrBinding bind(@NonNull View rootView) {
    // Each required child view is looked up in turn; the first missing one is reported.
    int id;
    // Labeled block: any null lookup jumps to the throw below, with id left at the ID that failed.
    // If c_container, c_nfc_root and the other earlier IDs are found but c_qr_image is not, id
    // equals R.id.c_qr_image at the break.
    missingId: {
      id = R.id.c_container;
      // Cast before the null check, so a child of the wrong class under this ID raises a
      // ClassCastException rather than the missing-view exception.
      FrameLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.c_nfc_root;
      RelativeLayout nfcRoot = ViewBindings.findChildViewById(rootView, id);
      if (nfcRoot == null) {
        break missingId;
      }

      id = R.id.c_qr_bars;
      // No cast here, matching the plain View type of the qrBars field.
      View qrBars = ViewBindings.findChildViewById(rootView, id);
      if (qrBars == null) {
        break missingId;
      }

      id = R.id.c_qr_btn_bat_scale;
      SeekBar qrBatScale = ViewBindings.findChildViewById(rootView, id);
      if (qrBatScale == null) {
        break missingId;
      }

      id = R.id.c_qr_btn_lock;
      ImageButton qrBtnLock = ViewBindings.findChildViewById(rootView, id);
      if (qrBtnLock == null) {
        break missingId;
      }

      id = R.id.c_qr_image;
      ImageView qrImage = ViewBindings.findChildViewById(rootView, id);
      if (qrImage == null) {
        break missingId;
      }

      // From here on the IDs come from other prefixes. The order still follows resource names,
      // which decides the ID reported when several are missing.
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

      id = R.id.frame;
      ImageViewPrimaryDark frame = ViewBindings.findChildViewById(rootView, id);
      if (frame == null) {
        break missingId;
      }

      id = R.id.header_inner;
      // header_inner is fetched as a plain View, because only ImageLayoutBinding.bind needs it.
      View headerInner = ViewBindings.findChildViewById(rootView, id);
      if (headerInner == null) {
        break missingId;
      }
      // The nested binding is built before label_balance is checked, so it exists even when that
      // last lookup fails.
      ImageLayoutBinding binding_headerInner = ImageLayoutBinding.bind(headerInner);

      id = R.id.label_balance;
      TextViewPrimaryDark labelBalance = ViewBindings.findChildViewById(rootView, id);
      if (labelBalance == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; rootView is cast to the container class here,
      // last of all.
      return new FragmentShowQrBinding((CustomFragmentContainerRelative) rootView, btnAddCard,
          container, containerBalance, frame, binding_headerInner, labelBalance, nfcRoot, qrBars,
          progressBar, qrBatScale, qrBtnLock, qrImage, textNoTagAlert, tagSpinner,
          walletBalanceCurrency, walletBalanceValue, walletContainer);
    }
    // getResourceName gives the full package:type/entry name for the ID held in id.
    String missingId = rootView.getResources().getResourceName(id);
    // No partial binding is returned; the caller gets only this exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
