/*
 * Gives typed access to the cancel and next buttons, the message bar, the amount fields, the
 * other-account switch and the balance label of the dialog_withdraw_yemen layout. The inflate
 * methods create the layout and pass its root to bind, and bind can also be called directly on an
 * existing root. bind resolves the ten required children in a fixed order and returns a binding
 * only when all of them exist; otherwise it throws with the name of the first missing ID. getRoot
 * returns the RelativeLayout that bind accepted.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewbinding.ViewBindings;

import com.garratro.billet.clientv2.control.LabeledTextView;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.LinearLayoutDialogFooter;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.control.SwitchAccent;
import com.garratro.billet.commonlib.control.TextViewDialogHeader;
import com.saptco.android.afct.R;

/**
 * A view binding that wraps R.layout.dialog_withdraw_yemen
 */
public final class WithdrawYemenDialogBinding {
    /**
     * Set only after bind has cast the root to RelativeLayout, so it is never a different view
     * type.
     */
    private final RelativeLayout rootView;
    public final CommonButtonLightAccent cancelButton;
    public final CommonButtonLight nextButton;
    public final MessageBar messageBar;
    public final LinearLayout contentLayout;
    public final LinearLayoutDialogFooter buttonContainer;
    public final CommonText amountEdit;
    public final CommonText otherAmountEdit;
    public final SwitchAccent otherAccountSwitch;
    public final LabeledTextView balanceText;
    public final TextViewDialogHeader title;

    private WithdrawYemenDialogBinding(RelativeLayout rootView,
            CommonButtonLightAccent cancelButton, CommonButtonLight nextButton,
            MessageBar messageBar, LinearLayout contentLayout,
            LinearLayoutDialogFooter buttonContainer, CommonText amountEdit,
            CommonText otherAmountEdit, SwitchAccent otherAccountSwitch,
            LabeledTextView balanceText, TextViewDialogHeader title) {
        this.rootView = rootView;
        this.cancelButton = cancelButton;
        this.nextButton = nextButton;
        this.messageBar = messageBar;
        this.contentLayout = contentLayout;
        this.buttonContainer = buttonContainer;
        this.amountEdit = amountEdit;
        this.otherAmountEdit = otherAmountEdit;
        this.otherAccountSwitch = otherAccountSwitch;
        this.balanceText = balanceText;
        this.title = title;
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * Creates the layout detached. The root gets no LayoutParams from a parent until the caller
     * adds it to one.
     */
    public static WithdrawYemenDialogBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static WithdrawYemenDialogBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // Inflates without attaching, so that bind receives the layout root itself rather than the
        // parent. Attaching happens after inflation, through addView.
        View root = inflater.inflate(R.layout.dialog_withdraw_yemen, parent, false);
        if (attachToParent) {
            // With attachToParent true and a null parent, this throws NullPointerException before
            // bind runs.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Lookups run in the order written here. If both edit_amount and txt_header are missing, the
     * message names edit_amount, because its check comes first and the break ends the search. Only
     * an ID that a lookup returned null for is ever reported; later IDs are never examined.
     */
    public static WithdrawYemenDialogBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.btn_cancel;
            CommonButtonLightAccent cancelButton = ViewBindings.findChildViewById(rootView, id);
            if (cancelButton == null) {
                break missingId;
            }

            id = R.id.btn_next;
            CommonButtonLight nextButton = ViewBindings.findChildViewById(rootView, id);
            if (nextButton == null) {
                break missingId;
            }

            id = R.id.common_msg_error;
            MessageBar messageBar = ViewBindings.findChildViewById(rootView, id);
            if (messageBar == null) {
                break missingId;
            }

            // The content ID is looked up only beneath rootView, so a view with the same ID
            // elsewhere in the window does not satisfy this check.
            id = R.id.content;
            LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
            if (contentLayout == null) {
                break missingId;
            }

            id = R.id.d_account_container_btn;
            LinearLayoutDialogFooter buttonContainer = ViewBindings.findChildViewById(rootView, id);
            if (buttonContainer == null) {
                break missingId;
            }

            id = R.id.edit_amount;
            CommonText amountEdit = ViewBindings.findChildViewById(rootView, id);
            if (amountEdit == null) {
                break missingId;
            }

            id = R.id.edit_other_amount;
            CommonText otherAmountEdit = ViewBindings.findChildViewById(rootView, id);
            if (otherAmountEdit == null) {
                break missingId;
            }

            // The switch and both amount fields are only located here; nothing in this class links
            // the switch state to either field.
            id = R.id.switch_other_account;
            SwitchAccent otherAccountSwitch = ViewBindings.findChildViewById(rootView, id);
            if (otherAccountSwitch == null) {
                break missingId;
            }

            id = R.id.text_balance;
            LabeledTextView balanceText = ViewBindings.findChildViewById(rootView, id);
            if (balanceText == null) {
                break missingId;
            }

            id = R.id.txt_header;
            TextViewDialogHeader title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            // Runs only after all ten lookups succeeded, so every public field of the new binding
            // is non-null. The cast throws ClassCastException if the root is not a RelativeLayout.
            return new WithdrawYemenDialogBinding((RelativeLayout) rootView, cancelButton,
                    nextButton, messageBar, contentLayout, buttonContainer, amountEdit,
                    otherAmountEdit, otherAccountSwitch, balanceText, title);
        }
        // id still holds the ID of the failed lookup. Its resource name makes the message identify
        // the exact view the layout lacks.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
