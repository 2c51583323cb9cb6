/*
 * Gives typed access to the seven children of the dialog_choose_payment layout, whose root is a
 * RelativeLayout. inflate builds the layout and hands the root to bind. bind fetches each child by
 * ID and checks it, and only then builds the binding through the private constructor, so every
 * field is non-null. A missing child stops the process with an exception that names its ID.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.LinearLayoutDialogFooter;
import com.garratro.billet.commonlib.control.TextViewDialogHeader;
import androidx.viewbinding.ViewBindings;
import com.saptco.android.afct.R;

/**
 * Payment Options popup window
 */
public final class DialogChoosePaymentBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CommonButtonLightAccent btnCancel;

  @NonNull
  public final CommonButtonLight btnPay;

  @NonNull
  public final LinearLayoutDialogFooter containerBtn;

  /**
   * Looked up by its own ID, like the two radio buttons; bind does not check that those buttons
   * sit inside this group.
   */
  @NonNull
  public final RadioGroup containerContent;

  @NonNull
  public final RadioButton rbAccount;

  @NonNull
  public final RadioButton rbMpesa;

  @NonNull
  public final TextViewDialogHeader txtTitle;

  /**
   * Private, so a binding comes only from bind, after all seven lookups have passed.
   */
  private DialogChoosePaymentBinding(@NonNull RelativeLayout rootView,
      @NonNull CommonButtonLightAccent btnCancel, @NonNull CommonButtonLight btnPay,
      @NonNull LinearLayoutDialogFooter containerBtn, @NonNull RadioGroup containerContent,
      @NonNull RadioButton rbAccount, @NonNull RadioButton rbMpesa,
      @NonNull TextViewDialogHeader txtTitle) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnPay = btnPay;
    this.containerBtn = containerBtn;
    this.containerContent = containerContent;
    this.rbAccount = rbAccount;
    this.rbMpesa = rbMpesa;
    this.txtTitle = txtTitle;
  }

  /**
   * Returns the same view bind received, already typed as RelativeLayout.
   */
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogChoosePaymentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogChoosePaymentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false. parent, if given, only supplies layout parameters, and
    // attaching is done by hand on the next lines. Those lines require a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_choose_payment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogChoosePaymentBinding bind(@NonNull View rootView) {
    // Each required child view is looked up in turn; the first missing one is reported.
    int id;
    // Labeled block: a null lookup breaks straight to the throw, and id still holds the ID that
    // failed. For instance, if btn_cancel is found but btn_pay is not, id equals R.id.btn_pay at
    // the break.
    missingId: {
      id = R.id.btn_cancel;
      // The lookup result is cast before its null check, so a view of the wrong class under this
      // ID raises a ClassCastException instead.
      CommonButtonLightAccent btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_pay;
      CommonButtonLight btnPay = ViewBindings.findChildViewById(rootView, id);
      if (btnPay == null) {
        break missingId;
      }

      id = R.id.container_btn;
      LinearLayoutDialogFooter containerBtn = ViewBindings.findChildViewById(rootView, id);
      if (containerBtn == null) {
        break missingId;
      }

      id = R.id.container_content;
      RadioGroup containerContent = ViewBindings.findChildViewById(rootView, id);
      if (containerContent == null) {
        break missingId;
      }

      id = R.id.rb_account;
      RadioButton rbAccount = ViewBindings.findChildViewById(rootView, id);
      if (rbAccount == null) {
        break missingId;
      }

      id = R.id.rb_mpesa;
      RadioButton rbMpesa = ViewBindings.findChildViewById(rootView, id);
      if (rbMpesa == null) {
        break missingId;
      }

      id = R.id.txt_title;
      TextViewDialogHeader txtTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtTitle == null) {
        break missingId;
      }

      // rootView is cast to RelativeLayout only here, after every lookup has passed.
      return new DialogChoosePaymentBinding((RelativeLayout) rootView, btnCancel, btnPay,
          containerBtn, containerContent, rbAccount, rbMpesa, txtTitle);
    }
    // The numeric id is turned into its full resource name so the message can name the missing
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
