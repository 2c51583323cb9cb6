/*
 * The top-up-to-a-phone dialog's binding. The dialog shares its layout with the withdraw dialog
 * (R.layout.dialog_withdraw_yemen: amount, other-number switch and field, balance, cancel and
 * continue), so this binding wraps WithdrawYemenDialogBinding under the names the top-up dialog
 * reads.
 */
package binding;

import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.garratro.billet.clientv2.control.LabeledTextView;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.control.SwitchAccent;

public final class DialogTopupBinding {
    private final RelativeLayout rootView;
    public final MessageBar messageBar;
    public final CommonText amount;
    public final CommonButtonLight confirmButton;
    public final SwitchAccent switchOtherAccount;
    public final CommonText otherAccount;
    public final LabeledTextView textBalance;
    public final CommonButtonLightAccent cancelButton;

    private DialogTopupBinding(WithdrawYemenDialogBinding vb) {
        this.rootView = vb.getRoot();
        this.messageBar = vb.messageBar;
        this.amount = vb.amountEdit;
        this.confirmButton = vb.nextButton;
        this.switchOtherAccount = vb.otherAccountSwitch;
        this.otherAccount = vb.otherAmountEdit;
        this.textBalance = vb.balanceText;
        this.cancelButton = vb.cancelButton;
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    public static DialogTopupBinding inflate(LayoutInflater inflater) {
        return new DialogTopupBinding(WithdrawYemenDialogBinding.inflate(inflater));
    }
}
